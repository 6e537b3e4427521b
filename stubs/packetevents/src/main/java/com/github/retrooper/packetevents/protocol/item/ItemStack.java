// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.item.ItemStack).
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

/**
 * Keeps type and amount only for toString, with none of the getters PacketEvents' ItemStack has.
 */
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final ItemType type;
    private final int amount;

    private ItemStack(final ItemType type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return this == EMPTY ? "empty" : type + " x " + amount;
    }

    /** Builds a stack from a type and an amount. */
    public static final class Builder {

        private ItemType type;
        private int amount = 1;

        public Builder type(final ItemType value) {
            this.type = value;
            return this;
        }

        public Builder amount(final int value) {
            this.amount = value;
            return this;
        }

        public ItemStack build() {
            return new ItemStack(type, amount);
        }
    }
}
