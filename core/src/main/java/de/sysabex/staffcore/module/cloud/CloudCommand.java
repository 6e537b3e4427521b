/*
 * Handles the "cloud" staff command by picking a subcommand from the first argument, with status
 * as the default, and passing link, unlink and status to one shared CloudConnection. The work that
 * talks to the service or the database runs inside context.async. Each outcome reaches the sender
 * as a message key with placeholders, and the link flow maps several HTTP statuses to their own
 * keys. Tab completion offers the three subcommand names, but only for the first argument.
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

final class CloudCommand implements StaffCommand {
    private final ModuleContext context;
    private final CloudConnection connection;

    CloudCommand(ModuleContext context, CloudConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    @Override
    public String name() {
        return "cloud";
    }

    @Override
    public String permission() {
        return "staffcore.command.cloud";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // Lower-casing with Locale.ROOT lets "LINK" match "link" on any server locale, so a
        // Turkish default locale cannot turn the dotted i into something else.
        String sub = invocation.argCount() == 0 ? "status" : invocation.arg(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "link" -> {
                // Link needs exactly one extra argument, the pairing code; "link" alone or with
                // extra words falls back to usage.
                if (invocation.argCount() != 2) {
                    usage(sender);
                    return;
                }
                link(sender, invocation.arg(1));
            }
            // The Runnable lambda cannot throw a checked IOException, so it is wrapped; "unlinked"
            // is only sent once connection.unlink() has returned normally.
            case "unlink" -> context.async(sender, () -> {
                try {
                    connection.unlink();
                    context.messages().send(sender, "unlinked");
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            case "status" -> status(sender);
            default -> usage(sender);
        }
    }

    private void link(Sender sender, String code) {
        // "linking" is sent before the async work starts, so the sender gets feedback while the
        // pair request is still running.
        context.messages().send(sender, "linking");

        context.async(sender, () -> {
            try {
                AgentClient.Response response = connection.link(code);
                // Outcomes map as: success gives "linked" with server and team read from the
                // credentials that link() just stored, 422 gives "invalid-code", 409 gives
                // "outdated", and any other status gives "link-failed" with "HTTP <status>".
                if (response.ok()) {
                    CloudCredentials credentials = connection.credentials();
                    context.messages().send(sender, "linked",
                            Placeholder.unparsed("server", String.valueOf(credentials.serverName)),
                            Placeholder.unparsed("team", String.valueOf(credentials.team)));
                } else if (response.status == 422) {
                    context.messages().send(sender, "invalid-code");
                } else if (response.status == 409) {
                    context.messages().send(sender, "outdated");
                } else {
                    context.messages().send(sender, "link-failed", Placeholder.unparsed("error", "HTTP " + response.status));
                }
            } catch (IOException ex) {
                // Transport failures reuse "link-failed"; String.valueOf turns a null exception
                // message into the text "null".
                context.messages().send(sender, "link-failed", Placeholder.unparsed("error", String.valueOf(ex.getMessage())));
            }
        });
    }

    private void status(Sender sender) {
        // Runs async: the outbox query below is a blocking DB call.
        context.async(sender, () -> {
            CloudCredentials credentials = connection.credentials();
            if (credentials == null) {
                context.messages().send(sender, "status.not-linked");
                return;
            }

            // 0 means no response has reached CloudConnection.handle yet, and it is shown as "-".
            long contact = connection.lastContact();
            // The state key comes from the enum name, for example UNREACHABLE becomes
            // "state.unreachable" and NOT_LINKED becomes "state.not-linked".
            context.messages().send(sender, "status.linked",
                    Placeholder.unparsed("server", String.valueOf(credentials.serverName)),
                    Placeholder.unparsed("team", String.valueOf(credentials.team)),
                    Placeholder.component("state", context.messages().render(sender, "state."
                            + connection.state().name().toLowerCase(Locale.ROOT).replace('_', '-'))),
                    Placeholder.unparsed("contact", contact == 0 ? "-" : context.timeFormat().format(contact)),
                    Placeholder.unparsed("queued", String.valueOf(connection.queued())),
                    Placeholder.unparsed("error", connection.lastError() == null ? "-" : connection.lastError()),
                    Placeholder.component("realtime", context.messages().render(sender,
                            connection.realtimeConnected() ? "realtime.live" : "realtime.polling")),
                    Placeholder.unparsed("translations", String.valueOf(connection.translations().storedFiles())));
        });
    }

    private void usage(Sender sender) {
        context.coreMessages().send(sender, "general.usage",
                Placeholder.unparsed("usage", "/staffcore cloud <link <code>|unlink|status>"));
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // Suggestions appear only while the first argument is typed; with no arguments the empty
        // prefix matches all three names, and later arguments get an empty list.
        return invocation.argCount() <= 1
                ? CommandRegistry.filter(Arrays.asList("link", "unlink", "status"),
                invocation.argCount() == 0 ? "" : invocation.arg(0))
                : Collections.emptyList();
    }
}
