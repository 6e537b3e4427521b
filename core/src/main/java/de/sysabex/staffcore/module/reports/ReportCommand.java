/*
 * Handles the player-only report command. With exactly one argument, GUI enabled and a non-empty
 * reason list, it opens a menu of reasons for the named target. Otherwise it takes the first
 * argument as the target and joins the rest into the reason. Both paths end in submit, which
 * checks the reason and the cooldown on the calling thread. It then resolves the target, rejects
 * self-reports and duplicates, and creates the report inside context.async. suggest completes
 * player names for the first argument and configured reasons for the second.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.MenuItem;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

final class ReportCommand implements StaffCommand {

    private final ModuleContext context;
    private final ReportService service;
    private final PlayerLookup lookup;

    ReportCommand(ModuleContext context, ReportService service, PlayerLookup lookup) {
        this.context = context;
        this.service = service;
        this.lookup = lookup;
    }

    @Override
    public String name() {
        return "report";
    }

    @Override
    public String permission() {
        return "staffcore.report";
    }

    @Override
    public boolean permissionDefault() {
        return true;
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // Console and other non-player senders are turned away before any config or argument is
        // read.
        if (!sender.isPlayer()) {
            context.coreMessages().send(sender, "general.player-only");
            return;
        }
        ReportsConfig config = service.config();

        // One argument and a GUI available: open the reason menu.
        if (invocation.argCount() == 1 && config.guiEnabled && !config.reasons.isEmpty()
                && sender instanceof PlatformPlayer) {
            // The cast is guarded by the instanceof check above. If the GUI is disabled or no
            // reasons are configured, a single argument falls through to the usage message below.
            openReasonMenu((PlatformPlayer) sender, invocation.arg(0));
            return;
        }

        // Reached with zero arguments, or with one argument when the menu path was not taken.
        if (invocation.argCount() < 2) {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage",
                    "/report <player> <reason>"));
            return;
        }
        String targetName = invocation.arg(0);
        // Every argument after the target becomes the reason, e.g. "/report Steve spam bots" gives
        // args [Steve, spam, bots], so the target is "Steve" and the reason is "spam bots".
        String reason = String.join(" ", Arrays.copyOfRange(
                invocation.args(), 1, invocation.argCount()));
        submit(sender, targetName, reason);
    }

    /**
     * Called from execute and from menu clicks, where the sender is the clicking player. Reason
     * and cooldown checks run before the async lookup, so rejected input never reaches the
     * repository.
     */
    private void submit(Sender sender, String targetName, String input) {
        ReportsConfig config = service.config();

        // A matching predefined reason replaces the typed input.
        String predefined = config.predefined(input);
        // With onlyPredefinedReasons set, free text that matches no configured reason is refused
        // and the configured reasons are listed back.
        if (config.onlyPredefinedReasons && predefined == null) {
            context.messages().send(sender, "reason-unknown",
                    Placeholder.unparsed("reasons", String.join(", ", config.reasons)));
            return;
        }
        String reason = predefined != null ? predefined : input;

        // The remaining cooldown is reported under the "seconds" placeholder. Holders of the
        // bypass permission skip this check entirely.
        long cooldown = service.cooldownRemaining(sender.uniqueId());
        if (cooldown > 0 && !sender.hasPermission("staffcore.report.bypass-cooldown")) {
            context.messages().send(sender, "cooldown",
                    Placeholder.unparsed("seconds", String.valueOf(cooldown)));
            return;
        }

        context.async(sender, () -> {
            // An empty lookup result ends the task without any message from this method.
            Optional<PlayerRecord> target = lookup.resolve(sender, targetName);
            if (!target.isPresent()) {
                return;
            }
            // Self-reports are detected by comparing UUIDs, so a differently typed name for
            // oneself is still caught.
            if (target.get().uniqueId().equals(sender.uniqueId())) {
                context.messages().send(sender, "self");
                return;
            }
            // A report counts as open here while its status is OPEN or CLAIMED.
            if (service.repository().hasOpenReport(sender.uniqueId(), target.get().uniqueId())) {
                context.messages().send(sender, "duplicate",
                        Placeholder.unparsed("player", target.get().name()));
                return;
            }
            Report report = service.create(sender, target.get().uniqueId(), target.get().name(), reason);
            // Only senders without the staff notification permission receive the "created"
            // confirmation from this method.
            if (!sender.hasPermission("staffcore.notify.reports")) {
                context.messages().send(sender, "created", service.resolvers(report, sender));
            }
        });
    }

    /**
     * Resolves the target off the main flow and builds one menu item per configured reason. Each
     * click submits that reason against the resolved name.
     */
    private void openReasonMenu(PlatformPlayer player, String targetName) {
        context.async(player, () -> {
            Optional<PlayerRecord> target = lookup.resolve(player, targetName);
            if (!target.isPresent()) {
                return;
            }
            String name = target.get().name();
            List<String> reasons = service.config().reasons;

            Menu menu = Menu.forItems(context.messages().render(player, "gui.title",
                    Placeholder.unparsed("player", name)), reasons.size());
            // The loop stops at the smaller of the reason count and the menu size, so reasons
            // beyond the menu's capacity get no slot.
            for (int slot = 0; slot < reasons.size() && slot < menu.size(); slot++) {
                String reason = reasons.get(slot);
                // A click reruns the whole of submit with the clicker, so the cooldown,
                // predefined-reason and duplicate checks apply again at click time.
                menu.set(slot, MenuItem.builder(service.config().material(reason))
                        .name(context.messages().render(player, "gui.item-name",
                                Placeholder.unparsed("reason", reason)))
                        .lore(context.messages().renderLines(player, "gui.item-lore",
                                Placeholder.unparsed("player", name),
                                Placeholder.unparsed("reason", reason)))
                        .onClick(clicker -> submit(clicker, name, reason)).build());
            }
            // When the menu cannot be opened, the player gets the usage hint instead, so the
            // command still works by typing.
            if (!player.openMenu(menu)) {
                context.coreMessages().send(player, "general.usage",
                        Placeholder.unparsed("usage", "/report <player> <reason>"));
            }
        });
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // With no argument yet, an empty prefix is used so all suggested players are offered.
        if (invocation.argCount() <= 1) {
            return context.playerSuggestions(invocation.sender(),
                    invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        if (invocation.argCount() == 2) {
            // Reasons are only completed for the second argument, and later words get no
            // suggestions.
            return CommandRegistry.filter(service.config().reasons, invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
