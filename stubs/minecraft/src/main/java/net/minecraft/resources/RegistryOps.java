// Stand-in for Minecraft's RegistryOps: a format's ops that also see the server's registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RegistryOps<T> implements DynamicOps<T> {
    /**
     * Only the delegate is held, so no registry can be looked up, unlike Minecraft's RegistryOps,
     * which also holds a registry lookup.
     */
    private final DynamicOps<T> delegate;

    public RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public T createList(List<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> values) { return delegate.createMap(values); }
    @Override public Optional<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public Optional<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public Optional<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public Optional<List<T>> getList(T input) { return delegate.getList(input); }
    @Override public Optional<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
}
