package de.sysabex.staffcore.core.menu;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.platform.PlatformPlayer;

/** A click in a {@link ContainerView}, as reported by the rendering platform. */
public final class ViewClick {

    public enum Type {
        LEFT, RIGHT,
        SHIFT_LEFT, SHIFT_RIGHT,
        /** Swapping the item of the clicked slot with a hotbar slot. */
        NUMBER_KEY,
        /** Collecting like items into the cursor. */
        DOUBLE_CLICK,
        /** Dropping the item of the slot on the ground. */
        DROP,
        /** Dropping the whole stack of the slot on the ground. */
        CONTROL_DROP,
        MIDDLE,
        /** Spreading the item on the cursor over slots. */
        DRAG,
        /** A click outside the inventory. */
        OUTSIDE,
        /** Any other kind. */
        OTHER
    }

    private final PlatformPlayer viewer;
    private final Type type;
    private final int slot;
    private final int topSize;
    private final boolean top;
    private final boolean blocked;
    private final GameItem item;
    private final GameItem cursor;

    public ViewClick(PlatformPlayer viewer, Type type, int slot, int topSize, boolean top, boolean blocked,
            GameItem item, GameItem cursor) {
        this.viewer = viewer;
        this.type = type;
        this.slot = slot;
        this.topSize = topSize;
        this.top = top;
        this.blocked = blocked;
        this.item = item;
        this.cursor = cursor;
    }

    public PlatformPlayer viewer() {
        return viewer;
    }

    public Type type() {
        return type;
    }

    /** The clicked raw slot. */
    public int slot() {
        return slot;
    }

    /** The size of the top inventory (the view). */
    public int topSize() {
        return topSize;
    }

    /** Whether the click happened inside the view rather than in the player's own inventory. */
    public boolean top() {
        return top;
    }

    public boolean shift() {
        // Only the two shift clicks count; NUMBER_KEY, DRAG and the other types do not.
        return type == Type.SHIFT_LEFT || type == Type.SHIFT_RIGHT;
    }

    /** The player inventory slot of a click in the player's own inventory, 9-35 main slots then 0-8 hotbar, or -1. */
    public int playerSlot() {
        // Raw slots list the view first, then 27 main slots, then 9 hotbar slots. With a 27-slot
        // view, raw 27 maps to 9, raw 53 to 35, raw 54 to hotbar 0 and raw 62 to 8, while raw 63
        // and above give -1.
        int raw = slot - topSize;
        if (slot < topSize || raw < 0)
            return -1;
        if (raw < 27)
            return raw + 9;
        return raw < 36 ? raw - 27 : -1;
    }

    /** Whether the click was blocked. */
    public boolean blocked() {
        return blocked;
    }

    /** The item of the clicked slot, or null. */
    public GameItem item() {
        return item;
    }

    /** The item on the cursor, or null. */
    public GameItem cursor() {
        return cursor;
    }
}
