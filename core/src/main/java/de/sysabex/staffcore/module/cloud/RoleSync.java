/*
 * Reports which of the panel's chosen permission nodes each online player holds. nodes replaces
 * the node list from the heartbeat, check walks all online players and onJoin covers newcomers.
 * report evaluates every node and enqueues an outbox event only when the result differs from what
 * sent last recorded. onQuit and check prune sent so it holds only online players. lookup answers
 * ad-hoc queries for any players, online or not, without touching sent.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Role sync: the heartbeat names the permission nodes that map to panel roles
 * ({@code role_sync: {nodes: [...]}}); online players are checked against them and every change
 * leaves as outbox event {@code role_sync.player} {uuid, name, nodes: {node: bool}}.
 */
final class RoleSync {

    static final String EVENT = "role_sync.player";

    private final ModuleContext context;
    /**
     * Replaced as a whole and never changed in place, so a reader holding the old list sees a
     * consistent set.
     */
    private volatile List<String> nodes = Collections.emptyList();
    /** What was last sent per online player; only changes are sent again. */
    private final Map<UUID, Map<String, Boolean>> sent = new ConcurrentHashMap<>();

    RoleSync(final ModuleContext context) {
        this.context = context;
    }

    /** Applies the heartbeat's role_sync value; anything unusable means no nodes. */
    void nodes(final Object roleSync) {
        final List<String> updated = new ArrayList<>();
        if (roleSync instanceof Map<?, ?> && ((Map<?, ?>) roleSync).get("nodes") instanceof List<?>) {
            for (final Object node : (List<?>) ((Map<?, ?>) roleSync).get("nodes")) {
                // Non-strings are skipped and duplicates keep their first position, e.g. ["a",
                // "b", "a", 5] gives ["a", "b"].
                if (node instanceof String && !updated.contains(node)) {
                    updated.add((String) node);
                }
            }
        }
        nodes = Collections.unmodifiableList(updated);
    }

    /** Checks every online player; runs after nodes() on each heartbeat. */
    void check() {
        final Set<UUID> online = new HashSet<>();
        for (final PlatformPlayer player : context.platform().onlinePlayers()) {
            online.add(player.uniqueId());
            report(player);
        }
        // Drops entries a quit raced past (see onJoin).
        sent.keySet().retainAll(online);
    }

    /** Runs off the main thread: permission lookups may block. */
    void onJoin(final PlatformPlayer player) {
        report(player);
    }

    void onQuit(final PlatformPlayer player) {
        // A join still running can put the player back; the next heartbeat's check() prunes it.
        sent.remove(player.uniqueId());
    }

    private void report(final PlatformPlayer player) {
        // Read once, so one report uses one node list even if a heartbeat replaces it meanwhile.
        final List<String> current = nodes;
        // Without a link the outbox drops events, so nothing is recorded as sent either.
        if (current.isEmpty() || !context.outbox().isEnabled()) {
            return;
        }
        final Map<String, Boolean> found = new LinkedHashMap<>();
        for (final String node : current) {
            found.put(node, player.hasPermission(node));
        }
        // put records the new result and returns the old one. A first report gets null, which
        // never equals, so it is always sent. Map equality ignores order, so only changed values
        // or changed nodes cause an event.
        if (found.equals(sent.put(player.uniqueId(), found))) {
            return;
        }
        final Map<String, Object> event = new LinkedHashMap<>();
        event.put("uuid", player.uniqueId().toString());
        event.put("name", player.name());
        event.put("nodes", found);
        // sent already holds this result before the event is enqueued.
        context.outbox().enqueue(EVENT, event);
    }

    /**
     * Answers permissions.check: online players through their own permissions, others through
     * the OfflinePermissions service (null where unknown).
     */
    Map<String, Map<String, Boolean>> lookup(final List<UUID> uuids, final List<String> nodes) {
        final Optional<OfflinePermissions> offline = context.staffCore().service(OfflinePermissions.class);
        final Map<String, Map<String, Boolean>> players = new LinkedHashMap<>();
        for (final UUID uuid : uuids) {
            final PlatformPlayer player = context.platform().player(uuid);
            final Map<String, Boolean> values = new LinkedHashMap<>();
            for (final String node : nodes) {
                // Null when the player is offline and no OfflinePermissions service is registered,
                // or when the service itself returns null.
                values.put(node, player != null ? Boolean.valueOf(player.hasPermission(node))
                        : offline.map(service -> service.check(uuid, node)).orElse(null));
            }
            // Keyed by the UUID's string form; a UUID listed twice is answered once.
            players.put(uuid.toString(), values);
        }
        return players;
    }
}
