// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only unbreaking, which
// StaffCore uses for a hidden glow, under its old (DURABILITY) and new (UNBREAKING) name.
package org.bukkit.enchantments;

import java.io.Serializable;

public final class Enchantment implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");

    private final String name;

    private Enchantment(final String name) {
        this.name = name;
    }

    public static Enchantment getByName(final String name) {
        return "UNBREAKING".equals(name) || "DURABILITY".equals(name) ? UNBREAKING : null;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Enchantment && ((Enchantment) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
