package de.sysabex.staffcore.core.event;

import de.sysabex.staffcore.core.event.game.GameEvents;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mutable registry of player event handlers. Game events live one level down in {@link GameEvents}.
 *
 * <p>Every registration carries its owner key so it can be removed with {@link #unregisterAll}.
 * Handlers run in registration order; a failing one cannot break the pipeline: its exception is
 * logged and dispatch continues with the next handler.
 */
public final class PlayerEvents {
    private final PluginLogger logger;

    /**
     * Copy-on-write lists let handlers register or unregister during dispatch. A running loop
     * walks a snapshot, so such changes apply from the next fire call.
     */
    private final List<Registration<LoginHandler>> loginHandlers = new CopyOnWriteArrayList<>();
    private final List<Registration<PlayerHandler>> joinHandlers = new CopyOnWriteArrayList<>();
    private final List<Registration<PlayerHandler>> quitHandlers = new CopyOnWriteArrayList<>();
    private final List<Registration<ChatHandler>> chatHandlers = new CopyOnWriteArrayList<>();
    private final List<Registration<PingHandler>> pingHandlers = new CopyOnWriteArrayList<>();
    private final List<Registration<AnticheatHandler>> anticheatHandlers = new CopyOnWriteArrayList<>();
    private final GameEvents game;

    public PlayerEvents(PluginLogger logger) {
        this.logger = logger;
        this.game = new GameEvents(logger);
    }

    /** Handler registry for game events. */
    public GameEvents game() {
        return game;
    }

    /**
     * Duplicates are not detected; the same handler registered twice runs twice.
     */
    public void onLogin(String owner, LoginHandler handler) {
        loginHandlers.add(new Registration<>(owner, handler));
    }

    public void onJoin(String owner, PlayerHandler handler) {
        joinHandlers.add(new Registration<>(owner, handler));
    }

    public void onQuit(String owner, PlayerHandler handler) {
        quitHandlers.add(new Registration<>(owner, handler));
    }

    public void onChat(String owner, ChatHandler handler) {
        chatHandlers.add(new Registration<>(owner, handler));
    }

    /** Registers a chat handler at the top, so it runs before every other one. */
    public void onChatFirst(String owner, ChatHandler handler) {
        // Each call goes in front of the earlier ones, so the most recent onChatFirst registration
        // runs first.
        chatHandlers.add(0, new Registration<>(owner, handler));
    }

    public void onPing(String owner, PingHandler handler) {
        pingHandlers.add(new Registration<>(owner, handler));
    }

    public void onAnticheat(String owner, AnticheatHandler handler) {
        anticheatHandlers.add(new Registration<>(owner, handler));
    }

    /** True when any anticheat handler is registered. */
    public boolean hasAnticheatHandlers() {
        return !anticheatHandlers.isEmpty();
    }

    /** True when any chat handler is registered. */
    public boolean hasChatHandlers() {
        return !chatHandlers.isEmpty();
    }

    /** Drops every registration belonging to {@code owner}. */
    public void unregisterAll(String owner) {
        // equals is called on the stored owner, so registrations need a non-null owner.
        loginHandlers.removeIf(r -> r.owner.equals(owner));
        joinHandlers.removeIf(r -> r.owner.equals(owner));
        quitHandlers.removeIf(r -> r.owner.equals(owner));
        chatHandlers.removeIf(r -> r.owner.equals(owner));
        pingHandlers.removeIf(r -> r.owner.equals(owner));
        anticheatHandlers.removeIf(r -> r.owner.equals(owner));
        game.unregisterAll(owner);
    }

    /** Drops every registration regardless of owner. */
    public void clear() {
        loginHandlers.clear();
        joinHandlers.clear();
        quitHandlers.clear();
        chatHandlers.clear();
        pingHandlers.clear();
        anticheatHandlers.clear();
        game.clear();
    }

    /** Walks login handlers in order; the first denial wins and later handlers do not run. */
    public LoginResult fireLogin(LoginAttempt attempt) {
        // A null result and a thrown exception both count as allowing, so a failing handler never
        // blocks a login.
        for (Registration<LoginHandler> registration : loginHandlers) {
            try {
                LoginResult result = registration.handler.onLogin(attempt);
                if (result != null && !result.allowed()) {
                    return result;
                }
            } catch (Exception | LinkageError ex) {
                logger.error("Login handler of " + registration.owner + " failed for "
                        + attempt.name(), ex);
            }
        }
        return LoginResult.allow();
    }

    public void fireJoin(PlatformPlayer player) {
        for (Registration<PlayerHandler> registration : joinHandlers) {
            run(registration, player, "join");
        }
    }

    public void fireQuit(PlatformPlayer player) {
        for (Registration<PlayerHandler> registration : quitHandlers) {
            run(registration, player, "quit");
        }
    }

    /**
     * Walks chat handlers in order; the first one to return false stops the rest.
     *
     * @return false when a handler cancelled the message
     */
    public boolean fireChat(PlatformPlayer player, String message) {
        for (Registration<ChatHandler> registration : chatHandlers) {
            try {
                // A handler that throws does not cancel the message; the loop moves on to the next
                // handler.
                if (!registration.handler.onChat(player, message)) {
                    return false;
                }
            } catch (Exception | LinkageError ex) {
                logger.error("Chat handler of " + registration.owner + " failed", ex);
            }
        }
        return true;
    }

    /** Runs every ping handler against the same response object. */
    public ServerListPing firePing() {
        // A fresh response is made for each ping, and handlers share it in registration order. A
        // later handler overwrites what an earlier one set; if none set anything, changed() is
        // false.
        ServerListPing ping = new ServerListPing();
        for (Registration<PingHandler> registration : pingHandlers) {
            try {
                registration.handler.onPing(ping);
            } catch (Exception | LinkageError ex) {
                logger.error("Ping handler of " + registration.owner + " failed", ex);
            }
        }
        return ping;
    }

    public void fireAnticheat(AnticheatFlag flag) {
        for (Registration<AnticheatHandler> registration : anticheatHandlers) {
            try {
                registration.handler.onFlag(flag);
            } catch (Exception | LinkageError ex) {
                logger.error("Anticheat handler of " + registration.owner + " failed", ex);
            }
        }
    }

    private void run(Registration<PlayerHandler> registration, PlatformPlayer player, String event) {
        try {
            registration.handler.handle(player);
        } catch (Exception | LinkageError ex) {
            // The event word ("join" or "quit") leads the log line so the failing hook can be told
            // apart.
            logger.error(event + " handler of " + registration.owner + " failed for "
                    + player.name(), ex);
        }
    }

    /** Decides whether a login may proceed; returning null or an allowed result lets it through. */
    public interface LoginHandler {
        LoginResult onLogin(LoginAttempt attempt) throws Exception;
    }

    /** Simple player lifecycle hook. */
    public interface PlayerHandler {
        void handle(PlatformPlayer player) throws Exception;
    }

    /** Player chat; return false to cancel the message. */
    public interface ChatHandler {
        boolean onChat(PlatformPlayer player, String message) throws Exception;
    }

    /** Lets a handler read or edit the server list ping response. */
    public interface PingHandler {
        void onPing(ServerListPing ping) throws Exception;
    }

    /** An anticheat flagged a player. */
    public interface AnticheatHandler {
        void onFlag(AnticheatFlag flag) throws Exception;
    }

    /**
     * Pairs a handler with its owner key, which is used only for removal and logging.
     */
    private static final class Registration<T> {
        private final String owner;
        private final T handler;

        private Registration(String owner, T handler) {
            this.owner = owner;
            this.handler = handler;
        }
    }
}
