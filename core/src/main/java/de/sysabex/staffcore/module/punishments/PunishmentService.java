/*
 * Runs the punishment module. punish checks in order for an existing active lasting punishment,
 * then for protection, then whether the target is online. It then stores the record, captures or
 * requests replay evidence, queues a "punishment.created" outbox event, applies the in-game
 * effect, notifies staff and may broadcast. Warnings can escalate by calling punish again. Login,
 * chat and quit hooks share a MuteCache with punish and revoke. The volatile config can be swapped
 * at runtime, and the cache TTL follows it.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.module.LazyService;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.staff.EvidenceRecorder;
import de.sysabex.staffcore.module.protection.ProtectionService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Core engine of the punishment module. */
public final class PunishmentService {

    /** Permission that marks a player as punishment notification recipient. */
    public static final String NOTIFY_PERMISSION = "staffcore.notify.punishments";

    /** Result status of an apply operation. */
    public enum Status { CREATED, ALREADY_ACTIVE, PROTECTED, NOT_ONLINE }

    /** Result of an apply operation. */
    public static final class Result {
        /**
         * The punishment is null for PROTECTED and NOT_ONLINE results.
         */
        private final Status status;
        private final Punishment punishment;

        Result(Status status, Punishment punishment) {
            this.status = status;
            this.punishment = punishment;
        }

        public Status status() {
            return status;
        }

        /** The punishment — the new one, or the existing active one. May be null. */
        public Punishment punishment() {
            return punishment;
        }
    }

    private final ModuleContext context;
    private final PunishmentRepository repository;
    private final PunishmentFormatter formatter;
    private final MuteCache mutes;
    /**
     * Resolved lazily. Protection is consulted only when isAvailable reports a service, and
     * evidence is optional.
     */
    private final LazyService<ProtectionService> protection;
    private final LazyService<EvidenceRecorder> evidence;
    /**
     * Volatile so that a config set by config(PunishmentsConfig) is visible to threads that read
     * it afterwards.
     */
    private volatile PunishmentsConfig config;

    PunishmentService(ModuleContext context, PunishmentRepository repository,
                      PunishmentFormatter formatter, PunishmentsConfig config) {
        this.context = context;
        this.repository = repository;
        this.formatter = formatter;
        this.config = config;
        this.protection = context.lazyService(ProtectionService.class);
        // The cache starts with the initial TTL, and config(PunishmentsConfig) later adjusts that
        // TTL on the same instance.
        this.mutes = new MuteCache(repository, config.muteCacheSeconds);
        this.evidence = context.lazyService(EvidenceRecorder.class);
    }

    /**
     * Updates the TTL on the existing mute cache instead of building a new one.
     */
    void config(PunishmentsConfig config) {
        this.config = config;
        mutes.ttlSeconds(config.muteCacheSeconds);
    }

    PunishmentsConfig config() {
        return config;
    }

    PunishmentRepository repository() {
        return repository;
    }

    PunishmentFormatter formatter() {
        return formatter;
    }

