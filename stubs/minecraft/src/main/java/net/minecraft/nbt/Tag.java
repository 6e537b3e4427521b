// Stand-in for Minecraft's NBT Tag: one value of the binary data format. The value kinds other
// than the compound are package-private records, reached through NbtOps.
package net.minecraft.nbt;

import java.util.List;

public interface Tag {
}

record StringTag(String value) implements Tag {
}

record IntTag(int value) implements Tag {
}

record ByteTag(byte value) implements Tag {
}

record ListTag(List<Tag> value) implements Tag {
}
