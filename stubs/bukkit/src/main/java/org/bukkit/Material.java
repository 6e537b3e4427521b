// Stand-in for the Bukkit API (org.bukkit.Material): the materials StaffCore's menus and tests
// name, with matchMaterial as StaffCore uses it.
package org.bukkit;

import java.util.Locale;

/**
 * matchMaterial keeps punctuation and turns each space into its own underscore, unlike Bukkit,
 * which collapses whitespace runs and strips non-word characters.
 */
public enum Material {
    AIR, STONE, DIRT, PAPER, BOOK, NAME_TAG, TNT, REDSTONE, DIAMOND, CHEST, BARRIER, COMPASS, CLOCK,
    DIAMOND_SWORD(1), IRON_SWORD(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1),
    DIAMOND_BOOTS(1), SHIELD(1), PLAYER_HEAD, WRITTEN_BOOK(16);

    private final int maxStack;

    Material() {
        this(64);
    }

    Material(final int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    /** Accepts "STONE", "stone" and "minecraft:stone"; null when there is no such material. */
    public static Material matchMaterial(final String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
