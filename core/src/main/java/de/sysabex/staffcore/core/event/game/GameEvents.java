/*
 * Keeps a list of handlers per event class, sorted by priority, and dispatches events to them,
 * logging handler failures instead of passing them on. register places each handler after every
 * existing one of equal or lower priority. It tells an optional registration listener when a type
 * and priority pair goes from no handler to one, so the platform side can subscribe only to what
 * is used. fire looks handlers up by the event's exact runtime class. Registration and listener
 * changes lock on the instance, while fire and unregisterAll work on the copy-on-write lists
 * without locking.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameEvents {

    private final PluginLogger logger;
    /**
     * Each list is copy-on-write so fire can iterate while handlers are added or removed, and
     * register keeps each list sorted by priority ordinal.
     */
    private final Map<Class<?>, List<Registration>> handlers = new ConcurrentHashMap<>();
    /**
     * Volatile so register can read it once into a local. A null value means no one is told about
     * new handler slots.
     */
    private volatile RegistrationListener listener;

    public GameEvents(PluginLogger logger) {
        this.logger = logger;
    }

    public void registrationListener(RegistrationListener listener) {
        synchronized (this) {
            this.listener = listener;
            if (listener == null) {
                return;
            }
            // Replays each type and priority pair that already has handlers, one call per pair, so
            // a listener set late still learns of earlier registrations. The break stops after the
            // first match for each priority.
            for (Map.Entry<Class<?>, List<Registration>> entry : handlers.entrySet()) {
                for (EventPriority priority : EventPriority.values()) {
                    for (Registration registration : entry.getValue()) {
                        if (registration.priority == priority) {
                            notifyListener(listener, entry.getKey(), priority);
                            break;
                        }
                    }
                }
            }
        }
    }

    public <E extends GameEvent> void register(String owner,
                                               Class<E> type,
                                               EventPriority priority,
                                               Handler<? super E> handler) {
        if (type == null || priority == null || handler == null) {
            throw new IllegalArgumentException("type, priority and handler are required");
        }
        synchronized (this) {
            List<Registration> list = handlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>());
            // Checked before the add, so first is true only when this priority had no handler for
            // the type yet.
            boolean first = !hasHandlers(type, priority);
            int index = list.size();
            // Finds the first entry with a higher ordinal and inserts before it, or appends at the
            // end. Adding HIGH to [LOW, HIGH, MONITOR] gives [LOW, HIGH, new HIGH, MONITOR], so
            // earlier handlers of the same priority still run first.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).priority.ordinal() > priority.ordinal()) {
                    index = i;
                    break;
                }
            }
            list.add(index, new Registration(owner, priority, handler));
            RegistrationListener current = listener;
            // The listener is called while the lock is held, after the handler is already in the
            // list.
            if (first && current != null) {
                notifyListener(current, type, priority);
            }
        }
    }

    /**
     * Removes the owner's handlers from every type but keeps the emptied lists, which hasHandlers
     * treats as having no handlers. It takes no lock and does not inform the listener, and a null
     * owner matches nothing.
     */
    public void unregisterAll(String owner) {
        for (List<Registration> list : handlers.values()) {
            list.removeIf(registration -> registration.owner.equals(owner));
        }
    }

    /**
     * The listener stays set, so the next register for any type counts as first again and notifies
     * it.
     */
    public void clear() {
        handlers.clear();
    }

    public boolean hasHandlers(Class<? extends GameEvent> type) {
        List<Registration> list = handlers.get(type);
        return list != null && !list.isEmpty();
    }

    /**
     * register uses this linear scan to decide whether a priority slot is new.
     */
    public boolean hasHandlers(Class<? extends GameEvent> type, EventPriority priority) {
        List<Registration> list = handlers.get(type);
        if (list != null) {
            for (Registration registration : list) {
                if (registration.priority == priority) {
                    return true;
                }
            }
        }
        return false;
    }

    public <E extends GameEvent> E fire(E event) {
        return fire(event, null);
    }

    /**
     * With a priority given, only handlers of exactly that priority run. The same event object is
     * returned either way, so callers can read its state after the handlers have changed it.
     */
    public <E extends GameEvent> E fire(E event, EventPriority priority) {
        // Lookup by exact class means a handler registered for PlayerGameEvent never receives a
        // BlockBreakEvent.
        List<Registration> list = handlers.get(event.getClass());
        if (list == null) {
            return event;
        }
        for (Registration registration : list) {
            if (priority != null && registration.priority != priority) {
                continue;
            }
            try {
                // register stored this handler under the class it accepts, and the lookup used the
                // event's own class, so the cast matches.
                @SuppressWarnings("unchecked")
                Handler<E> handler = (Handler<E>) registration.handler;
                handler.handle(event);
            } catch (Exception | LinkageError ex) {
                logger.error(event.getClass().getSimpleName() + " handler of "
                        + registration.owner + " failed", ex);
            }
        }
        return event;
    }

    /**
     * One line per registration, such as "BlockBreakEvent@NORMAL by core", in map order across
     * types and in priority order within a type.
     */
    public List<String> describe() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<Class<?>, List<Registration>> entry : handlers.entrySet()) {
            for (Registration registration : entry.getValue()) {
                result.add(entry.getKey().getSimpleName() + "@" + registration.priority
                        + " by " + registration.owner);
            }
        }
        return result;
    }

    /**
     * Logs listener failures so they do not abort register or the replay in registrationListener.
     */
    private void notifyListener(RegistrationListener listener, Class<?> type, EventPriority priority) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends GameEvent> eventType = (Class<? extends GameEvent>) type;
            listener.firstHandler(eventType, priority);
        } catch (RuntimeException | LinkageError ex) {
            logger.error("Could not listen to " + type.getSimpleName()
                    + " (" + priority + ")", ex);
        }
    }

    /**
     * Handlers may throw checked exceptions, which fire catches and logs.
     */
    public interface Handler<E extends GameEvent> {
        void handle(E event) throws Exception;
    }

    /**
     * Called as a type and priority pair gains its first handler, and once per existing pair when
     * the listener is set.
     */
    public interface RegistrationListener {
        void firstHandler(Class<? extends GameEvent> eventType, EventPriority priority);
    }

    /**
     * Immutable entry recording who registered a handler and at which priority.
     */
    private static final class Registration {
        private final String owner;
        private final EventPriority priority;
        private final Handler<?> handler;

        private Registration(String owner, EventPriority priority, Handler<?> handler) {
            this.owner = owner;
            this.priority = priority;
            this.handler = handler;
        }
    }
}
