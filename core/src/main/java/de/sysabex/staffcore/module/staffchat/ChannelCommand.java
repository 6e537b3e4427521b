/*
 * Binds one configured staff chat channel to a command. The name, aliases and permission it
 * reports come from the channel captured at registration, while execute looks the channel up by id
 * in the service's current config on every call. With arguments it joins them and passes the text
 * to the service's send. With none, a player is toggled into or out of the channel and any other
 * sender gets a usage line.
 */
package de.sysabex.staffcore.module.staffchat;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** One command per configured channel: a message sends, no message toggles the chat into the channel. */
final class ChannelCommand implements StaffCommand {

  private final ModuleContext context;
  private final StaffChatService service;
  /**
   * Snapshot taken at registration: after a reload, name, aliases and permission still report
   * these values, and only its id is used to find the live entry.
   */
  private final StaffChatConfig.Channel registered;

  ChannelCommand(ModuleContext context, StaffChatService service, StaffChatConfig.Channel channel) {
    this.context = context;
    this.service = service;
    this.registered = channel;
  }

  @Override
  public String name() {
    return registered.command;
  }

  @Override
  public List<String> aliases() {
    return registered.aliases;
  }

  @Override
  public String permission() {
    return registered.permission;
  }

  @Override
  public String description() {
    return "Staff chat channel " + registered.id;
  }

  @Override
  public void execute(CommandInvocation invocation) {
    Sender sender = invocation.sender();
    // config() is read fresh so a live config swap is picked up mid-session
    StaffChatConfig.Channel channel = service.config().channel(registered.id);
    // A reload can drop this channel while the command stays registered, so the command replies
    // channel-unavailable instead of sending.
    if (channel == null) {
      context.messages().send(sender, "channel-unavailable");
      return;
    }
    // This checks the permission from the current config, which can differ from the one
    // permission() reports.
    if (!sender.hasPermission(channel.permission)) {
      context.coreMessages().send(sender, "general.no-permission");
      return;
    }

    // Only a player's chat can be redirected, so the console gets a usage line built from the
    // label it typed, e.g. "/sc <message>".
    if (invocation.argCount() == 0) {
      if (!sender.isPlayer()) {
        context
            .coreMessages()
            .send(
                sender,
                "general.usage",
                Placeholder.unparsed("usage", "/" + invocation.label() + " <message>"));
        return;
      }
      service.toggle(sender, channel, invocation.label());
      return;
    }
    // Args [hello, team] become "hello team"; empty or over-long text is rejected inside send.
    String message = String.join(" ", Arrays.asList(invocation.args())).trim();
    service.send(sender, channel, message);
  }

  @Override
  public List<String> suggest(CommandInvocation invocation) {
    return Collections.emptyList();
  }
}
