/*
 * Implements /staffcore. execute takes the subcommand from the first argument, defaulting to help.
 * It checks extension subcommands from SubcommandRegistry before the four built-in ones, so an
 * extension with a built-in name takes its place. Each subcommand needs its own permission: the
 * base permission plus a dot and the subcommand name. suggest offers only subcommands the sender
 * may use and passes deeper completion to extensions. version, modules and reload send localized
 * core messages built from runtime state.
 */
package de.sysabex.staffcore.core.command;

import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.i18n.Messages;
import de.sysabex.staffcore.core.module.LoadedModule;
import de.sysabex.staffcore.core.module.ModuleState;
import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ServerVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

public final class StaffCoreCommand implements StaffCommand {

    /**
     * Base permission node; each subcommand appends its lowercase name, for example
     * staffcore.command.reload.
     */
    public static final String PERMISSION = "staffcore.command";

    /**
     * Built-in names. help is also chosen when no argument is given.
     */
    private static final List<String> SUBCOMMANDS = Collections.unmodifiableList(
            Arrays.asList("help", "version", "modules", "reload")
    );

    private final StaffCoreRuntime runtime;
    private final SubcommandRegistry subcommands;
    private final Messages messages;

    public StaffCoreCommand(StaffCoreRuntime runtime, SubcommandRegistry subcommands) {
        this.runtime = runtime;
        this.subcommands = subcommands;
        // Bound to the core module's messages, which enable registers before it creates this
        // command.
        this.messages = runtime.messageService().forModule(StaffCoreRuntime.CORE_MODULE);
    }

    @Override
    public String name() {
        return "staffcore";
    }

    @Override
    public String permission() {
        return PERMISSION;
    }

    @Override
    public String description() {
        return "StaffCore administration";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        final Sender sender = invocation.sender();
        // With no arguments, help is shown. Otherwise the lookup uses the lowercased first
        // argument, so "Reload" becomes "reload".
        final String sub = invocation.argCount() == 0 ? "help" : invocation.arg(0).toLowerCase(Locale.ROOT);

        final StaffCommand extension = this.subcommands.get(sub);
        if (extension != null) {
            if (!sender.hasPermission(PERMISSION + "." + sub)) {
                this.messages.send(sender, "general.no-permission");
                return;
            }
            // The extension receives the arguments after its own name, so its arg(0) is its first
            // real parameter.
            extension.execute(invocation.shift(1));
            return;
        }

        // An unknown name gets a usage hint built with the label as the sender typed it.
        if (!SUBCOMMANDS.contains(sub)) {
            this.messages.send(sender, "command.unknown-subcommand", Placeholder.unparsed("label", invocation.label()));
            return;
        }

        if (!sender.hasPermission(PERMISSION + "." + sub)) {
            this.messages.send(sender, "general.no-permission");
            return;
        }

        switch (sub) {
            case "version":
                this.version(sender);
                break;
            case "modules":
                this.modules(sender);
                break;
            case "reload":
                this.reload(sender);
                break;
            // Only help reaches the default branch, since the name was already checked against
            // SUBCOMMANDS.
            default:
                this.messages.send(sender, "command.help", Placeholder.unparsed("label", invocation.label()));
                break;
        }
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // Beyond the first argument, completion goes to an extension with the shifted arguments.
        // Built-ins take no further arguments, so nothing is offered for them.
        if (invocation.argCount() > 1) {
            final StaffCommand extension = this.subcommands.get(invocation.arg(0).toLowerCase(Locale.ROOT));
            if (extension != null && invocation.sender().hasPermission(PERMISSION + "." + extension.name())) {
                return extension.suggest(invocation.shift(1));
            }
            return Collections.emptyList();
        }

        final List<String> allowed = new ArrayList<>();
        // Built-in and extension names are merged, then filtered by permission and by the partly
        // typed first argument. With no arguments, every allowed name is offered.
        final List<String> all = new ArrayList<>(SUBCOMMANDS);
        all.addAll(this.subcommands.names());

        for (String sub : all) {
            if (invocation.sender().hasPermission(PERMISSION + "." + sub)) {
                allowed.add(sub);
            }
        }
        return CommandRegistry.filter(allowed, invocation.argCount() == 0 ? "" : invocation.arg(0));
    }

    private void version(Sender sender) {
        final Platform platform = this.runtime.platformAdapter();
        // A null Minecraft version or a null database is shown as a dash instead of failing.
        final ServerVersion mc = platform.minecraftVersion();

        this.messages.send(
                sender,
                "command.version",
                Placeholder.unparsed("version", this.runtime.version()),
                Placeholder.unparsed("platform", platform.platformName()),
                Placeholder.unparsed("platform_version", platform.platformVersion()),
                Placeholder.unparsed("minecraft", mc == null ? "-" : mc.toString()),
                Placeholder.unparsed("java", System.getProperty("java.version")),
                Placeholder.unparsed("storage", this.runtime.database() == null
                        ? "-" : this.runtime.database().description())
        );
    }

    private void modules(Sender sender) {
        // The header counts every loaded module and, separately, the enabled ones, so the two
        // numbers can differ.
        final List<LoadedModule> modules = this.runtime.moduleManager().modules();

        this.messages.send(
                sender,
                "command.modules.header",
                Placeholder.unparsed("count", String.valueOf(modules.size())),
                Placeholder.unparsed("enabled", String.valueOf(this.runtime.enabledModules().size()))
        );

        if (modules.isEmpty()) {
            this.messages.send(sender, "command.modules.none");
            return;
        }

        for (LoadedModule module : modules) {
            // The state label is itself a message, keyed by the enum name in lowercase with
            // underscores turned into hyphens. For example, a constant named FAILED_DEPENDENCY
            // would read module-state.failed-dependency.
            final ModuleState state = module.state();

            this.messages.send(
                    sender,
                    "command.modules.entry",
                    Placeholder.unparsed("id", module.info().id()),
                    Placeholder.unparsed("version", module.info().version()),
                    Placeholder.component(
                            "state",
                            this.messages.render(
                                    sender,
                                    "module-state." + state.name().toLowerCase(Locale.ROOT).replace('_', '-')
                            )
                    ),
                    Placeholder.unparsed("reason", module.reason()),
                    Placeholder.unparsed("source", module.source())
            );
        }
    }

    private void reload(Sender sender) {
        // The timing covers the whole runtime reload and is reported in milliseconds only when the
        // reload succeeds.
        final long start = System.currentTimeMillis();

        if (this.runtime.reload()) {
            this.messages.send(
                    sender,
                    "command.reload.success",
                    Placeholder.unparsed("time", String.valueOf(System.currentTimeMillis() - start))
            );
        } else {
            this.messages.send(sender, "command.reload.failed");
        }
    }
}
