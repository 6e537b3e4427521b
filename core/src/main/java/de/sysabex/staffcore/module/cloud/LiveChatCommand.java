/*
 * Handles the in-game livechat command by parsing "reply <id> <message>", checking it, and handing
 * the reply to the relay, which queues it in the outbox. The sender then gets a confirmation.
 * Wrong arguments bring back the usage message, and a connection with no credentials brings back
 * the weblink.unavailable message. Tab completion offers "reply" first, then the ids of
 * conversations the relay announced recently.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * {@code /livechat reply <id> <message>} – answers a visitor conversation from in game. The
 * command confirms that the reply was enqueued.
 */
final class LiveChatCommand implements StaffCommand {

  private final ModuleContext context;
  private final CloudConnection connection;
  private final LiveChatRelay relay;

  LiveChatCommand(ModuleContext context, CloudConnection connection, LiveChatRelay relay) {
    this.context = context;
    this.connection = connection;
    this.relay = relay;
  }

  @Override
  public String name() {
    return "livechat";
  }

  @Override
  public List<String> aliases() {
    return Collections.singletonList("lc");
  }

  @Override
  public String permission() {
    return LiveChatRelay.PERMISSION;
  }

  @Override
  public void execute(CommandInvocation invocation) {
    Sender sender = invocation.sender();
    // Three arguments are the minimum: "reply", the id and at least one word of the message.
    if (invocation.argCount() < 3 || !invocation.arg(0).equalsIgnoreCase("reply")) {
      context.coreMessages().send(sender, "general.usage",
          Placeholder.unparsed("usage", "/livechat reply <id> <message>"));
      return;
    }
    if (connection.credentials() == null) {
      context.messages().send(sender, "weblink.unavailable");
      return;
    }
    // For example "#ab12" becomes "AB12", which then passes the check for 4 to 8 uppercase letters
    // or digits.
    String id = invocation.arg(1).replace("#", "").toUpperCase(Locale.ROOT);
    // Joins the arguments from index 2 with single spaces, so "reply AB12 hi there" gives "hi
    // there".
    String message = String.join(" ",
        Arrays.copyOfRange(invocation.args(), 2, invocation.argCount())).trim();
    if (!id.matches("[A-Z0-9]{4,8}") || message.isEmpty() || message.length() > LiveChatRelay.MAX_LENGTH) {
      context.coreMessages().send(sender, "general.usage",
          Placeholder.unparsed("usage", "/livechat reply <id> <message>"));
      return;
    }
    // This only queues the reply, so the confirmation below does not mean the cloud has received
    // it.
    relay.reply(sender, id, message);
    context.messages().send(sender, "livechat.sent",
        Placeholder.unparsed("id", id), Placeholder.unparsed("message", message));
  }

  @Override
  public List<String> suggest(CommandInvocation invocation) {
    if (invocation.argCount() <= 1) {
      // With no arguments typed yet, the filter prefix is empty and "reply" is offered.
      return CommandRegistry.filter(Collections.singletonList("reply"),
          invocation.argCount() == 0 ? "" : invocation.arg(0));
    }
    // Tab-completes the conversations that were just announced in this session, so the id does
    // not have to be read off the staff message by hand.
    if (invocation.argCount() == 2 && invocation.arg(0).equalsIgnoreCase("reply")) {
      // Ids come newest first, at most 20 of them.
      return CommandRegistry.filter(relay.recent(), invocation.arg(1));
    }
    return Collections.emptyList();
  }
}
