// Stand-in for Bukkit's inventories: a chest (or ender chest) of slots, and the player inventory
// with 36 main slots, boots/leggings/chestplate/helmet at 36-39 and the off hand at 40.
package de.sysabex.standin.bukkit;

import java.util.HashMap;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandinInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    StandinInventory(final InventoryHolder holder, final int size, final String title) {
        // Sizes above 54 pass here, unlike Bukkit's createInventory, which accepts only multiples
        // of 9 from 9 to 54.
        if (size <= 0 || (size % 9 != 0 && !(this instanceof Players))) {
            throw new IllegalArgumentException("Inventory size must be a positive multiple of 9, not " + size);
        }
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    String title() {
        return title;
    }

    /** The slots addItem may fill. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
        final HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // A null item throws NullPointerException here, while Bukkit's addItem rejects null
            // items with IllegalArgumentException.
            int amount = items[index].getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                final ItemStack current = slots[slot];
                if (current != null && current.isSimilar(items[index])) {
                    final int moved = Math.min(amount, current.getMaxStackSize() - current.getAmount());
                    if (moved > 0) {
                        current.setAmount(current.getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (slots[slot] == null) {
                    final ItemStack placed = items[index].clone();
                    placed.setAmount(Math.min(amount, placed.getMaxStackSize()));
                    amount -= placed.getAmount();
                    slots[slot] = placed;
                }
            }
            if (amount > 0) {
                final ItemStack rest = items[index].clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }

    @Override
    public void clear() {
        // For the player inventory this empties only the 36 main slots and keeps armour and off
        // hand, while Bukkit's clear empties every slot.
        java.util.Arrays.fill(slots, 0, storageSize(), null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The filled slots, e.g. "0=PAPER x 1 {name=...}". */
    String describe() {
        final StringJoiner filled = new StringJoiner(", ");
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                filled.add(slot + "=" + slots[slot]);
            }
        }
        return filled.toString();
    }

    /** The player inventory. */
    static final class Players extends StandinInventory implements PlayerInventory {

        private static final int BOOTS = 36;
        private static final int OFF_HAND = 40;
        private int held;

        Players(final InventoryHolder player) {
            super(player, 41, "Inventory");
        }

        @Override
        int storageSize() {
            return BOOTS;
        }

        @Override
        public ItemStack getBoots() {
            return getItem(BOOTS);
        }

        @Override
        public ItemStack getLeggings() {
            return getItem(BOOTS + 1);
        }

        @Override
        public ItemStack getChestplate() {
            return getItem(BOOTS + 2);
        }

        @Override
        public ItemStack getHelmet() {
            return getItem(BOOTS + 3);
        }

        @Override
        public void setBoots(final ItemStack item) {
            setItem(BOOTS, item);
        }

        @Override
        public void setLeggings(final ItemStack item) {
            setItem(BOOTS + 1, item);
        }

        @Override
        public void setChestplate(final ItemStack item) {
            setItem(BOOTS + 2, item);
        }

        @Override
        public void setHelmet(final ItemStack item) {
            setItem(BOOTS + 3, item);
        }

        @Override
        public ItemStack[] getArmorContents() {
            return new ItemStack[]{getBoots(), getLeggings(), getChestplate(), getHelmet()};
        }

        @Override
        public void setArmorContents(final ItemStack[] items) {
            for (int piece = 0; piece < 4; piece++) {
                setItem(BOOTS + piece, piece < items.length ? items[piece] : null);
            }
        }

        @Override
        public ItemStack getItemInOffHand() {
            return getItem(OFF_HAND);
        }

        @Override
        public void setItemInOffHand(final ItemStack item) {
            setItem(OFF_HAND, item);
        }

        @Override
        public int getHeldItemSlot() {
            return held;
        }

        @Override
        public void setHeldItemSlot(final int slot) {
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("Held slot must be 0-8");
            }
            held = slot;
        }
    }
}
