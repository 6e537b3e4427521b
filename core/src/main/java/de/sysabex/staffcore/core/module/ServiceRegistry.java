/*
 * Maps each service type to the one module-owned implementation registered for it. register claims
 * a type with an atomic putIfAbsent, get looks it up by the exact Class given, and unregisterAll
 * drops every type claimed by one owner.
 */
package de.sysabex.staffcore.core.module;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services, die ein Modul anbietet. Genau ein Anbieter pro Service-Typ;
 * {@link #unregisterAll(String)} zieht alle Services eines Anbieters zurück.
 */
public final class ServiceRegistry {

    private final Map<Class<?>, Registration> services = new ConcurrentHashMap<>();

    /** @throws IllegalStateException wenn der Service bereits angeboten wird */
    public <T> void register(String owner, Class<T> type, T implementation) {
        // A null implementation also fails this check, and the check is what lets the cast in get
        // succeed.
        if (!type.isInstance(implementation)) {
            throw new IllegalArgumentException(implementation + " does not implement " + type.getName());
        }
        // Only one of two concurrent registrations for a type can win; the other sees the winner
        // as previous.
        Registration previous = services.putIfAbsent(type, new Registration(owner, implementation));
        if (previous != null) {
            throw new IllegalStateException("Service " + type.getName()
                    + " is already provided by " + previous.owner);
        }
    }

    public <T> Optional<T> get(Class<T> type) {
        Registration registration = services.get(type);
        // Lookup is by exact key, so an implementation registered under an interface is not found
        // by asking for its class.
        return registration == null ? Optional.empty() : Optional.of(type.cast(registration.implementation));
    }

    public void unregisterAll(String owner) {
        Iterator<Registration> iterator = services.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().owner.equals(owner)) {
                iterator.remove();
            }
        }
    }

    public void clear() {
        services.clear();
    }

    private static final class Registration {
        private final String owner;
        private final Object implementation;

        private Registration(String owner, Object implementation) {
            this.owner = owner;
            this.implementation = implementation;
        }
    }
}
