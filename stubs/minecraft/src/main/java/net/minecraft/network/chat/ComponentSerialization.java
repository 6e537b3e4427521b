// Stand-in for Minecraft's ComponentSerialization: the codec between a Component and its JSON-like
// form ({"text"|"translate", "color", "extra"}, a plain string, or a list of parts).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(read(ops, input));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e.getMessage());
            }
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            return DataResult.success(write(ops, value));
        }
    };

    private ComponentSerialization() {
    }

    private static <T> MutableComponent read(DynamicOps<T> ops, T input) {
        String plain = ops.getStringValue(input).orElse(null);
        if (plain != null) return Component.literal(plain);
        List<T> parts = ops.getList(input).orElse(null);
        if (parts != null && !parts.isEmpty()) {
            MutableComponent first = read(ops, parts.get(0));
            for (T part : parts.subList(1, parts.size())) first.append(read(ops, part));
            return first;
        }
        Map<String, T> map = ops.getMap(input).orElseThrow(() -> new IllegalArgumentException("Not a component: " + input));
        String text = map.containsKey("text") ? ops.getStringValue(map.get("text")).orElse(null) : null;
        String key = map.containsKey("translate") ? ops.getStringValue(map.get("translate")).orElse(null) : null;
        // Only text and translate contents are read here; the game's codec also accepts other
        // kinds such as keybind, score, selector and nbt.
        if (text == null && key == null) throw new IllegalArgumentException("Component without text: " + input);
        MutableComponent result = text != null ? Component.literal(text) : Component.translatable(key);
        // Any string is kept as the colour here; the game's codec fails on a colour name or hex
        // value it does not know.
        if (map.containsKey("color")) result.color = ops.getStringValue(map.get("color")).orElse(null);
        if (map.containsKey("extra")) {
            for (T child : ops.getList(map.get("extra")).orElse(List.of())) result.append(read(ops, child));
        }
        return result;
    }

    private static <T> T write(DynamicOps<T> ops, Component value) {
        Map<String, T> map = new LinkedHashMap<>();
        if (!(value instanceof MutableComponent c)) return ops.createString(value.getString());
        if (c.text != null) map.put("text", ops.createString(c.text));
        else map.put("translate", ops.createString(c.translate));
        if (c.color != null) map.put("color", ops.createString(c.color));
        if (!c.siblings.isEmpty()) map.put("extra", ops.createList(c.siblings.stream().map(s -> write(ops, s)).toList()));
        return ops.createMap(map);
    }
}
