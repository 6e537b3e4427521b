package de.sysabex.staffcore.module.staffchat;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;

public final class StaffChatModule implements StaffModule {

  public static final String ID = "staffchat";

  private StaffChatService service;

  @Override
  public ModuleInfo info() {
    return ModuleInfo.builder(ID)
        .name("Staff Chat")
        .version("1.0.0")
        .description(
            "Chat channels for the team, network-wide on proxies and through StaffCore Cloud")
        .build();
  }

  @Override
  public void onEnable(ModuleContext context) {
    // The service exists before the chat hooks and commands that call into it are registered.
    service = new StaffChatService(context, StaffChatConfig.from(context.config()));
    context.registerService(StaffChatService.class, service);

    // first: a toggled or shortcut message must not reach the server's public chat
    context.events().onChatFirst(service::onChat);
    context.events().onQuit(service::onQuit);

    // Commands come from the enable-time channel list only. A reload adds or removes no commands.
    for (StaffChatConfig.Channel channel : service.config().channels) {
      context.registerCommand(new ChannelCommand(context, service, channel));
    }
  }

  @Override
  public void onReload(ModuleContext context) {
    // A reload before onEnable has no service to update.
    if (service != null) {
      // the registered commands read config() per invocation, so channel permissions and formats follow
      service.config(StaffChatConfig.from(context.config()));
    }
  }
}