    /**
     * Applies a punishment.
     *
     * @param durationMillis duration for ban/ipban/mute; null means permanent;
     *                       ignored for kick and warn (kick is an event, warn
     *                       uses the configured warning lifetime)
     */
    public Result punish(PunishmentType type, UUID targetUuid, String targetName, String targetIp,
                         String reason, String reasonId, Long durationMillis, Actor actor, boolean silent) {
        // One timestamp serves the duplicate check, the expiry, the stored creation time and the
        // escalation count.
        long now = System.currentTimeMillis();

        // Lasting punishments are only applied once
        if (type.isLasting()) {
            // IP bans are checked by address and other lasting types by UUID. A duplicate returns
            // the existing record and nothing new is written.
            Punishment existing = type == PunishmentType.IPBAN
                    ? repository.findActiveIpBan(targetIp, now)
                    : repository.findActive(type, targetUuid, now);
            if (existing != null) return new Result(Status.ALREADY_ACTIVE, existing);
        }

        // Protected targets are immune, unless the actor bypasses protection
        if (targetUuid != null && !actor.bypassProtection() && protection.isAvailable()
                && protection.get().isProtected(targetUuid)) {
            // Protection is checked only when a UUID is known and the protection service is
            // available, so IP-only targets are never treated as protected.
            return new Result(Status.PROTECTED, null);
        }

        // A kick needs an online target
        PlatformPlayer online = targetUuid == null ? null : context.platform().player(targetUuid);
        // The online lookup is done once and reused for the effects. A kick against an offline
        // target stores nothing.
        if (type == PunishmentType.KICK && online == null) {
            return new Result(Status.NOT_ONLINE, null);
        }

        // Kicks expire at once, when they are created. Warnings take the configured lifetime and
        // ignore durationMillis. Other types add the duration: a mute of 600,000 ms at
        // now=1,000,000 expires at 1,600,000. A null expiry means permanent.
        Long expiresAt;
        if (type == PunishmentType.KICK) {
            expiresAt = now; // kicks are instantly over
        } else if (type == PunishmentType.WARN) {
            expiresAt = config.warnExpiryMillis == null ? null : now + config.warnExpiryMillis;
        } else {
            expiresAt = durationMillis == null ? null : now + durationMillis;
        }
        Punishment punishment = repository.insert(type, targetUuid, targetName, targetIp, reason, reasonId,
                actor.uniqueId(), actor.name(), actor.origin(), context.coreConfig().serverName(),
                now, expiresAt);

        // capture replay evidence first so the resulting event can reference it
        String replayId = captureEvidence(punishment, actor);
        // The event payload gets "replay_id" only when a local recorder returned one. Requested
        // evidence adds nothing.
        Map<String, Object> created = payload(punishment);
        if (replayId != null) created.put("replay_id", replayId);
        context.outbox().enqueue("punishment.created", created);

        // Effects run after the row is stored and the event is queued, so a kick handler receives
        // a persisted punishment.
        applyEffects(punishment, online);

        // The key comes from the type, for example "notify.ban". A broadcast also needs the config
        // flag and a call that is not silent.
        notifyStaff("notify." + type.key(), punishment);
        if (config.broadcast && !silent) broadcast("broadcast." + type.key(), punishment);

        // Runs after the warning is inserted, so the active-warn count already includes it.
        if (type == PunishmentType.WARN && targetUuid != null) {
            escalate(targetUuid, targetName, targetIp, now);
        }
        return new Result(Status.CREATED, punishment);
    }

    private String captureEvidence(Punishment punishment, Actor actor) {
        // Evidence is skipped for targets without a UUID and for types that are not in the
        // configured replayOn set.
        if (punishment.targetUuid() == null || !config.replayOn.contains(punishment.type())) return null;
        EvidenceRecorder recorder = evidence.optional().orElse(null);
        try {
            // Without a local recorder the evidence is requested elsewhere, and no replay id can
            // be returned.
            if (recorder == null) {
                // no local recorder: request the evidence instead, no replay id is known yet
                context.evidenceRequests().request(punishment.targetUuid(), "punishment",
                        punishment.publicId(), actor.name());
                return null;
            }
            return recorder.capture(punishment.targetUuid(), "punishment",
                    punishment.publicId(), actor.name());
        } catch (RuntimeException | LinkageError ex) {
            // Failures in recording or requesting are logged and swallowed, so the punishment is
            // still created and announced.
            context.logger().warn("Replay recorder failed for punishment #"
                    + punishment.publicId() + ": " + ex);
            return null;
        }
    }

