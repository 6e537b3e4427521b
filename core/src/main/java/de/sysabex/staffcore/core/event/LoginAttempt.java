package de.sysabex.staffcore.core.event;

import java.util.UUID;

/**
 * A player trying to join, before the platform lets them in. {@code address} is the IP as text;
 * platforms that cannot tell pass null or "unknown".
 */
public record LoginAttempt(UUID uniqueId, String name, String address) {
}
