// Stand-in for Minecraft's ItemStack: an item, a count and its data components, with the codec
// that saves it as {"id", "count", "components"}.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMap(input).orElse(null);
            String id = map == null || !map.containsKey("id") ? null : ops.getStringValue(map.get("id")).orElse(null);
            Identifier key = id == null ? null : Identifier.tryParse(id);
            Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
            if (item == null) return DataResult.error("Unknown item: " + id);
            // Any count is accepted in this stub, defaulting to 1; Minecraft's codec rejects
            // counts outside 1 to 99.
            int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).orElse(1) : 1;
            ItemStack stack = new ItemStack(item, count);
            Map<String, T> components = map.containsKey("components") ? ops.getMap(map.get("components")).orElse(Map.of()) : Map.of();
            for (Map.Entry<String, T> entry : components.entrySet()) {
                DataComponentType<?> type = DataComponents.ALL.stream()
                        .filter(t -> t.name().equals(entry.getKey())).findFirst().orElse(null);
                // A key with a leading "!", which marks a removed component in Minecraft's
                // component patch, counts as unknown in this stub.
                if (type == null) return DataResult.error("Unknown component: " + entry.getKey());
                DataResult<?> value = type.codec().parse(ops, entry.getValue());
                if (value.result().isEmpty()) return DataResult.error(value.message());
                stack.components.put(type, value.result().get());
            }
            return DataResult.success(stack);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("Empty stack");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            map.put("count", ops.createInt(stack.count));
            if (!stack.components.isEmpty()) {
                Map<String, T> components = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                    components.put(entry.getKey().name(), encode(ops, entry.getKey(), entry.getValue()));
                }
                map.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(map));
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> T encode(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value).result().orElseThrow();
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public int getMaxStackSize() {
        // Reads only the item's default; Minecraft reads the stack's max stack size component.
        return item.getDefaultMaxStackSize();
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    /** Returns the value set before. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() ? b.isEmpty() : isSameItemSameComponents(a, b) && a.count == b.count;
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.item.hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components.values());
    }
}
