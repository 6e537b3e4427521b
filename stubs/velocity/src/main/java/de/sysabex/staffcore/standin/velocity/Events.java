// Stand-in for the Velocity proxy's event manager (com.velocitypowered.api.event.EventManager).
package de.sysabex.staffcore.standin.velocity;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Calls @Subscribe methods in registration order; a returned EventTask runs async and is awaited. */
final class Events implements EventManager {

    private record Handler(Object plugin, Object listener, Method method) { }

    private final StandInProxy proxy;
    /** Copy-on-write, so a listener may unregister while an event is being fired. */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        final Thread thread = new Thread(task, "stand-in event task");
        thread.setDaemon(true);
        return thread;
    });

    Events(final StandInProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void register(final Object plugin, final Object listener) {
        for (final Method method : listener.getClass().getMethods()) {
            // The order set on @Subscribe is ignored here, while Velocity sorts handlers by that
            // PostOrder before calling them.
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                this.handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    @Override
    public void unregisterListeners(final Object plugin) {
        this.handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    <E> E fire(final E event) {
        // Handlers run on the calling thread and fire returns only after all of them, whereas
        // Velocity's fire returns a CompletableFuture.
        for (final Handler handler : this.handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                final Object result = handler.method().invoke(handler.listener(), event);
                if (result instanceof EventTask task) {
                    CompletableFuture.runAsync(task::execute, this.async).join();
                }
            } catch (final InvocationTargetException ex) {
                this.proxy.print("[proxy] " + handler.method() + " failed: " + ex.getCause());
            } catch (final ReflectiveOperationException | RuntimeException ex) {
                this.proxy.print("[proxy] " + handler.method() + " failed: " + ex);
            }
        }
        return event;
    }
}
