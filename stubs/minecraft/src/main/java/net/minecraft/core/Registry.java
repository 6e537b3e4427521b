// Stand-in for a Minecraft registry: values under identifiers, looked up both ways.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new HashMap<>();

    /** Registers under "minecraft:path" and gives the value back. */
    public <V extends T> V register(String path, V value) {
        Identifier id = Identifier.tryBuild("minecraft", path);
        // A repeated path overwrites the entry here; the game's registry throws on a duplicate
        // key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }
}
