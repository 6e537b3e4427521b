package de.sysabex.staffcore.module.maintenance;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.event.ServerListPing;
import de.sysabex.staffcore.core.module.LazyService;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.storage.Sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The maintenance state and its enforcement: whether a player may join during maintenance mode.
 *
 * <p>Logins are checked in {@link #onLogin(LoginAttempt)}; additionally, players who are already
 * online are kicked when maintenance mode starts ({@link #kickWithoutAccess()}). The state itself
 * lives in a single row of the database.
 *
 * <p>The state is cached in memory, so other modules and the server-list ping can read it from
 * other threads.
 */
public final class MaintenanceService {

  /** Bypass permission of the maintenance mode. */
  public static final String BYPASS = "staffcore.maintenance.bypass";

  /** The actor recorded for automatic changes. */
  static final String SYSTEM = "System";

  /** The state of the maintenance mode (loadable from the database). */
  public static final class State {

    /**
     * Used when no row exists. A changedAt of 0 means never changed and is shown as "-" or null.
     */
    static final State OFF = new State(false, null, null, 0, null);

    final boolean enabled;
    final String reason;
    final String changedBy;
    final long changedAt;
    final Long endsAt;

    State(boolean enabled, String reason, String changedBy, long changedAt, Long endsAt) {
      this.enabled = enabled;
      this.reason = reason;
      this.changedBy = changedBy;
      this.changedAt = changedAt;
      this.endsAt = endsAt;
    }

    public boolean enabled() {
      return enabled;
    }

    public String reason() {
      return reason;
    }

    /** When the maintenance mode will end by itself, or {@code null} for an open end. */
    public Long endsAt() {
      return endsAt;
    }
  }

  private final ModuleContext context;
  private final Sql sql;
  private final LazyService<OfflinePermissions> offlinePermissions;
  private final boolean enforce;

  /**
   * Both fields are replaced as a whole, never mutated. Readers on other threads therefore always
   * see a complete snapshot.
   */
  private volatile State state = State.OFF;
  private volatile Map<UUID, String> whitelist = Collections.emptyMap();

  MaintenanceService(ModuleContext context,
      LazyService<OfflinePermissions> offlinePermissions, boolean enforce) {
    this.context = context;
    this.sql = context.sql();
    this.offlinePermissions = offlinePermissions;
    this.enforce = enforce;
  }

  /** Loads the state and the whitelist from the database. */
  synchronized void load() {
    // The state is a single row with id 1. A missing row means off.
    State loaded = sql.queryFirst(
        "SELECT enabled, reason, changed_by, changed_at, ends_at"
            + " FROM " + sql.table("maintenance") + " WHERE id = 1",
        rs -> new State(rs.getInt("enabled") != 0, rs.getString("reason"),
            rs.getString("changed_by"), rs.getLong("changed_at"),
            Sql.getNullableLong(rs, "ends_at")));
    state = loaded != null ? loaded : State.OFF;

    // Insertion order keeps the query's ORDER BY, so whitelistNames() is sorted by name.
    Map<UUID, String> entries = new LinkedHashMap<>();
    for (Object[] row : sql.query(
        "SELECT uuid, name FROM " + sql.table("maintenance_whitelist") + " ORDER BY name",
        rs -> new Object[] {Sql.getUuid(rs, "uuid"), rs.getString("name")})) {
      entries.put((UUID) row[0], (String) row[1]);
    }
    whitelist = Collections.unmodifiableMap(entries);
  }

  /**
   * Re-reads the state from the database; when a timed maintenance has run out it is switched off.
   * Runs on the scheduler, so a failing database must not result in a task that is silently
   * cancelled afterwards.
   */
  void refreshSafely() {
    try {
      load();
      // Read once after loading so all checks use the same snapshot.
      State current = state;
      // disable() reloads and rechecks under the lock. If another server has already switched off,
      // it returns false, and nothing is logged or announced.
      if (current.enabled && current.endsAt != null
          && current.endsAt <= System.currentTimeMillis()
          && disable(SYSTEM)) {
        context.logger().info("Maintenance ended (time is up)");
        context.notify(MaintenanceCommand.PERMISSION, "expired");
      }
    } catch (RuntimeException ex) {
      context.logger().warn(
          "Could not refresh the maintenance state: " + ex.getMessage());
    }
  }

  /** The current state (cached). */
  public State state() {
    return state;
  }

  /** Whether the maintenance mode is on, read by other modules. */
  public boolean isEnabled() {
    return state.enabled;
  }

  /**
   * Enables the maintenance mode.
   *
   * @param actor  who switches it on
   * @param reason reason, optional
   * @param endsAt when it ends by itself, or {@code null} for an open end
   * @return the number of players kicked right away, or {@code -1} when it was already on
   */
  public int switchOn(String actor, String reason, Long endsAt) {
    // A blank reason becomes null. Longer reasons are cut to 255 characters: a 300-character
    // reason keeps its first 255.
    String cleanReason = reason == null || reason.trim().isEmpty() ? null
        : (reason.length() > 255 ? reason.substring(0, 255) : reason);
    if (!enable(actor, cleanReason, endsAt)) {
      return -1;
    }
    // Sent after enable(), so the resolvers see the new state.
    context.notify(MaintenanceCommand.PERMISSION, "notify.enabled", resolvers(state, null));
    context.logger().info("Maintenance switched on by " + actor
        + (cleanReason == null ? "" : " (" + cleanReason + ")"));
    // kick-on-enable defaults to true. When it is off, 0 is returned and the command sends no
    // "kicked" message.
    return context.config().node("kick-on-enable").getBoolean(true) ? kickWithoutAccess() : 0;
  }

  /**
   * Disables the maintenance mode.
   *
   * @return {@code false} when it was already off
   */
  public boolean switchOff(String actor) {
    if (!disable(actor)) {
      return false;
    }
    context.notify(MaintenanceCommand.PERMISSION, "notify.disabled",
        Placeholder.unparsed("actor", actor));
    context.logger().info("Maintenance switched off by " + actor);
    return true;
  }

  // ---- hooks for other modules ---------------------------------------------

  /** A snapshot of the current state: status, end date and whitelist size. */
  public Map<String, Object> snapshot() {
    State current = state;
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("enabled", current.enabled);
    map.put("reason", current.reason);
    map.put("changed_by", current.changedBy);
    // 0 means never changed and is reported as null.
    map.put("changed_at", current.changedAt == 0 ? null : current.changedAt);
    map.put("ends_at", current.endsAt);
    map.put("enforced", enforce);
    map.put("whitelist", whitelist.size());
    return map;
  }

  /** Enables the maintenance mode if it is not on yet. */
  synchronized boolean enable(String actor, String reason, Long endsAt) {
    // Reloading under the lock makes a change from another server count before deciding, instead
    // of overwriting it.
    load();
    if (state.enabled) {
      return false;
    }
    write(new State(true, reason, actor, System.currentTimeMillis(), endsAt));
    return true;
  }

  /** Disables the maintenance mode if it is on. */
  synchronized boolean disable(String actor) {
    load();
    if (!state.enabled) {
      return false;
    }
    // Switching off clears the reason and end but records who did it and when.
    write(new State(false, null, actor, System.currentTimeMillis(), null));
    return true;
  }

  // ---- whitelist management ------------------------------------------------

  List<String> whitelistNames() {
    // A fresh copy in name order; callers may modify it.
    return new ArrayList<>(whitelist.values());
  }

  boolean isWhitelisted(UUID uniqueId) {
    return whitelist.containsKey(uniqueId);
  }

  synchronized boolean addToWhitelist(UUID uniqueId, String name, String actor) {
    // Reloaded before the duplicate check, then again after the insert so the cache contains the
    // new entry.
    load();
    if (whitelist.containsKey(uniqueId)) {
      return false;
    }
    sql.update("INSERT INTO " + sql.table("maintenance_whitelist")
            + " (uuid, name, added_by, added_at) VALUES (?, ?, ?, ?)",
        uniqueId.toString(), name, actor, System.currentTimeMillis());
    load();
    return true;
  }

  synchronized boolean removeFromWhitelist(UUID uniqueId) {
    // The affected row count tells whether the player was listed; no prior load is needed.
    int removed = sql.update(
        "DELETE FROM " + sql.table("maintenance_whitelist") + " WHERE uuid = ?",
        uniqueId.toString());
    load();
    return removed > 0;
  }

  // ---- enforcement ----------------------------------------------------------

  LoginResult onLogin(LoginAttempt attempt) {
    State current = state;
    // Backends, mode off, and whitelisted players are let in without a permission lookup.
    if (!enforce || !current.enabled || isWhitelisted(attempt.uniqueId())) {
      return LoginResult.allow();
    }
    // without an offline permission store the login is let through and the join check decides
    OfflinePermissions permissions = offlinePermissions.optional().orElse(null);
    if (permissions == null) {
      return LoginResult.allow();
    }
    // Only an explicit TRUE grants bypass; false or null denies the login.
    if (!Boolean.TRUE.equals(permissions.check(attempt.uniqueId(), BYPASS))) {
      // There is no sender at login yet, so the screen is rendered without a locale.
      return LoginResult.deny(context.messages().render((Locale) null, "screen",
          resolvers(current, null)));
    }
    return LoginResult.allow();
  }

  void onJoin(PlatformPlayer player) {
    State current = state;
    // Catches logins that were allowed without a permission store, and bypass checked against live
    // permissions.
    if (enforce && current.enabled && !hasAccess(player)) {
      player.kick(screen(player, current));
    }
  }

  void onPing(ServerListPing ping) {
    State current = state;
    if (!enforce || !current.enabled) {
      return;
    }
    // Each server-list override can be switched off separately; both default to on.
    if (context.config().node("server-list", "motd").getBoolean(true)) {
      ping.motd(context.messages().render((Locale) null, "server-list.motd",
          resolvers(current, null)));
    }
    if (context.config().node("server-list", "version-text").getBoolean(true)) {
      ping.versionText(context.messages().render((Locale) null, "server-list.version-text"));
    }
  }

  /** Whether a player may be on the server during maintenance mode. */
  boolean hasAccess(PlatformPlayer player) {
    return isWhitelisted(player.uniqueId()) || player.hasPermission(BYPASS);
  }

  /**
   * Kicks all online players without access, each on its own player thread
   * (see {@link PlatformPlayer#runOnPlayerThread(Runnable)}).
   *
   * @return the number of affected players
   */
  int kickWithoutAccess() {
    if (!enforce) {
      return 0;
    }
    // Captured once so every kicked player sees the same screen.
    State current = state;
    int count = 0;
    for (PlatformPlayer player : context.platform().onlinePlayers()) {
      if (!hasAccess(player)) {
        // The kick is only scheduled here; the count includes kicks that have not run yet.
        player.runOnPlayerThread(() -> player.kick(screen(player, current)));
        count++;
      }
    }
    return count;
  }

  /** Whether this installation enforces maintenance (not on a backend). */
  boolean enforces() {
    return enforce;
  }

  private Component screen(PlatformPlayer player, State current) {
    return context.messages().render(player, "screen", resolvers(current, player));
  }

  TagResolver[] resolvers(State current, Sender viewer) {
    return new TagResolver[] {
        current.reason == null || current.reason.isEmpty()
            ? Placeholder.component("reason", text(viewer, "status.no-reason"))
            : Placeholder.unparsed("reason", current.reason),
        current.endsAt == null
            ? Placeholder.component("end", text(viewer, "status.never"))
            : Placeholder.unparsed("end", context.timeFormat().format(current.endsAt)),
        Placeholder.unparsed("since",
            current.changedAt == 0 ? "-" : context.timeFormat().format(current.changedAt)),
        Placeholder.unparsed("actor", current.changedBy == null ? "-" : current.changedBy),
        Placeholder.unparsed("count", String.valueOf(whitelist.size())),
    };
  }

  private Component text(Sender viewer, String key) {
    return viewer == null ? context.messages().render((Locale) null, key)
        : context.messages().render(viewer, key);
  }

  private void write(State next) {
    String table = sql.table("maintenance");
    // Delete and insert in one transaction keep exactly one row with id 1.
    sql.transaction(connection -> {
      Sql.update(connection, "DELETE FROM " + table + " WHERE id = 1");
      Sql.update(connection,
          "INSERT INTO " + table
              + " (id, enabled, reason, changed_by, changed_at, ends_at)"
              + " VALUES (1, ?, ?, ?, ?, ?)",
          next.enabled ? 1 : 0, next.reason, next.changedBy, next.changedAt, next.endsAt);
      return null;
    });
    // Set only after the transaction returns; if it throws, the cached state stays as it was.
    state = next;
  }
}