    /** Revokes a punishment. Returns the revoked punishment or null if it was already revoked. */
    public Punishment revoke(Punishment punishment, Actor actor, String reason) {
        long now = System.currentTimeMillis();
        // False means another revoke came first. In that case nothing is announced and null is
        // returned.
        if (!repository.revoke(punishment.id(), actor.uniqueId(), actor.name(), reason, now)) {
            return null;
        }
        // Copies the record, adding the revoke time, the revoker's name and the reason, so
        // listeners and messages see the revoked state.
        Punishment revoked = new Punishment(punishment.id(), punishment.publicId(), punishment.type(),
                punishment.targetUuid(), punishment.targetName(), punishment.targetIp(),
                punishment.reason(), punishment.reasonId(), punishment.actorUuid(), punishment.actorName(),
                punishment.origin(), punishment.server(), punishment.createdAt(), punishment.expiresAt(),
                now, actor.name(), reason);
        // Revoking a mute drops the target's cached entry, so later chat checks do not use the old
        // mute. The player is told only if online.
        if (punishment.type() == PunishmentType.MUTE && punishment.targetUuid() != null) {
            mutes.invalidate(punishment.targetUuid());
            PlatformPlayer online = context.platform().player(punishment.targetUuid());
            if (online != null) {
                context.messages().send(online, "target.unmuted", resolvers(revoked, online));
            }
        }
        context.outbox().enqueue("punishment.revoked", payload(revoked));
        notifyStaff("notify.revoke", revoked);
        return revoked;
    }

    public Optional<Punishment> activeBan(UUID uniqueId) {
        // Checks only UUID bans and not IP bans.
        return Optional.ofNullable(repository.findActive(PunishmentType.BAN, uniqueId,
                System.currentTimeMillis()));
    }

    public Optional<Punishment> activeMute(UUID uniqueId) {
        // Answered through the mute cache rather than by a direct query.
        return Optional.ofNullable(mutes.activeMute(uniqueId, System.currentTimeMillis()));
    }

    public Optional<Punishment> findByPublicId(String publicId) {
        return Optional.ofNullable(repository.findByPublicId(publicId));
    }

    public List<Punishment> history(UUID uniqueId, PunishmentType type, int offset, int limit) {
        return repository.history(uniqueId, type, offset, limit);
    }

    // --- platform hooks ---

    LoginResult onLogin(LoginAttempt attempt) {
        // A UUID ban is checked first and the IP ban second. A denied login gets the ban screen
        // rendered with a null locale.
        long now = System.currentTimeMillis();
        Punishment ban = repository.findActive(PunishmentType.BAN, attempt.uniqueId(), now);
        if (ban == null) ban = repository.findActiveIpBan(attempt.address(), now);
        if (ban != null) {
            return LoginResult.deny(context.messages().render((Locale) null, "screen.ban",
                    formatter.resolvers(ban, null)));
        }
        // cache the active mute for later chat checks
        mutes.put(attempt.uniqueId(), repository.findActive(PunishmentType.MUTE, attempt.uniqueId(), now));
        // Only allowed logins reach the mute lookup. Its result is cached, even when it is null.
        return LoginResult.allow();
    }

    boolean onChat(PlatformPlayer player) {
        // Returning true lets the message through. A muted player gets the muted-chat notice
        // instead.
        Punishment mute = mutes.activeMute(player.uniqueId(), System.currentTimeMillis());
        if (mute == null) return true;
        context.messages().send(player, "target.muted-chat", resolvers(mute, player));
        return false;
    }

    void onQuit(PlatformPlayer player) {
        // Evicts the player's cached mute so the cache does not keep entries for players who left.
        mutes.invalidate(player.uniqueId());
    }

    void clearCache() {
        mutes.clear();
    }

    /** Kicks a player, preferring a registered {@link PunishmentKickHandler}. */
    private void kick(PlatformPlayer player, Component screen, Punishment punishment) {
        // A registered handler can take over the kick. If it returns false or throws, including a
        // LinkageError, the player is kicked directly.
        Optional<PunishmentKickHandler> handler =
                context.staffCore().service(PunishmentKickHandler.class);
        if (handler.isPresent()) {
            try {
                if (handler.get().kick(player, screen, punishment)) return;
            } catch (RuntimeException | LinkageError ex) {
                context.logger().error("Kick handler failed, kicking directly", ex);
            }
        }
        player.kick(screen);
    }

    // --- effect and notification plumbing ---

