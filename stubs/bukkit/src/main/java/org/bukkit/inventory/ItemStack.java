// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack), only the members StaffCore calls.
// Plain Java serialisation stands in for Bukkit's item serialisation.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(final Material type, final int amount, final short damage) {
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a fresh one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(new ItemMeta());
    }

    public boolean setItemMeta(final ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // This always returns true, even for air, whereas Bukkit returns false when the meta does
        // not suit the item's material.
        return true;
    }

    /** Equal in everything but the amount. */
    public boolean isSimilar(final ItemStack other) {
        return other != null && other.type == type && other.durability == durability
                && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private ItemMeta metaOrEmpty() {
        return meta == null ? new ItemMeta() : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            final ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ItemStack && isSimilar((ItemStack) other) && ((ItemStack) other).amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, metaOrEmpty());
    }

    @Override
    public String toString() {
        return type + " x " + amount + (hasItemMeta() ? " " + meta : "");
    }
}
