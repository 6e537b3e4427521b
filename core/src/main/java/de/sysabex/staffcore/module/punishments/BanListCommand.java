/*
 * Serves the ban list command. It parses an optional page number on the calling thread. On an
 * async task it then counts bans active at the current time, clamps the page to the last page and
 * fetches that slice from the repository. It sends a header with page, page count and total, then
 * one entry message per ban using the service's resolvers; with no active bans it sends only the
 * empty message.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** /banlist [page] — paginated overview of all active bans. */
final class BanListCommand implements StaffCommand {

    private final ModuleContext context;
    private final PunishmentService service;

    BanListCommand(ModuleContext context, PunishmentService service) {
        this.context = context;
        this.service = service;
    }

    @Override
    public String name() {
        return "banlist";
    }

    @Override
    public String permission() {
        return "staffcore.banlist";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        int requestedPage = HistoryCommand.parsePage(sender, invocation.arg(0));
        context.async(sender, () -> {
            // One timestamp feeds both the count and the query, so both use the same cutoff.
            long now = System.currentTimeMillis();
            long total = service.repository().countActiveBans(now);
            if (total == 0) {
                context.messages().send(sender, "banlist.empty");
                return;
            }
            // Ceiling division: 17 bans with PAGE_SIZE 8 gives (17 + 7) / 8 = 3 pages.
            int pages = (int) ((total + HistoryCommand.PAGE_SIZE - 1) / HistoryCommand.PAGE_SIZE);
            // Clamping turns an oversized request, such as page 9 of 3, into the last page, so the
            // offset stays within the rows.
            int page = Math.min(requestedPage, pages);
            List<Punishment> bans =
                    service.repository().activeBans(now, (page - 1) * HistoryCommand.PAGE_SIZE, HistoryCommand.PAGE_SIZE);
            context.messages().send(sender, "banlist.header",
                    Placeholder.unparsed("page", String.valueOf(page)),
                    Placeholder.unparsed("pages", String.valueOf(pages)),
                    Placeholder.unparsed("total", String.valueOf(total)));
            for (Punishment ban : bans) {
                context.messages().send(sender, "banlist.entry", service.resolvers(ban, sender));
            }
        });
    }
}
