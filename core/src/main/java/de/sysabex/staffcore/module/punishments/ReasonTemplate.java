package de.sysabex.staffcore.module.punishments;

import java.util.EnumSet;
import java.util.Set;

/**
 * A predefined reason from {@code punishments.yml}:
 *
 * <pre>
 * reasons:
 *   spam:
 *     text: "Spamming in chat"
 *     types: [ban, mute, warn]   # optional, empty means all types
 *     duration: 1d        # optional preset
 *     permission: staffcore.reason.spam   # optional, see reason-permissions
 * </pre>
 */
public final class ReasonTemplate {

    private final String id;
    private final String text;
    private final Set<PunishmentType> types;
    private final Long durationMillis;
    /**
     * True only for a preset of -1. A null duration with this false means there is no preset at
     * all.
     */
    private final boolean permanent;
    /**
     * Null when no permission is required.
     */
    private final String permission;

    ReasonTemplate(String id, String text, Set<PunishmentType> types, Long durationMillis, boolean permanent, String permission) {
        this.id = id;
        this.text = text;
        // An empty set means the template applies to every type. The empty check is also required
        // because EnumSet.copyOf throws on an empty collection that is not an EnumSet.
        this.types = types.isEmpty() ? EnumSet.allOf(PunishmentType.class) : EnumSet.copyOf(types);
        this.durationMillis = durationMillis;
        this.permanent = permanent;
        this.permission = permission;
    }

    public String id() {
        return id;
    }

    public String text() {
        return text;
    }

    public boolean appliesTo(PunishmentType type) {
        return types.contains(type);
    }

    public Long durationMillis() {
        return durationMillis;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public String permission() {
        return permission;
    }
}
