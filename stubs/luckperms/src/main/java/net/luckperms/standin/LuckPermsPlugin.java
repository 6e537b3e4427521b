// Stand-in for the LuckPerms plugin: keeps users and their permission nodes in memory, offers the
// members of the real LuckPerms API (net.luckperms:api) that StaffCore calls through
// LuckPermsProvider.get(), mirrors the nodes onto online stand-in players (as LuckPerms does through
// its permissible) and takes "lp user <name|uuid> permission set <node> [true|false]".
package net.luckperms.standin;

import de.sysabex.standin.bukkit.StandinPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.platform.PluginMetadata;
import net.luckperms.api.util.Tristate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsPlugin extends JavaPlugin implements Listener {

    /** Every user starts in the default group, as in LuckPerms. */
    private static final String DEFAULT_GROUP = "group.default";

    private final Map<UUID, Holder> users = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        final UserManager userManager = proxy(UserManager.class, (name, args) -> {
            switch (name) {
                case "getUser":
                    final Holder known = users.get((UUID) args[0]);
                    return known == null ? null : known.view;
                case "loadUser":
                    return CompletableFuture.completedFuture(holder((UUID) args[0]).view);
                default:
                    throw unsupported(name);
            }
        });
        final PluginMetadata metadata = proxy(PluginMetadata.class, (name, args) -> {
            if ("getVersion".equals(name)) {
                return getDescription().getVersion();
            }
            throw unsupported(name);
        });
        final LuckPerms api = proxy(LuckPerms.class, (name, args) -> {
            switch (name) {
                case "getUserManager":
                    return userManager;
                case "getPluginMetadata":
                    return metadata;
                default:
                    throw unsupported(name);
            }
        });
        // Where LuckPermsProvider.get() finds it; the API classes are this jar's own, which the
        // plugins that depend on LuckPerms load through this plugin's class loader.
        provider("register", api);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getCommandMap().register("luckperms", new Command("lp") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                permissionSet(sender, args);
                return true;
            }
        });
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    /** Records the name and applies the nodes before other plugins look at the player. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        final Holder user = holder(player.getUniqueId());
        user.username = player.getName();
        user.nodes.forEach((node, value) -> apply(player, node, value));
    }

    private void permissionSet(final CommandSender sender, final String[] args) {
        // Only the permission set subcommand exists here, and the sender's permission is never
        // checked; LuckPerms has many more lp subcommands and checks a permission node for each,
        // and its permission set also takes context arguments, which this stub ignores after the
        // value.
        if (args.length < 5 || !"user".equalsIgnoreCase(args[0]) || !"permission".equalsIgnoreCase(args[2])
                || !"set".equalsIgnoreCase(args[3])) {
            sender.sendMessage("Usage: lp user <name|uuid> permission set <node> [true|false]");
            return;
        }
        // The name is only recorded at join, so a user set up here is known by its nodes alone.
        final Holder user = holder(uniqueId(args[1]));
        final boolean value = args.length < 6 || Boolean.parseBoolean(args[5]);
        user.nodes.put(args[4], value);
        apply(getServer().getPlayer(user.id), args[4], value);
        sender.sendMessage("[LP] Set " + args[4] + " to " + value + " for " + args[1] + ".");
    }

    /** A UUID as given, else the user stored under that name, else the offline-mode UUID of the name. */
    private UUID uniqueId(final String target) {
        try {
            return UUID.fromString(target);
        } catch (IllegalArgumentException notUuid) {
            for (Holder user : users.values()) {
                if (target.equalsIgnoreCase(user.username)) {
                    return user.id;
                }
            }
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + target).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void apply(final Player player, final String node, final boolean value) {
        if (player instanceof StandinPlayer) {
            ((StandinPlayer) player).setPermission(node, value);
        }
    }

    private Holder holder(final UUID id) {
        return users.computeIfAbsent(id, Holder::new);
    }

    /** A user's name and nodes, and the User the API hands out for it. */
    private static final class Holder {

        final UUID id;
        final Map<String, Boolean> nodes = new ConcurrentHashMap<>(Map.of(DEFAULT_GROUP, true));
        final User view;
        volatile String username;

        Holder(final UUID id) {
            this.id = id;
            final CachedPermissionData permissions = proxy(CachedPermissionData.class, (name, args) -> {
                if ("checkPermission".equals(name)) {
                    // Only the user's own nodes answer here, so any node not set directly gives
                    // UNDEFINED; LuckPerms itself also resolves nodes inherited through groups
                    // such as group.default, and wildcards.
                    return Tristate.of(nodes.get((String) args[0]));
                }
                throw unsupported(name);
            });
            final CachedDataManager cached = proxy(CachedDataManager.class, (name, args) -> {
                if ("getPermissionData".equals(name)) {
                    return permissions;
                }
                throw unsupported(name);
            });
            this.view = proxy(User.class, (name, args) -> {
                switch (name) {
                    case "getUniqueId":
                        return id;
                    case "getUsername":
                        return username;
                    case "getCachedData":
                        return cached;
                    case "getNodes":
                        // Each Node here answers only getKey, and nodes set to false are listed
                        // too, so nothing tells them apart; LuckPerms' nodes also carry their
                        // value, contexts and expiry.
                        final List<Node> list = new ArrayList<>();
                        nodes.keySet().forEach(key -> list.add(proxy(Node.class, (member, none) -> {
                            if ("getKey".equals(member)) {
                                return key;
                            }
                            throw unsupported(member);
                        })));
                        return list;
                    default:
                        throw unsupported(name);
                }
            });
        }
    }

    /**
     * An API interface whose calls go by member name to the answer; equals, hashCode and toString
     * are the proxy's own. Members the answer does not know throw.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "LuckPerms stand-in " + type.getSimpleName();
                default:
                    return answer.apply(method.getName(), args);
            }
        });
    }

    private static UnsupportedOperationException unsupported(final String member) {
        return new UnsupportedOperationException("Not in the LuckPerms stand-in: " + member);
    }

    /** Calls register(api) or unregister() of LuckPermsProvider, which the API keeps package-private. */
    private static void provider(final String name, final LuckPerms... api) {
        try {
            final Method method = api.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, (Object[]) api);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not " + name + " the LuckPerms API", ex);
        }
    }
}
