/*
 * Wires the tickets feature into the module system: on enable it builds one TicketService from the
 * SQL access and the config, registers it as a service and shares it with the join hook and both
 * commands. On reload only the service's config is replaced, and the repository and commands stay
 * as they are.
 */
package de.sysabex.staffcore.module.tickets;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;

/**
 * The tickets module — support tickets that can be opened and answered by players and staff.
 */
public final class TicketsModule implements StaffModule {

    public static final String ID = "tickets";

    private TicketService service;

    @Override
    public ModuleInfo info() {
        return ModuleInfo.builder(ID)
                .name("Tickets")
                .version("1.0.0")
                .description("Support tickets with answers in-game and on the web")
                .build();
    }

    @Override
    public void onEnable(ModuleContext context) {
        // One service instance serves the join hook and both commands, so a reload reaches all of
        // them.
        service = new TicketService(context, new TicketRepository(context.sql()),
                TicketsConfig.from(context.config()));
        context.registerService(TicketService.class, service);

        context.events().onJoin(service::notifyOnJoin);
        context.registerCommand(new TicketCommand(context, service));
        context.registerCommand(new TicketsCommand(context, service));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Before onEnable the service is null, and the reload is skipped.
        if (service != null) {
            service.config(TicketsConfig.from(context.config()));
        }
    }
}
