// Stand-in for Minecraft's NbtIo: writes and reads a compound in a small binary form of its own
// (a kind byte, then the value; compounds as named entries closed by a zero byte).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NbtIo {
    private static final int END = 0, STRING = 1, INT = 2, BYTE = 3, LIST = 4, COMPOUND = 5;

    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeTag(tag, out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readTag(in, accounter) instanceof CompoundTag tag) return tag;
        throw new IOException("Not a compound");
    }

    private static void writeTag(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof StringTag s) {
            out.writeByte(STRING);
            out.writeUTF(s.value());
        } else if (tag instanceof IntTag i) {
            out.writeByte(INT);
            out.writeInt(i.value());
        } else if (tag instanceof ByteTag b) {
            out.writeByte(BYTE);
            out.writeByte(b.value());
        } else if (tag instanceof ListTag list) {
            out.writeByte(LIST);
            out.writeInt(list.value().size());
            for (Tag element : list.value()) writeTag(element, out);
        } else if (tag instanceof CompoundTag compound) {
            out.writeByte(COMPOUND);
            for (Map.Entry<String, Tag> entry : compound.tags.entrySet()) {
                out.writeByte(1);
                out.writeUTF(entry.getKey());
                writeTag(entry.getValue(), out);
            }
            out.writeByte(END);
        } else {
            throw new IOException("Unknown tag " + tag);
        }
    }

    /**
     * Nesting depth is not limited here; the game's accounter also refuses data nested too deeply,
     * not only data over the byte quota.
     */
    private static Tag readTag(DataInput in, NbtAccounter accounter) throws IOException {
        int kind = in.readByte();
        accounter.account(1);
        switch (kind) {
            case STRING -> {
                String value = in.readUTF();
                accounter.account(2L + value.length());
                return new StringTag(value);
            }
            case INT -> {
                accounter.account(4);
                return new IntTag(in.readInt());
            }
            case BYTE -> {
                accounter.account(1);
                return new ByteTag(in.readByte());
            }
            case LIST -> {
                int size = in.readInt();
                accounter.account(4L + size);
                List<Tag> values = new ArrayList<>();
                for (int i = 0; i < size; i++) values.add(readTag(in, accounter));
                return new ListTag(values);
            }
            case COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                while (in.readByte() != END) {
                    String key = in.readUTF();
                    accounter.account(3L + key.length());
                    compound.put(key, readTag(in, accounter));
                }
                return compound;
            }
            default -> throw new IOException("Unknown tag kind " + kind);
        }
    }
}
