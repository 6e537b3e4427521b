/*
 * Parses /maintenance and its subcommands, hands each one to an async task and replies with module
 * messages. State changes and whitelist edits are delegated to MaintenanceService, and player
 * names are resolved through PlayerLookup. With no arguments the command shows the status. Usage
 * errors are sent right away on the calling thread, before anything is scheduled.
 */
package de.sysabex.staffcore.module.maintenance;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.DurationParser;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * {@code /maintenance [on [duration] [reason] | off | status | add <player> | remove <player> |
 * list]}.
 */
final class MaintenanceCommand implements StaffCommand {

  /**
   * Package-visible because MaintenanceService uses it as the permission for its staff
   * notifications.
   */
  static final String PERMISSION = "staffcore.maintenance";

  private static final String USAGE =
      "/maintenance [on [duration] [reason] | off | status | add|remove <player> | list]";

  private final ModuleContext context;
  private final MaintenanceService service;
  private final PlayerLookup lookup;

  MaintenanceCommand(ModuleContext context, MaintenanceService service, PlayerLookup lookup) {
    this.context = context;
    this.service = service;
    this.lookup = lookup;
  }

  @Override
  public String name() {
    return "maintenance";
  }

  @Override
  public String permission() {
    return PERMISSION;
  }

  @Override
  public String description() {
    return "Maintenance mode";
  }

  @Override
  public void execute(CommandInvocation invocation) {
    Sender sender = invocation.sender();
    // No arguments means "status"; the subcommand is lowercased with Locale.ROOT so any casing
    // matches.
    String sub = invocation.argCount() == 0 ? "status" : invocation.arg(0).toLowerCase(Locale.ROOT);
    switch (sub) {
      case "on":
        context.async(sender, () -> enable(sender, invocation));
        break;
      case "off":
        context.async(sender, () -> disable(sender));
        break;
      case "status":
      // "info" is an alias of "status".
      case "info":
        context.async(sender, () -> status(sender));
        break;
      case "list":
        context.async(sender, () -> list(sender));
        break;
      case "add":
      case "remove":
        // The argument count is checked before going async, so a wrong count gets the usage reply
        // at once and nothing is scheduled.
        if (invocation.argCount() != 2) {
          usage(sender);
          return;
        }
        context.async(sender, () -> whitelist(sender, sub, invocation.arg(1)));
        break;
      default:
        usage(sender);
        break;
    }
  }

  private void usage(Sender sender) {
    context.coreMessages().send(sender, "general.usage",
        Placeholder.unparsed("usage", USAGE));
  }

  /**
   * Argument 1 is taken as a duration if DurationParser.isValid accepts it, and the reason then
   * starts at argument 2. If it is rejected but starts with a digit, the command stops with
   * "invalid-duration"; otherwise it becomes the first word of the reason. Example: "on 2h server
   * update", with 2h accepted, gives an end two hours from now and the reason "server update".
   */
  private void enable(Sender sender, CommandInvocation invocation) {
    Long endsAt = null;
    int reasonStart = 1;
    if (invocation.argCount() > 1) {
      String first = invocation.arg(1);
      if (DurationParser.isValid(first)) {
        long millis = DurationParser.parseMillis(first);
        // A valid input that parses to -1 leaves endsAt null (open end), but the argument is still
        // consumed as the duration.
        if (millis != -1L) {
          endsAt = System.currentTimeMillis() + millis;
        }
        reasonStart = 2;
      } else if (Character.isDigit(first.charAt(0))) {
        context.messages().send(sender, "invalid-duration", Placeholder.unparsed("input", first));
        return;
      }
    }
    // With no words left the reason is null, which the service treats as no reason.
    String reason = invocation.argCount() > reasonStart
        ? String.join(" ", Arrays.copyOfRange(invocation.args(), reasonStart, invocation.argCount()))
        : null;

    // Returns -1 when maintenance was already on, otherwise the number of players kicked.
    int kicked = service.switchOn(sender.name(), reason, endsAt);
    if (kicked < 0) {
      context.messages().send(sender, "already-on");
      return;
    }
    // The message key depends on whether an end time was set; the placeholders come from the
    // service's state after switching on.
    context.messages().send(sender,
        endsAt == null ? "enabled" : "enabled-until",
        service.resolvers(service.state(), sender));
    // The kick count is reported only when it is nonzero.
    if (kicked > 0) {
      context.messages().send(sender, "kicked",
          Placeholder.unparsed("count", String.valueOf(kicked)));
    }
  }

  private void disable(Sender sender) {
    context.messages().send(sender,
        service.switchOff(sender.name()) ? "disabled" : "already-off");
  }

  private void status(Sender sender) {
    // Reloads from the database first, so a change made elsewhere shows instead of the cached
    // state.
    service.load();
    MaintenanceService.State state = service.state();
    context.messages().send(sender, state.enabled() ? "status.on" : "status.off",
        service.resolvers(state, sender));
  }

  private void list(Sender sender) {
    // Reloads first for the same reason, so the list reflects the stored whitelist.
    service.load();
    List<String> names = service.whitelistNames();
    context.messages().send(sender,
        names.isEmpty() ? "whitelist.empty" : "whitelist.entries",
        Placeholder.unparsed("count", String.valueOf(names.size())),
        Placeholder.unparsed("players", String.join(", ", names)));
  }

  private void whitelist(Sender sender, String sub, String name) {
    // An empty result ends the task with no reply sent from this method.
    Optional<PlayerRecord> target = lookup.resolve(sender, name);
    if (!target.isPresent()) {
      return;
    }
    // Uses the stored record's name rather than the text typed by the sender.
    String player = target.get().name();
    if (sub.equals("add")) {
      boolean added = service.addToWhitelist(target.get().uniqueId(), player, sender.name());
      context.messages().send(sender, added ? "whitelist.added" : "whitelist.already",
          Placeholder.unparsed("player", player));
    } else {
      // Removes by UUID; the result is false when no row was deleted, which gives
      // "whitelist.not-listed".
      boolean removed = service.removeFromWhitelist(target.get().uniqueId());
      context.messages().send(sender, removed ? "whitelist.removed" : "whitelist.not-listed",
          Placeholder.unparsed("player", player));
    }
  }

  /**
   * The first argument completes the subcommand names. For the second argument, "remove" offers
   * the cached whitelist names, "add" offers player suggestions and "on" offers preset durations;
   * every other case gets an empty list.
   */
  @Override
  public List<String> suggest(CommandInvocation invocation) {
    if (invocation.argCount() <= 1) {
      return CommandRegistry.filter(
          Arrays.asList("on", "off", "status", "add", "remove", "list"),
          invocation.argCount() == 0 ? "" : invocation.arg(0));
    }
    if (invocation.argCount() == 2) {
      String sub = invocation.arg(0).toLowerCase(Locale.ROOT);
      if (sub.equals("remove")) {
        // Reads the in-memory whitelist without a reload, so names may lag behind database changes
        // made elsewhere.
        return CommandRegistry.filter(service.whitelistNames(), invocation.arg(1));
      }
      if (sub.equals("add")) {
        return context.playerSuggestions(invocation.sender(), invocation.arg(1));
      }
      if (sub.equals("on")) {
        return CommandRegistry.filter(Arrays.asList("30m", "1h", "2h", "1d"), invocation.arg(1));
      }
    }
    return Collections.emptyList();
  }
}
