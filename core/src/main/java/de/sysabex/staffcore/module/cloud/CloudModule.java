/*
 * Connects the server to the cloud service. On enable it builds one CloudConnection over the
 * module's credentials.json, registers it and its uploads as services, and hooks its updater, role
 * sync, global bans and update check into commands and player login, join and quit events. All
 * services, commands and listeners are registered before connection.start(), and the update check
 * starts last. On disable the update check stops before the connection, and both are skipped while
 * no connection was assigned.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.core.staff.CloudAttachments;

/**
 * Connection between a StaffCore server and StaffCore Cloud: pairing, commands, role sync, global
 * bans, updates and replay uploads.
 *
 * <p>The module registers the {@link CloudConnection} and the {@link CloudAttachments} service for
 * other modules.
 */
public final class CloudModule implements StaffModule {

    /**
     * Assigned once in onEnable; stays null if enable never ran or failed before the assignment,
     * which onDisable checks.
     */
    private CloudConnection connection;

    @Override
    public ModuleInfo info() {
        return ModuleInfo.builder("cloud")
                .name("Cloud")
                .version("1.0.0")
                .description("Connection to StaffCore Cloud")
                .softDepends("punishments")
                .build();
    }

    @Override
    public void onEnable(ModuleContext context) throws Exception {
        connection = new CloudConnection(context, context.dataDirectory().resolve("credentials.json"));

        context.registerService(CloudConnection.class, connection);
        // The upload queue is published under the CloudAttachments type, so other modules can hand
        // over replays without depending on CloudConnection.
        context.registerService(CloudAttachments.class, connection.uploads());

        context.registerSubcommand(new CloudCommand(context, connection));
        PluginUpdater updater = connection.updater();
        context.registerSubcommand(new UpdateCommand(context, connection, updater));
        context.events().onJoin(updater::onJoin);
        context.registerCommand(new WebLinkCommand(context, connection));
        context.registerCommand(new LiveChatCommand(context, connection, connection.liveChat()));
        // role sync on join runs off the main thread
        RoleSync roleSync = connection.roleSync();
        context.events().onJoin(player -> context.scheduler().runAsync(() -> roleSync.onJoin(player)));
        context.events().onQuit(roleSync::onQuit);
        GlobalBans globalBans = connection.globalBans();
        context.registerSubcommand(new GlobalBansCommand(context, globalBans));
        context.events().onLogin(globalBans::onLogin);
        context.events().onJoin(globalBans::onJoin);
        context.events().onQuit(globalBans::onQuit);
        connection.start();

        UpdateCheck updateCheck = connection.updateCheck();
        context.events().onJoin(updateCheck::onJoin);
        updateCheck.start();
    }

    @Override
    public void onDisable(ModuleContext context) {
        if (connection != null) {
            connection.updateCheck().stop();
            connection.stop();
        }
    }
}
