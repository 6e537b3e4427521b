/*
 * Handles the update subcommand for servers linked to the cloud: check refreshes the connection's
 * heartbeat and reports what the updater knows, and install asks the updater to stage a release.
 * execute lowercases the subcommand (check when absent) and answers bad shapes with usage. It then
 * requires credentials and an enabled updater before running either path asynchronously, with
 * results sent back as messages. suggest completes the subcommand names and, after install, the
 * version the updater knows.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** /staffcore update [check | install [version]]. */
final class UpdateCommand implements StaffCommand {

    private final ModuleContext context;
    private final CloudConnection connection;
    private final PluginUpdater updater;

    UpdateCommand(ModuleContext context, CloudConnection connection, PluginUpdater updater) {
        this.context = context;
        this.connection = connection;
        this.updater = updater;
    }

    @Override public String name() { return "update"; }

    @Override public String permission() { return "staffcore.command.update"; }

    @Override
    public void execute(CommandInvocation invocation) {
        final Sender sender = invocation.sender();
        // No arguments means check, and matching ignores case, so "INSTALL" works too.
        final String sub = invocation.argCount() == 0
                ? "check" : invocation.arg(0).toLowerCase(Locale.ROOT);

        // Reads as (neither check nor install) or (too many arguments): "check foo" has 2
        // arguments against a limit of 1 and gets usage, "install 1.2.3" passes, and "install a b"
        // with 3 arguments gets usage.
        if (!sub.equals("check") && !sub.equals("install")
                || invocation.argCount() > (sub.equals("install") ? 2 : 1)) {
            context.coreMessages().send(sender, "general.usage",
                    Placeholder.unparsed("usage", "/staffcore update [check|install [version]]"));
            return;
        }
        // Unlinked servers are refused before the updater is consulted.
        if (connection.credentials() == null) {
            context.messages().send(sender, "update.not-linked");
            return;
        }
        if (!updater.enabled()) {
            context.messages().send(sender, "update.disabled");
            return;
        }

        if (sub.equals("check")) {
            check(sender);
        } else {
            install(sender, invocation.argCount() == 2 ? invocation.arg(1) : null);
        }
    }

    private void check(Sender sender) {
        context.messages().send(sender, "update.checking");
        // Runs off the calling thread. A heartbeat failure is reported with "-" as the version,
        // and String.valueOf turns a null exception message into "null".
        context.async(sender, () -> {
            try {
                connection.heartbeat();
            } catch (IOException ex) {
                context.messages().send(sender, "update.failed",
                        Placeholder.unparsed("version", "-"),
                        Placeholder.unparsed("reason", String.valueOf(ex.getMessage())));
                return;
            }
            PluginUpdater.Info info = updater.info();
            final String pending = updater.pendingVersion();
            // A staged version that differs from the installed one takes priority over an
            // available release; for example, pending 2.0 with installed 1.9 reports pending. A
            // pending version equal to the installed one falls through to the other branches.
            if (pending != null && !pending.equals(updater.currentVersion())) {
                context.messages().send(sender, "update.pending", Placeholder.unparsed("version", pending));
            } else if (info != null && info.available && info.version != null) {
                context.messages().send(sender, "update.available",
                        Placeholder.unparsed("version", info.version),
                        Placeholder.unparsed("current", updater.currentVersion()),
                        Placeholder.unparsed("url", info.changelogUrl == null ? "-" : info.changelogUrl));
            } else {
                // Reached also when info is null, in which case the channel shows as "-".
                context.messages().send(sender, "update.up-to-date",
                        Placeholder.unparsed("current", updater.currentVersion()),
                        Placeholder.unparsed("channel", info == null || info.channel == null ? "-" : info.channel));
            }
        });
    }

    private void install(Sender sender, String version) {
        context.messages().send(sender, "update.downloading");
        context.async(sender, () -> {
            // Without an explicit version, refresh the heartbeat first so the
            // updater installs the latest known target.
            if (version == null) {
                // Only refreshed when no version was given; a failed refresh is ignored and the
                // install goes ahead anyway.
                try {
                    connection.heartbeat();
                } catch (IOException e) {
                    // Install with whatever the updater already knows.
                }
            }
            // The second argument tells the updater whether the version was named explicitly.
            final PluginUpdater.Result result = updater.install(version, version != null);
            if (result.ok) {
                context.messages().send(sender, "update.staged",
                        Placeholder.unparsed("version", result.version));
            } else {
                // The failure reason is rendered from the message key for result.code, with the
                // raw code also supplied as the detail placeholder.
                context.messages().send(sender, "update.failed",
                        Placeholder.unparsed("version", result.version == null ? "-" : result.version),
                        Placeholder.component("reason", context.messages().render(
                                sender, PluginUpdater.reasonKey(result.code), Placeholder.unparsed("detail", result.code))));
            }
        });
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // With zero or one argument, both subcommand names are filtered against what has been
        // typed so far (an empty prefix when nothing has been typed).
        if (invocation.argCount() <= 1) {
            return CommandRegistry.filter(Arrays.asList("check", "install"),
                    invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        // install <version> -- offer the version the updater knows, if any.
        PluginUpdater.Info info = updater.info();
        // Only a second argument after install gets a suggestion, and only when the updater has a
        // version to offer.
        if (invocation.argCount() == 2
                && "install".equalsIgnoreCase(invocation.arg(0))
                && info != null && info.version != null) {
            return CommandRegistry.filter(Collections.singletonList(info.version), invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
