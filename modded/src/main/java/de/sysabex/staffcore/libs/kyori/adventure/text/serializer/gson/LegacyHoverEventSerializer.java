package de.sysabex.staffcore.libs.kyori.adventure.text.serializer.gson;

import org.jetbrains.annotations.ApiStatus;

/**
 * An interface that represents how the legacy format is serialized in JSON.
 *
 * @deprecated for removal: Replaced with {@link de.sysabex.staffcore.libs.kyori.adventure.text.serializer.json.LegacyHoverEventSerializer}.
 * This type will be removed in 5.0.0.
 */
@Deprecated
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
public interface LegacyHoverEventSerializer extends de.sysabex.staffcore.libs.kyori.adventure.text.serializer.json.LegacyHoverEventSerializer {
}
