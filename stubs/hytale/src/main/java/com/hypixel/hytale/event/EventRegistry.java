// Stand-in for the Hytale server API (com.hypixel.hytale.event.EventRegistry), only the members StaffCore calls.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/** A plugin's event handlers; the stand-in server hands each fired event to {@link #dispatch}. */
public final class EventRegistry {

    private record Handler(Class<?> type, Consumer<Object> sync, Function<CompletableFuture<Object>, CompletableFuture<Object>> async) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void register(final Class<E> type, final Consumer<E> handler) {
        this.handlers.add(new Handler(type, (Consumer<Object>) handler, null));
    }

    /** The handler gets the event's future and returns the future the next handler sees. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> void registerAsyncGlobal(final Class<E> type, final Function<CompletableFuture<E>, CompletableFuture<E>> handler) {
        this.handlers.add(new Handler(type, null, (Function) handler));
    }

    /** Runs the plain handlers, then the async chain, and returns the event once the chain is done. */
    public <E> E dispatch(final E event) {
        CompletableFuture<Object> chain = CompletableFuture.completedFuture(event);
        for (final Handler handler : this.handlers) {
            if (!handler.type().isInstance(event)) {
                continue;
            }
            if (handler.sync() != null) {
                handler.sync().accept(event);
            } else {
                chain = handler.async().apply(chain);
            }
        }
        chain.join();
        return event;
    }
}
