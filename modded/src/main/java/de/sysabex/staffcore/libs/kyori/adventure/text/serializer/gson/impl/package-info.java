/**
 * Marks the gson serializer implementation package as internal API.
 */
@ApiStatus.Internal
package de.sysabex.staffcore.libs.kyori.adventure.text.serializer.gson.impl;

import org.jetbrains.annotations.ApiStatus;
