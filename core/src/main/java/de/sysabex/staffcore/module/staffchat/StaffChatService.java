package de.sysabex.staffcore.module.staffchat;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.Ulid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Distributes staff chat. Local delivery is immediate; the rest of the network gets a
 * {@value #EVENT} event through the outbox. De-duplication: the sender delivers locally itself, so
 * every receiver drops events already in its seen-set.
 */
public final class StaffChatService {

  public enum Result {
    /** Delivered to the local recipients. */
    SHOWN,
    /** This message id was seen before — a redelivered event. */
    DUPLICATE,
    /** The event names a channel this module does not have. */
    UNKNOWN_CHANNEL
  }

  public static final String EVENT = "staffchat.message";

  /** Sender name shown for console senders. */
  static final String CONSOLE_NAME = "Console";

  /** Size of the de-duplication window. */
  private static final int REMEMBERED_IDS = 2000;

  /** Upper bound for the delivered_to list of an outgoing event. */
  private static final int MAX_DELIVERED_TO = 200;

  private final ModuleContext context;
  /**
   * Volatile so a config swapped by a reload is seen by other threads without locking.
   */
  private volatile StaffChatConfig config;

  /** uuid to channel id for every player currently toggled into a channel. */
  private final Map<UUID, String> toggled = new ConcurrentHashMap<>();

  /**
   * Insertion-ordered map that evicts the oldest id once it holds more than 2000. LinkedHashMap is
   * not thread-safe, so every access goes through remember(), which locks on the set.
   */
  private final Set<String> seen =
      Collections.newSetFromMap(
          new LinkedHashMap<String, Boolean>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
              return size() > REMEMBERED_IDS;
            }
          });

  StaffChatService(ModuleContext context, StaffChatConfig config) {
    this.context = context;
    this.config = config;
  }

  StaffChatConfig config() {
    return config;
  }

  void config(StaffChatConfig config) {
    this.config = config;
    // a toggle pointing at a dropped channel is cleared, not silently kept forever
    toggled.values().removeIf(id -> config.channel(id) == null);
  }

  public boolean isToggled(UUID player) {
    return toggled.containsKey(player);
  }

  void toggle(Sender player, StaffChatConfig.Channel channel, String label) {
    // Toggling is refused on a proxy, but sending with a message still works there.
    if (context.platform().type().isProxy()) {
      context.messages().send(player, "toggle-unsupported", Placeholder.unparsed("command", label));
      return;
    }
    // Choosing the same channel again switches off. Choosing a different channel replaces the old
    // toggle, since a player holds at most one.
    if (channel.id.equals(toggled.get(player.uniqueId()))) {
      toggled.remove(player.uniqueId());
      context.messages().send(player, "toggle-off");
    } else {
      toggled.put(player.uniqueId(), channel.id);
      context
          .messages()
          .send(
              player,
              "toggle-on",
              Placeholder.unparsed("channel", channel.id),
              Placeholder.unparsed("command", label));
    }
  }

  /**
   * Chat hook. Returns {@code true} to let the message reach normal chat (the common
   * case), {@code false} when it belonged to the staff stream.
   */
  boolean onChat(PlatformPlayer player, String message) {
    // Read once so the whole decision uses one config even if a reload swaps it meanwhile.
    StaffChatConfig current = this.config;

    String toggledId = toggled.get(player.uniqueId());
    if (toggledId != null) {
      StaffChatConfig.Channel channel = current.channel(toggledId);
      // Permission is rechecked on every message, so a revoked permission ends the toggle.
      if (channel != null && player.hasPermission(channel.permission)) {
        send(player, channel, message);
        return false;
      }
      // permission or channel gone: fall through to public chat and drop the stale toggle
      toggled.remove(player.uniqueId());
    }

    String shortcut = current.prefixShortcut;
    // With "#", "#hello" goes to the first channel as "hello". A bare "#", or a player without
    // permission, falls through to public chat unchanged.
    if (shortcut != null && !shortcut.isEmpty() && message.startsWith(shortcut)) {
      String text = message.substring(shortcut.length()).trim();
      StaffChatConfig.Channel channel = current.channels.get(0);
      if (!text.isEmpty() && player.hasPermission(channel.permission)) {
        send(player, channel, text);
        return false;
      }
    }
    return true;
  }

  void onQuit(PlatformPlayer player) {
    if (!config.rememberToggle) {
      toggled.remove(player.uniqueId());
    }
  }

  /**
   * Sends a message into a channel: reject empty and too-long text, deliver locally, and queue the
   * event for the rest of the network.
   */
  void send(Sender sender, StaffChatConfig.Channel channel, String message) {
    String text = message.trim();
    if (text.isEmpty()) {
      return;
    }
    // The limit applies after trimming.
    int max = config.maxMessageLength;
    if (text.length() > max) {
      context.messages().send(sender, "too-long", Placeholder.unparsed("max", String.valueOf(max)));
      return;
    }

    String id = Ulid.next();
    remember(id); // we deliver locally now; an echo of this event must not show it again

    String senderName = sender.isPlayer() ? sender.name() : CONSOLE_NAME;
    String server = serverOf(sender);
    // Local delivery runs before the event is queued. Its recipient list travels along so
    // receivers skip those players.
    List<String> deliveredTo = deliver(channel, senderName, server, text, Collections.emptySet());

    Map<String, Object> event = new LinkedHashMap<>();
    event.put("id", id);
    event.put("channel", channel.id);
    // Console senders have no uuid, so null is sent.
    event.put("sender_uuid", sender.uniqueId() == null ? null : sender.uniqueId().toString());
    event.put("sender_name", senderName);
    event.put("server", server);
    event.put("message", text);
    event.put("created_at", System.currentTimeMillis());
    // the list of who saw it keeps the event size bounded
    event.put(
        "delivered_to",
        deliveredTo.size() > MAX_DELIVERED_TO
            ? deliveredTo.subList(0, MAX_DELIVERED_TO)
            : deliveredTo);

    context.async(null, () -> context.outbox().enqueue(EVENT, event));
  }

  /**
   * Handles a staff chat event arriving from another node. Events carrying channels this server
   * does not have are rejected rather than delivered blindly.
   */
  public Result receive(Map<String, ?> payload) {
    String id = text(payload.get("id"), 64);
    String channelId = text(payload.get("channel"), 32);
    // An over-long message is cut to this node's limit, not rejected. With a limit of 256, a
    // 300-character message shows its first 256.
    String message = text(payload.get("message"), config.maxMessageLength);
    if (id.isEmpty() || channelId.isEmpty() || message.isEmpty()) {
      throw new IllegalArgumentException("id, channel and message required");
    }
    // The channel is checked before remember(), so an event for an unknown channel takes no slot
    // in the window.
    StaffChatConfig.Channel channel = config.channel(channelId);
    if (channel == null) {
      return Result.UNKNOWN_CHANNEL;
    }
    if (!remember(id)) {
      return Result.DUPLICATE;
    }

    String sender = text(payload.get("sender_name"), 32);
    String server = text(payload.get("server"), 64);
    if (server.isEmpty()) {
      // events without a server name; web-sourced ones are labelled as such
      server = "WEB".equalsIgnoreCase(text(payload.get("source"), 16)) ? "Web" : "?";
    }

    Set<String> skip = new HashSet<>();
    Object delivered = payload.get("delivered_to");
    // Entries are compared as strings against UUID.toString(). A delivered_to value that is not a
    // collection is ignored.
    if (delivered instanceof Collection) {
      for (Object uuid : (Collection<?>) delivered) {
        skip.add(String.valueOf(uuid));
      }
    }
    deliver(channel, sender.isEmpty() ? "?" : sender, server, message, skip);
    return Result.SHOWN;
  }

  /** First sight of an id: {@code true}; a redelivery within the window: {@code false}. */
  private boolean remember(String id) {
    synchronized (seen) {
      return seen.add(id);
    }
  }

  /**
   * Renders the message once, logs it to the console and sends it to every online player that holds
   * the channel permission and is not in {@code skip}. Returns the uuids that were actually reached.
   */
  private List<String> deliver(
      StaffChatConfig.Channel channel,
      String sender,
      String server,
      String message,
      Set<String> skip) {
    // Unparsed placeholders insert the values as literal text, so MiniMessage tags in a name or
    // message are not rendered.
    TagResolver resolver =
        TagResolver.resolver(
            Placeholder.unparsed("channel", channel.id),
            Placeholder.unparsed("server", server),
            Placeholder.unparsed("sender", sender),
            Placeholder.unparsed("message", message));
    Component line = MiniMessage.miniMessage().deserialize(channel.format, resolver);

    // the console gets a copy of every staff chat line
    context.platform().console().sendMessage(line);

    List<String> delivered = new ArrayList<>();
    for (PlatformPlayer player : context.platform().onlinePlayers()) {
      String uuid = player.uniqueId().toString();
      // Skip holds uuid strings taken from the origin's delivered_to list.
      if (!player.hasPermission(channel.permission) || skip.contains(uuid)) {
        continue;
      }
      player.sendMessage(line);
      delivered.add(uuid);
    }
    return delivered;
  }

  /**
   * Where the sender sits: a player reports the server it is on, a console the configured server
   * name.
   */
  private String serverOf(Sender sender) {
    if (sender instanceof PlatformPlayer) {
      String server = ((PlatformPlayer) sender).currentServer();
      if (server != null && !server.isEmpty()) {
        return server;
      }
    }
    // Used for the console and for a player with no current server name.
    return context.coreConfig().serverName();
  }

  /** Text from a crafted payload: trimmed, capped, never null. */
  private static String text(Object value, int max) {
    String text = value == null ? "" : value.toString().trim();
    // Cuts at max characters. For example, a 40-character sender name with max 32 keeps the first
    // 32.
    return text.length() > max ? text.substring(0, max) : text;
  }
}
