// Stand-in for the Bukkit API (org.bukkit.event.HandlerList). Instead of one list per event class,
// the stand-in keeps every registration in one list and matches events by type when calling them.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void unregisterAll(final Plugin plugin) {
        REGISTRATIONS.removeIf(registration -> registration.plugin == plugin);
    }

    /** Removes every registration (the stand-in server calls this when it stops). */
    public static void unregisterAll() {
        REGISTRATIONS.clear();
    }

    public static void register(final Class<? extends Event> type, final Listener listener,
                                final EventPriority priority, final EventExecutor executor, final Plugin plugin,
                                final boolean ignoreCancelled) {
        REGISTRATIONS.add(new Registration(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    /**
     * Runs the matching listeners by priority, each priority in registration order; a listener
     * that throws is reported to onError and the others still run.
     */
    public static void call(final Event event, final BiConsumer<Plugin, Throwable> onError) {
        // No thread check is made here, whereas Bukkit throws IllegalStateException when an
        // asynchronous event is fired from the main server thread.
        for (EventPriority priority : EventPriority.values()) {
            for (Registration registration : REGISTRATIONS) {
                if (registration.priority != priority || !registration.type.isInstance(event)
                        || (registration.ignoreCancelled && event instanceof Cancellable
                        && ((Cancellable) event).isCancelled())) {
                    continue;
                }
                try {
                    registration.executor.execute(registration.listener, event);
                } catch (EventException ex) {
                    onError.accept(registration.plugin, ex.getCause() == null ? ex : ex.getCause());
                } catch (RuntimeException | LinkageError ex) {
                    onError.accept(registration.plugin, ex);
                }
            }
        }
    }

    private static final class Registration {
        final Class<? extends Event> type;
        final Listener listener;
        final EventPriority priority;
        final EventExecutor executor;
        final Plugin plugin;
        final boolean ignoreCancelled;

        Registration(final Class<? extends Event> type, final Listener listener, final EventPriority priority,
                     final EventExecutor executor, final Plugin plugin, final boolean ignoreCancelled) {
            this.type = type;
            this.listener = listener;
            this.priority = priority;
            this.executor = executor;
            this.plugin = plugin;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
