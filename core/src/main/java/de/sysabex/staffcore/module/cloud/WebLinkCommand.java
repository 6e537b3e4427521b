/*
 * Lets a player complete the dashboard login by sending the code shown there. execute checks, in
 * order, that the sender is a player, that exactly one alphanumeric code was given and that cloud
 * credentials exist, replying with a message and stopping at the first failure. It then posts the
 * uppercased code with the player's UUID and name through connection.postSigned on an async task.
 * The response status selects one of four replies, and a transport error gets a fifth.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * /weblink &lt;code&gt;: the in-game half of the dashboard login.
 *
 * Sends the player's name and UUID together with the code shown in the
 * dashboard, signed by this server's cloud connection. Without a cloud link the
 * command answers "unavailable".
 *
 * Players only; available by default, since it only links the sender.
 */
final class WebLinkCommand implements StaffCommand {

    private final ModuleContext context;
    private final CloudConnection connection;

    WebLinkCommand(ModuleContext context, CloudConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    @Override public String name() { return "weblink"; }

    @Override public String permission() { return "staffcore.weblink"; }

    @Override public boolean permissionDefault() { return true; }

    @Override
    public void execute(CommandInvocation invocation) {
        final Sender sender = invocation.sender();
        if (!sender.isPlayer()) {
            context.coreMessages().send(sender, "general.player-only");
            return;
        }
        // Between 4 and 16 letters or digits, so "ab12" passes while "abc" or "ab-12" gets the
        // usage message.
        if (invocation.argCount() != 1 || !invocation.arg(0).matches("[A-Za-z0-9]{4,16}")) {
            context.coreMessages().send(sender, "general.usage",
                    Placeholder.unparsed("usage", "/weblink <code>"));
            return;
        }
        // Captured on the calling thread; the team shown on success comes from this snapshot, not
        // from a later read.
        final CloudCredentials credentials = connection.credentials();
        if (credentials == null) {
            context.messages().send(sender, "weblink.unavailable");
            return;
        }
        context.async(sender, () -> {
            final Map<String, Object> body = new LinkedHashMap<>();
            // Uppercased before sending, so "ab12" goes out as "AB12".
            body.put("code", invocation.arg(0).toUpperCase(Locale.ROOT));
            body.put("uuid", sender.uniqueId());
            body.put("name", sender.name());
            try {
                final AgentClient.Response response = connection.postSigned("link", body);
                if (response.ok()) {
                    // String.valueOf shows "null" when the response carries no user.
                    context.messages().send(sender, "weblink.linked",
                            Placeholder.unparsed("user", String.valueOf(response.body.get("user"))),
                            Placeholder.unparsed("team", String.valueOf(credentials.team)));
                } else if (response.status == 409) {
                    context.messages().send(sender, "weblink.taken");
                } else {
                    // Any other status is answered as an invalid code.
                    context.messages().send(sender, "weblink.invalid");
                }
            } catch (IOException ex) {
                // A transport failure reports the exception message, which String.valueOf turns
                // into "null" when absent.
                context.messages().send(sender, "link-failed",
                        Placeholder.unparsed("error", String.valueOf(ex.getMessage())));
            }
        });
    }
}
