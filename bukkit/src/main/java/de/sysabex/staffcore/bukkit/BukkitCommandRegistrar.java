package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.platform.CommandRegistrar;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;

// Registers the staff commands directly in the server's command map, not through plugin.yml, so they
// can be removed again through unregisterAll()
final class BukkitCommandRegistrar implements CommandRegistrar {

    // prefix of the namespaced command names, e.g. /staffcore:<name>
    private static final String FALLBACK_PREFIX = "staffcore";

    private final Plugin plugin;
    private final Function<CommandSender, BukkitSender> senders;
    private final PluginLogger logger;
    /**
     * Commands registered by this instance; unregisterAll() removes exactly these.
     */
    private final List<WrappedCommand> registered = new ArrayList<>();
    // called when a sender lacks the permission of a command
    private volatile Consumer<BukkitSender> noPermissionHandler = sender -> { };

    BukkitCommandRegistrar(Plugin plugin, Function<CommandSender, BukkitSender> senders, PluginLogger logger) {
        this.plugin = plugin;
        this.senders = senders;
        this.logger = logger;
    }

    /**
     * The handler is read at every execution, so a replacement also applies to commands already
     * registered. It must not be null.
     */
    void noPermissionHandler(Consumer<BukkitSender> handler) {
        this.noPermissionHandler = handler;
    }

    @Override
    public void register(StaffCommand command) {
        WrappedCommand wrapped = new WrappedCommand(command);
        // The map also registers the name and aliases under "staffcore:". Where another plugin
        // already holds a plain label, the command stays reachable through the prefixed one.
        commandMap().register(FALLBACK_PREFIX, wrapped);
        registered.add(wrapped);
    }

    @Override
    public void unregisterAll() {
        if (registered.isEmpty()) {
            return;
        }
        CommandMap map = commandMap();
        Map<String, Command> known = knownCommands(map);
        for (WrappedCommand command : registered) {
            // Detaches the command from the map. The key removal below removes the entries
            // themselves.
            command.unregister(map);
            // removing the name is not enough: aliases and namespaced entries remain;
            // every key mapped to the command is removed instead
            if (known != null) {
                List<String> ours = new ArrayList<>();
                for (Map.Entry<String, Command> entry : known.entrySet()) {
                    // Compared by identity, so only entries pointing at this very wrapper are
                    // removed.
                    if (entry.getValue() == command) {
                        ours.add(entry.getKey());
                    }
                }
                // Keys are collected first and removed afterwards, so the map is never modified
                // while it is being iterated.
                for (String key : ours) {
                    known.remove(key);
                }
            }
        }
        registered.clear();
    }

    // Resends the command tree to the clients so their tab completion reflects the changed commands
    void syncCommands() {
        if (BukkitCompat.onlinePlayers().isEmpty()) {
            return; // no client to resend to
        }
        try {
            // syncCommands is not part of the Bukkit interface, so it is looked up on the server's
            // implementation class. setAccessible covers a non-public class.
            Method sync = Bukkit.getServer().getClass().getMethod("syncCommands");
            sync.setAccessible(true);
            sync.invoke(Bukkit.getServer());
        } catch (NoSuchMethodException olderServer) {
            // servers without syncCommands: the client keeps the old completions until reconnect
        } catch (ReflectiveOperationException | RuntimeException failure) {
            logger.debug("Could not resend the command tree: " + failure);
        }
    }

    private static CommandMap commandMap() {
        try {
            // Looked up on the implementation class for the same reason. A missing getter fails
            // with IllegalStateException.
            Method getter = Bukkit.getServer().getClass().getMethod("getCommandMap");
            return (CommandMap) getter.invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not access the server's command map", ex);
        }
    }

    // getKnownCommands() where the map offers it, otherwise SimpleCommandMap's knownCommands field
    @SuppressWarnings("unchecked")
    private Map<String, Command> knownCommands(CommandMap map) {
        try {
            Method accessor = map.getClass().getMethod("getKnownCommands");
            return (Map<String, Command>) accessor.invoke(map);
        } catch (ReflectiveOperationException noAccessor) {
            try {
                // A map that is not a SimpleCommandMap makes field.get throw. That is logged, and
                // only unregister(map) then takes effect.
                Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
                field.setAccessible(true);
                return (Map<String, Command>) field.get(map);
            } catch (ReflectiveOperationException | RuntimeException access) {
                logger.warn("Could not unregister commands cleanly", access);
                return null;
            }
        }
    }

    private final class WrappedCommand extends Command {

        private final StaffCommand command;

        private WrappedCommand(StaffCommand command) {
            // The usage is "/" plus the name, and the aliases are copied into a new list.
            super(command.name(), command.description(), "/" + command.name(), new ArrayList<>(command.aliases()));
            this.command = command;
            if (command.permission() != null) {
                setPermission(command.permission());
            }
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // A disabled plugin does nothing but still reports the command as handled.
            if (!plugin.isEnabled()) {
                return true;
            }
            BukkitSender wrapped = senders.apply(sender);
            // testPermissionSilent instead of testPermission: the latter would send the server's
            // own message besides the one of the no-permission handler
            if (!testPermissionSilent(sender)) {
                noPermissionHandler.accept(wrapped);
                return true;
            }
            try {
                command.execute(new CommandInvocation(wrapped, label, args));
            } catch (RuntimeException exception) {
                // logged instead of passed on to the server
                logger.error("Error in command /" + label, exception);
            }
            // always true, so Bukkit never sends the usage message
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // Senders without the permission get no suggestions.
            if (!plugin.isEnabled() || !testPermissionSilent(sender)) {
                return new ArrayList<>();
            }
            try {
                return new ArrayList<>(command.suggest(new CommandInvocation(senders.apply(sender), alias, args)));
            } catch (RuntimeException exception) {
                logger.error("Error in tab completion of /" + alias, exception);
                return new ArrayList<>();
            }
        }
    }
}
