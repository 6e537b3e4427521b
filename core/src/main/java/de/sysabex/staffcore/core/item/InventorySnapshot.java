package de.sysabex.staffcore.core.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A complete snapshot of a player inventory: hotbar 0-8, main inventory 9-35, armour 36-39 (boots first), offhand
 * 40. Written with the platform's own item format.
 */
public final class InventorySnapshot {

    /** The array index where the boots slot of {@link #items()} lies. */
    public static final int BOOTS = 36;
    /** The array index where the leggings slot of {@link #items()} lies. */
    public static final int LEGGINGS = 37;
    /** The array index where the chestplate slot of {@link #items()} lies. */
    public static final int CHESTPLATE = 38;
    /** The array index where the helmet slot of {@link #items()} lies. */
    public static final int HELMET = 39;
    /** The array index where the offhand slot of {@link #items()} lies. */
    public static final int OFF_HAND = 40;
    /** The number of slots in {@link #items()}. */
    public static final int SIZE = 41;

    private static final int MAGIC = 0x53434956; // "SCIV"
    private static final int VERSION = 1;

    private final GameItem[] items;
    private final int heldSlot;
    private final int level;
    private final float exp;

    /**
     * Arrays.copyOf pads a shorter array with nulls and cuts a longer one, so a snapshot always
     * has exactly SIZE slots. Later changes to the caller's array do not reach it.
     */
    public InventorySnapshot(GameItem[] items, int heldSlot, int level, float exp) {
        this.items = Arrays.copyOf(items, SIZE);
        // The held slot is clamped into the hotbar range 0-8, e.g. 12 becomes 8 and -3 becomes 0.
        this.heldSlot = Math.max(0, Math.min(8, heldSlot));
        this.level = Math.max(0, level);
        // Experience is clamped to 0-1, e.g. 1.5 becomes 1.
        this.exp = Math.max(0f, Math.min(1f, exp));
    }

    /** The item of a slot of this snapshot, or null for an empty one. */
    public GameItem item(int slot) {
        return slot >= 0 && slot < SIZE ? items[slot] : null;
    }

    /** A copy of all slots of this snapshot. */
    public GameItem[] items() {
        // Returns a fresh array, so callers cannot replace slots of this snapshot; the GameItem
        // handles themselves are shared.
        return Arrays.copyOf(items, SIZE);
    }

    public int heldSlot() {
        return heldSlot;
    }

    public int level() {
        return level;
    }

    public float exp() {
        return exp;
    }

    /** Serializes this snapshot with {@code items} into a blob. */
    public byte[] encode(Items items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The layout is magic, version, format id, slot count, then per slot a length (-1 when
            // empty) and its blob, then held slot, level and exp. decode reads the fields in this
            // exact order.
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // The format tag lets decode reject blobs from another item format with
            // ItemFormatException instead of misreading them.
            out.writeUTF(items.format());
            out.writeInt(SIZE);
            for (GameItem item : this.items) {
                if (item == null) {
                    out.writeInt(-1);
                } else {
                    byte[] data = items.encode(item);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            out.writeInt(heldSlot);
            out.writeInt(level);
            out.writeFloat(exp);
        }
        return bytes.toByteArray();
    }

    /** Deserializes a blob with {@code items} of this platform. */
    public static InventorySnapshot decode(byte[] data, Items items) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC)
                throw new IOException("No inventory snapshot");
            int version = in.readInt();
            if (version != VERSION)
                throw new IOException("Unknown inventory snapshot version " + version);
            String format = in.readUTF();
            if (!format.equals(items.format()))
                throw new ItemFormatException(format, items.format());
            int count = in.readInt();
            // The bound keeps a corrupt count from looping for a long time. Counts above SIZE are
            // still accepted, so their bytes are consumed.
            if (count < 0 || count > 1024)
                throw new IOException("Invalid slot count " + count);
            GameItem[] slots = new GameItem[SIZE];
            for (int i = 0; i < count; i++) {
                int size = in.readInt();
                if (size < 0)
                    continue;
                // No item can be longer than the whole blob, so a corrupt length fails here before
                // a huge array is allocated.
                if (size > data.length)
                    throw new IOException("Invalid item length " + size);
                byte[] blob = new byte[size];
                in.readFully(blob);
                // Slots past SIZE are read to advance the stream but are dropped.
                if (i < SIZE)
                    slots[i] = items.decode(blob);
            }
            // Java evaluates arguments left to right, so held slot, level and exp are read in the
            // order they were written. The constructor clamps them again.
            return new InventorySnapshot(slots, in.readInt(), in.readInt(), in.readFloat());
        }
    }
}
