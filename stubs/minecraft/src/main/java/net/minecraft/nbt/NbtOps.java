// Stand-in for Minecraft's NbtOps: the DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createInt(int value) {
        return new IntTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createList(List<Tag> values) {
        return new ListTag(List.copyOf(values));
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public Optional<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    @Override
    public Optional<Number> getNumberValue(Tag input) {
        return input instanceof IntTag i ? Optional.of(i.value())
                : input instanceof ByteTag b ? Optional.of(b.value()) : Optional.empty();
    }

    @Override
    public Optional<Boolean> getBooleanValue(Tag input) {
        // Only a byte tag reads as a boolean here; the game's ops also read other numeric tags
        // through their number value.
        return input instanceof ByteTag b ? Optional.of(b.value() != 0) : Optional.empty();
    }

    @Override
    public Optional<List<Tag>> getList(Tag input) {
        return input instanceof ListTag list ? Optional.of(list.value()) : Optional.empty();
    }

    @Override
    public Optional<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag compound ? Optional.of(Map.copyOf(compound.tags)) : Optional.empty();
    }
}
