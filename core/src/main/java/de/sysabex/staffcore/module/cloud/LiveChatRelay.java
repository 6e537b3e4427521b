package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Relays live chat messages from the cloud into the staff chat in game.
 *
 * <p>Text from the cloud is only passed on as unparsed placeholders, never parsed as a message
 * itself.
 */
final class LiveChatRelay {

  static final String PERMISSION = "staffcore.livechat";
  static final int MAX_LENGTH = 1000;

  /** How many recent conversations are offered for tab completion. */
  private static final int MAX_RECENT = 20;

  private final ModuleContext context;
  /** Conversation ids in order of arrival; the newest is the last entry. */
  private final Set<String> recent = Collections.synchronizedSet(new LinkedHashSet<String>());

  LiveChatRelay(ModuleContext context) {
    this.context = context;
  }

  /**
   * Throws IllegalArgumentException when the conversation or body is missing or blank, so the
   * caller must handle it. Values are trimmed and truncated first: the conversation to 8
   * characters, the body to MAX_LENGTH.
   */
  void show(Map<String, Object> payload) {
    String conversation = text(payload.get("conversation"), 8);
    String message = text(payload.get("body"), MAX_LENGTH);
    if (conversation.isEmpty() || message.isEmpty()) {
      throw new IllegalArgumentException("conversation and body required");
    }
    // Remove then add moves a repeated id to the newest end; a plain add would keep its old
    // position. The compound update is locked because synchronizedSet only makes single calls
    // atomic.
    synchronized (recent) {
      recent.remove(conversation);
      recent.add(conversation);
      // Drops the oldest id, the first in iteration order, so at most MAX_RECENT (20) ids are
      // kept.
      if (recent.size() > MAX_RECENT) {
        recent.remove(recent.iterator().next());
      }
    }
    // Only a real Boolean true selects the staff template; a missing value or the string "true"
    // gives the visitor template.
    boolean staff = Boolean.TRUE.equals(payload.get("staff"));
    context.notify(PERMISSION,
        staff ? "livechat.staff" : "livechat.visitor",
        Placeholder.unparsed("id", conversation),
        Placeholder.unparsed("visitor", text(payload.get("visitor"), 32)),
        Placeholder.unparsed("author", text(payload.get("author"), 32)),
        Placeholder.unparsed("message", message));
  }

  /** Enqueues an answer from in game in the outbox. */
  void reply(Sender sender, String conversation, String message) {
    Map<String, Object> event = new LinkedHashMap<String, Object>();
    event.put("conversation", conversation);
    event.put("author_uuid", sender.uniqueId());
    event.put("author_name", sender.name());
    event.put("body", message);
    context.outbox().enqueue("livechat.reply", event);
  }

  /** Conversations announced this session, newest first, for tab completion. */
  List<String> recent() {
    // Iterating a synchronizedSet requires holding its lock, so the copy is taken inside it.
    synchronized (recent) {
      List<String> ids = new ArrayList<String>(recent);
      Collections.reverse(ids);
      return ids;
    }
  }

  /**
   * Null gives "". Trimming happens before the cap, so a 40-character name with max 32 keeps its
   * first 32 characters.
   */
  private static String text(Object value, int max) {
    String text = value == null ? "" : value.toString().trim();
    return text.length() > max ? text.substring(0, max) : text;
  }
}
