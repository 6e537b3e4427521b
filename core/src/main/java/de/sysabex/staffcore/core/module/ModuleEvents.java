/*
 * Binds event registration to one module: every method forwards to the shared PlayerEvents with
 * the owner id added. The manager can then drop all of a module's handlers in one step with
 * playerEvents().unregisterAll(id) when the module fails to enable or is shut down.
 * ModuleContext.events() builds a new instance on each call, but they all share the same registry
 * and owner.
 */
package de.sysabex.staffcore.core.module;

import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.event.game.EventPriority;
import de.sysabex.staffcore.core.event.game.GameEvent;
import de.sysabex.staffcore.core.event.game.GameEvents;

/** Game events registered under the owning module's id. */
public final class ModuleEvents {

    private final PlayerEvents events;
    private final String owner;

    ModuleEvents(PlayerEvents events, String owner) {
        this.events = events;
        this.owner = owner;
    }

    public void onLogin(PlayerEvents.LoginHandler handler) { events.onLogin(owner, handler); }
    public void onJoin(PlayerEvents.PlayerHandler handler) { events.onJoin(owner, handler); }
    public void onQuit(PlayerEvents.PlayerHandler handler) { events.onQuit(owner, handler); }
    public void onChat(PlayerEvents.ChatHandler handler) { events.onChat(owner, handler); }
    public void onPing(PlayerEvents.PingHandler handler) { events.onPing(owner, handler); }
    public void onAnticheat(PlayerEvents.AnticheatHandler handler) { events.onAnticheat(owner, handler); }
    public void onChatFirst(PlayerEvents.ChatHandler handler) { events.onChatFirst(owner, handler); }

    /** A generic game event at {@link EventPriority#NORMAL}. */
    public <E extends GameEvent> void on(Class<E> type, GameEvents.Handler<? super E> handler) {
        // NORMAL is only the default. Both forms reach the same game event registry through
        // events.game(), under the same owner.
        on(type, EventPriority.NORMAL, handler);
    }

    /** A generic game event at an explicit {@link EventPriority}. */
    public <E extends GameEvent> void on(Class<E> type, EventPriority priority,
            GameEvents.Handler<? super E> handler) {
        events.game().register(owner, type, priority, handler);
    }
}
