/*
 * Converts a relocated Adventure component into the server's native Component by serializing it to
 * a JSON tree and parsing that tree with the native codec.
 */
package de.sysabex.staffcore.modded;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;

final class Texts {

  private final MinecraftServer server;

  Texts(MinecraftServer server) {
    this.server = server;
  }

  Component toNative(de.sysabex.staffcore.libs.kyori.adventure.text.Component component) {
    if (component == null) {
      // A null component becomes an empty text instead of null.
      return Component.empty();
    }
    JsonElement json = GsonComponentSerializer.gson().serializeToTree(component);
    // Parsing uses the server's registry context. If parsing fails, the result falls back to a
    // literal holding the component's plain text, so all styling is lost.
    return ComponentSerialization.CODEC
        .parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), json)
        .result()
        .orElseGet(() -> Component.literal(PlainTextComponentSerializer.plainText().serialize(component)));
  }
}