    private void applyEffects(Punishment punishment, PlatformPlayer online) {
        // Each type gets its own in-game effect. Offline targets receive no message, and only a
        // mute is still recorded, in the cache.
        switch (punishment.type()) {
            case BAN -> {
                if (online != null) kick(online,
                        context.messages().render(online, "screen.ban", resolvers(punishment, online)),
                        punishment);
            }
            case IPBAN -> {
                // Every online player whose address equals the banned IP is kicked, which covers
                // several accounts on the same address.
                for (PlatformPlayer player : context.platform().onlinePlayers()) {
                    if (punishment.targetIp().equals(player.address())) {
                        kick(player, context.messages().render(player, "screen.ban",
                                        resolvers(punishment, player)),
                                punishment);
                    }
                }
            }
            case KICK -> {
                if (online != null) kick(online,
                        context.messages().render(online, "screen.kick", resolvers(punishment, online)),
                        punishment);
            }
            case MUTE -> {
                // Cached even when the target is offline, so a later chat check finds it.
                mutes.put(punishment.targetUuid(), punishment);
                if (online != null) context.messages().send(online, "target.muted",
                        resolvers(punishment, online));
            }
            case WARN -> {
                if (online != null) context.messages().send(online, "target.warned",
                        resolvers(punishment, online));
            }
        }
    }

    /**
     * The number of active warnings is the key for the escalation step: a third warning looks up
     * get(3), and a missing step does nothing. An empty step reason falls back to the default
     * reason. The follow-up runs as SYSTEM, is not silent, and goes through punish again,
     * including its duplicate and protection checks.
     */
    private void escalate(UUID targetUuid, String targetName, String targetIp, long now) {
        long warns = repository.countActiveWarns(targetUuid, now);
        PunishmentsConfig.EscalationStep step = config.escalation.get((int) warns);
        if (step == null) return;
        String reason = step.reason.isEmpty() ? config.defaultReason : step.reason;
        context.logger().info("Warn escalation for " + targetName + " (" + warns
                + " warnings): " + step.type.key());
        punish(step.type, targetUuid, targetName, targetIp, reason, null, step.durationMillis,
                Actor.SYSTEM, false);
    }

    private void notifyStaff(String key, Punishment punishment) {
        // The console is always notified. Players are notified only when they have
        // NOTIFY_PERMISSION.
        Sender console = context.platform().console();
        context.messages().send(console, key, resolvers(punishment, console));
        for (PlatformPlayer player : context.platform().onlinePlayers()) {
            if (player.hasPermission(NOTIFY_PERMISSION)) {
                context.messages().send(player, key, resolvers(punishment, player));
            }
        }
    }

    private void broadcast(String key, Punishment punishment) {
        // Players with the notify permission are left out because notifyStaff already reached
        // them. The console gets no broadcast.
        for (PlatformPlayer player : context.platform().onlinePlayers()) {
            if (!player.hasPermission(NOTIFY_PERMISSION)) {
                context.messages().send(player, key, resolvers(punishment, player));
            }
        }
    }

    /**
     * Uses a LinkedHashMap so keys keep their insertion order. Null fields stay as null values,
     * and the type is stored as its enum name.
     */
    static Map<String, Object> payload(Punishment p) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", p.id());
        data.put("public_id", p.publicId());
        data.put("type", p.type().name());
        data.put("target_uuid", p.targetUuid());
        data.put("target_name", p.targetName());
        data.put("target_ip", p.targetIp());
        data.put("reason", p.reason());
        data.put("reason_id", p.reasonId());
        data.put("actor_uuid", p.actorUuid());
        data.put("actor_name", p.actorName());
        data.put("origin", p.origin());
        data.put("server", p.server());
        data.put("created_at", p.createdAt());
        data.put("expires_at", p.expiresAt());
        data.put("revoked_at", p.revokedAt());
        data.put("revoked_by_name", p.revokedByName());
        data.put("revoke_reason", p.revokeReason());
        return data;
    }

    /**
     * The locale is taken separately for each receiver, so every recipient gets times and states
     * in their own language.
     */
    TagResolver[] resolvers(Punishment punishment, Sender receiver) {
        return formatter.resolvers(punishment, context.messages().locale(receiver));
    }
}
