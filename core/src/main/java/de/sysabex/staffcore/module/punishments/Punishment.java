/*
 * Holds one recorded punishment as an immutable value and derives its state from the stored
 * timestamps. isActive combines three checks: the type must be lasting, revokedAt must be null,
 * and expiresAt must be null or later than the given time. remaining returns -1 for permanent
 * entries and otherwise the time left, clamped at 0.
 */
package de.sysabex.staffcore.module.punishments;

import java.util.UUID;

/**
 * A recorded punishment. Expiry and revocation fields are nullable: no expiry means permanent, no revocation time
 * means not revoked.
 */
public final class Punishment {

    private final String id;
    private final String publicId;
    private final PunishmentType type;
    private final UUID targetUuid;
    private final String targetName;
    private final String targetIp;
    private final String reason;
    private final String reasonId;
    private final UUID actorUuid;
    private final String actorName;
    private final String origin;
    private final String server;
    private final long createdAt;
    /**
     * Compared against a caller-supplied now, which the commands take from
     * System.currentTimeMillis, so it holds an epoch time in millis.
     */
    private final Long expiresAt;
    private final Long revokedAt;
    private final String revokedByName;
    private final String revokeReason;

    public Punishment(String id, String publicId, PunishmentType type, UUID targetUuid, String targetName,
                      String targetIp, String reason, String reasonId, UUID actorUuid, String actorName, String origin,
                      String server, long createdAt, Long expiresAt, Long revokedAt, String revokedByName,
                      String revokeReason) {
        this.id = id;
        this.publicId = publicId;
        this.type = type;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.targetIp = targetIp;
        this.reason = reason;
        this.reasonId = reasonId;
        this.actorUuid = actorUuid;
        this.actorName = actorName;
        this.origin = origin;
        this.server = server;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.revokedAt = revokedAt;
        this.revokedByName = revokedByName;
        this.revokeReason = revokeReason;
    }

    public String id() {
        return id;
    }

    public String publicId() {
        return publicId;
    }

    public PunishmentType type() {
        return type;
    }

    public UUID targetUuid() {
        return targetUuid;
    }

    public String targetName() {
        return targetName;
    }

    public String targetIp() {
        return targetIp;
    }

    public String reason() {
        return reason;
    }

    public String reasonId() {
        return reasonId;
    }

    public UUID actorUuid() {
        return actorUuid;
    }

    public String actorName() {
        return actorName;
    }

    public String origin() {
        return origin;
    }

    public String server() {
        return server;
    }

    public long createdAt() {
        return createdAt;
    }

    public Long expiresAt() {
        return expiresAt;
    }

    public Long revokedAt() {
        return revokedAt;
    }

    public String revokedByName() {
        return revokedByName;
    }

    public String revokeReason() {
        return revokeReason;
    }

    public boolean isPermanent() {
        return expiresAt == null;
    }

    public boolean isRevoked() {
        return revokedAt != null;
    }

    /**
     * Expiry is inclusive: when now equals expiresAt the punishment already counts as expired, and
     * a permanent one never expires.
     */
    public boolean isExpired(long now) {
        return expiresAt != null && expiresAt <= now;
    }

    /** Lasting type that is neither revoked nor expired. */
    public boolean isActive(long now) {
        // A non-lasting type is never active whatever its timestamps, and a revoked entry stays
        // inactive even before its expiry.
        return type.isLasting() && !isRevoked() && !isExpired(now);
    }

    /** Remaining time in millis — -1 for permanent, 0 for expired. */
    public long remaining(long now) {
        // For example, expiresAt 10000 and now 9000 give 1000, while now 12000 gives 0. Revocation
        // is not considered, so a revoked timed entry still reports time left.
        return expiresAt == null ? -1 : Math.max(0, expiresAt - now);
    }
}
