/*
 * Implements the /reports command, alias reportmanager, for holders of staffcore.reports. execute
 * lowercases the first argument into a subcommand, routes bare numbers and list to a paginated
 * queue view, and for info, claim, accept and deny looks the report up by id and calls
 * ReportService inside context.async. ReportService does the persistence, events and staff
 * broadcasts, so this class only answers the sender, and suggest offers subcommands and unresolved
 * ids for tab completion.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ShortId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** /reports: list the queue and handle reports. */
final class ReportsCommand implements StaffCommand {

    private static final int PAGE_SIZE = 8;

    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "list", "info", "claim", "accept", "deny");

    private final ModuleContext context;
    private final ReportService service;

    ReportsCommand(ModuleContext context, ReportService service) {
        this.context = context;
        this.service = service;
    }

    @Override
    public String name() {
        return "reports";
    }

    @Override
    public List<String> aliases() {
        return Collections.singletonList("reportmanager");
    }

    @Override
    public String permission() {
        return "staffcore.reports";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // No arguments means the list view; lowercasing makes subcommand matching
        // case-insensitive.
        String sub = invocation.argCount() == 0 ? "list" : invocation.arg(0).toLowerCase(Locale.ROOT);

        // At most nine digits, so Integer.parseInt cannot overflow: the largest accepted value is
        // 999,999,999.
        if (sub.matches("\\d{1,9}")) { // bare page number
            list(sender, Integer.parseInt(sub));
            return;
        }
        if (!SUBCOMMANDS.contains(sub)) {
            usage(sender);
            return;
        }
        if (sub.equals("list")) {
            // A missing or non-numeric second argument falls back to page 1.
            list(sender, invocation.argCount() > 1 && invocation.arg(1).matches("\\d{1,9}")
                    ? Integer.parseInt(invocation.arg(1)) : 1);
            return;
        }
        // info, claim, accept and deny all need an id as the second argument.
        if (invocation.argCount() < 2) {
            usage(sender);
            return;
        }
        String id = ShortId.normalize(invocation.arg(1));
        // Everything after the id is joined with single spaces as the close note, so /reports deny
        // AB12 spam bot gives the note spam bot; it stays null with no extra arguments and info
        // and claim ignore it.
        String note = invocation.argCount() > 2
                ? String.join(" ", Arrays.copyOfRange(invocation.args(), 2, invocation.argCount())) : null;

        // The lookup and transitions run inside context.async, and every branch below messages the
        // sender from there.
        context.async(sender, () -> {
            Optional<Report> found = service.find(id);
            if (!found.isPresent()) {
                context.messages().send(sender, "not-found", Placeholder.unparsed("id", id));
                return;
            }
            Report report = found.get();
            // sub can only be info, claim, accept or deny here, since list and unknown values
            // returned earlier, so default is never taken.
            switch (sub) {
                case "info":
                    context.messages().send(sender, "info", service.resolvers(report, sender));
                    break;
                case "claim": {
                    Report claimed = service.claim(report, sender);
                    if (claimed == null) {
                        context.messages().send(sender, "not-open", service.resolvers(report, sender));
                    } else if (!sender.hasPermission(ReportService.NOTIFY_PERMISSION)) {
                        // staff that gets pushed updates does not need the confirmation
                        context.messages().send(sender, "claimed", service.resolvers(claimed, sender));
                    }
                    break;
                }
                case "accept":
                case "deny": {
                    // result is always a closed status, so service.close never throws its
                    // IllegalArgumentException from this path.
                    ReportStatus result = sub.equals("accept") ? ReportStatus.ACCEPTED : ReportStatus.DENIED;
                    Report closed = service.close(report, sender, result, note);
                    // null means the report was already closed; the looked-up report fills the
                    // message since no updated one exists.
                    if (closed == null) {
                        context.messages().send(sender, "already-closed", service.resolvers(report, sender));
                    } else if (!sender.hasPermission(ReportService.NOTIFY_PERMISSION)) {
                        // Same rule as claim: notify-permission holders already got the broadcast
                        // from ReportService.
                        context.messages().send(sender, "closed", service.resolvers(closed, sender));
                    }
                    break;
                }
                default:
                    break;
            }
        });
    }

    private void list(Sender sender, int page) {
        context.async(sender, () -> {
            long total = service.repository().countUnresolved();
            if (total == 0) {
                context.messages().send(sender, "list.empty");
                return;
            }
            // Ceiling division: 17 unresolved reports give (17 + 7) / 8 = 3 pages.
            int pages = (int) ((total + PAGE_SIZE - 1) / PAGE_SIZE);
            // Out-of-range pages are clamped, so page 0 shows page 1 and page 10 of 3 shows page
            // 3; the zero check above keeps pages at least 1.
            int current = Math.max(1, Math.min(page, pages));

            context.messages().send(sender, "list.header",
                    Placeholder.unparsed("total", String.valueOf(total)),
                    Placeholder.unparsed("page", String.valueOf(current)),
                    Placeholder.unparsed("pages", String.valueOf(pages)));
            // The offset is (current - 1) * 8, so page 3 of 17 starts at 16 and lists one report.
            for (Report report : service.repository().unresolved((current - 1) * PAGE_SIZE, PAGE_SIZE)) {
                context.messages().send(sender, "list.entry", service.resolvers(report, sender));
            }
        });
    }

    private void usage(Sender sender) {
        context.coreMessages().send(sender, "general.usage",
                Placeholder.unparsed("usage",
                        "/reports [page] | /reports <info|claim> <id> | /reports <accept|deny> <id> [note]"));
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // While the first argument is typed, subcommands are filtered by its prefix.
        if (invocation.argCount() <= 1) {
            return CommandRegistry.filter(SUBCOMMANDS,
                    invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        // At the id position of any subcommand but list, suggests unresolved report ids, querying
        // the repository on each completion request.
        if (invocation.argCount() == 2 && !"list".equalsIgnoreCase(invocation.arg(0))) {
            return CommandRegistry.filter(service.repository().unresolvedIds(), invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
