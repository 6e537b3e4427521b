/*
 * Turns the module's configuration node into a validated, read-only set of channels and chat
 * settings in a single call to from. Bad or repeated channel entries are dropped, and when none
 * are left a built-in channel takes their place, so the list is never empty. A reload builds a new
 * instance rather than changing this one, because every field is final. channel(id) is how callers
 * turn a stored id back into a live entry.
 */
package de.sysabex.staffcore.module.staffchat;

import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Immutable view over this module's configuration. */
final class StaffChatConfig {

  /**
   * Used for any channel whose format is blank and for the built-in channel; its four placeholders
   * are filled by the service when it renders a line.
   */
  static final String DEFAULT_FORMAT =
      "<dark_gray>[<white><channel></white>]</dark_gray> <gray><server></gray> "
          + "<white><sender></white><dark_gray>:</dark_gray> <aqua><message>";

  /**
   * Keeps config order; the first entry is the channel the prefix shortcut sends to.
   */
  final List<Channel> channels;

  /** Chat line starting with this enters the first channel for one message (empty = disabled). */
  final String prefixShortcut;

  /** Whether a channel toggle survives a quit and rejoin. */
  final boolean rememberToggle;

  /**
   * Clamped to 16..2000 in from; send rejects longer text, while receive cuts incoming text to
   * this length.
   */
  final int maxMessageLength;

  private StaffChatConfig(
      List<Channel> channels,
      String prefixShortcut,
      boolean rememberToggle,
      int maxMessageLength) {
    // Wraps without copying, which relies on from passing a list it keeps no other reference to.
    this.channels = Collections.unmodifiableList(channels);
    this.prefixShortcut = prefixShortcut;
    this.rememberToggle = rememberToggle;
    this.maxMessageLength = maxMessageLength;
  }

  static StaffChatConfig from(ConfigurationNode root) {
    List<Channel> channels = new ArrayList<>();
    Set<String> ids = new LinkedHashSet<>();
    for (ConfigurationNode entry : root.node("channels").childrenList()) {
      // Id and command are trimmed and lowercased, so " Staff " becomes "staff" before validation.
      String id = entry.node("id").getString("").trim().toLowerCase(Locale.ROOT);
      String command = entry.node("command").getString("").trim().toLowerCase(Locale.ROOT);
      // After lowercasing, the id must be 1 to 32 letters, digits, underscores or hyphens. ids.add
      // runs only for otherwise valid entries and fails on a repeat, so a second "staff" entry is
      // skipped and the first one wins.
      if (!id.matches("[a-z0-9_-]{1,32}") || command.isEmpty() || !ids.add(id)) {
        continue; // invalid or duplicate channel ids are skipped
      }
      List<String> aliases = new ArrayList<>();
      try {
        for (String alias :
            entry.node("aliases").getList(String.class, Collections.<String>emptyList())) {
          // Null and blank aliases are dropped; the rest are trimmed and lowercased like the
          // command.
          if (alias != null && !alias.trim().isEmpty()) {
            aliases.add(alias.trim().toLowerCase(Locale.ROOT));
          }
        }
      } catch (SerializationException ignored) {
        // no list here is no alias list
      }
      // The default permission is derived from the id: id "mods" gives "staffcore.staffchat.mods".
      String permission = entry.node("permission").getString("staffcore.staffchat." + id).trim();
      // The format is kept untrimmed; only the check for blank text trims it.
      String format = entry.node("format").getString("");
      channels.add(
          new Channel(
              id,
              command,
              aliases,
              permission,
              format.trim().isEmpty() ? DEFAULT_FORMAT : format));
    }
    if (channels.isEmpty()) {
      // a config without a usable channel still yields the default instead of a module with no entry point
      channels.add(
          new Channel(
              "staff",
              "staffchat",
              Arrays.asList("sc", "teamchat"),
              "staffcore.staffchat",
              DEFAULT_FORMAT));
    }
    return new StaffChatConfig(
        channels,
        root.node("prefix-shortcut").getString("#"),
        root.node("remember-toggle").getBoolean(false),
        Math.max(16, Math.min(2000, root.node("max-message-length").getInt(256))));
  }

  /**
   * Linear search that ignores case; it returns null for a null or unknown id, which callers treat
   * as a channel that is gone.
   */
  Channel channel(String id) {
    if (id == null) {
      return null;
    }
    for (Channel channel : channels) {
      if (channel.id.equalsIgnoreCase(id)) {
        return channel;
      }
    }
    return null;
  }

  static final class Channel {

    final String id;
    final String command;
    final List<String> aliases;
    final String permission;

    /** MiniMessage with {@code <channel><server><sender><message>} placeholders. */
    final String format;

    Channel(
        String id, String command, List<String> aliases, String permission, String format) {
      this.id = id;
      this.command = command;
      // Copies the alias list, so later changes to the caller's list don't reach this channel.
      this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases));
      this.permission = permission;
      this.format = format;
    }
  }
}
