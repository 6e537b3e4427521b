package de.sysabex.staffcore.core.module;

import java.util.Optional;

/**
 * Lazy handle to a service of another (soft-dependent) module. {@link #optional()} resolves on
 * every call, so the handle stays valid across reloads and turns empty while the providing module
 * is unloaded; {@link #get()} asserts the dependency.
 */
public final class LazyService<T> {

    private final ServiceRegistry registry;
    private final Class<T> type;

    LazyService(ServiceRegistry registry, Class<T> type) {
        this.registry = registry;
        this.type = type;
    }

    /**
     * Resolves again on every call instead of caching, so a replaced implementation is picked up
     * and an unregistered one reads as empty right away.
     */
    public Optional<T> optional() {
        return registry.get(type);
    }

    /** @throws IllegalStateException if the providing module is not loaded. */
    public T get() {
        // The dependency name is in the message, so a missing soft dependency shows up in the log
        // as a clear error.
        return optional().orElseThrow(() ->
                new IllegalStateException("Service " + type.getName()
                        + " is not available (module disabled or not loaded yet)"));
    }

    public boolean isAvailable() {
        return optional().isPresent();
    }
}
