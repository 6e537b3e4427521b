// Stand-in for Minecraft's CompoundTag: named tags, only the members StaffCore calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public int getIntOr(String key, int fallback) {
        // Only an IntTag counts here; the game also converts other numeric tags, such as bytes.
        return tags.get(key) instanceof IntTag value ? value.value() : fallback;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
