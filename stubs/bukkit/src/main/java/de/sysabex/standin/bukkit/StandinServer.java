// Stand-in for a Bukkit/Paper/Folia server: loads the plugins of <server folder>/plugins, runs a
// 20-ticks-per-second main thread and takes console lines from standard input (see usage()). Every
// message is printed with its receiver's name in front, e.g. "[Steve] You are muted." or
// "[CONSOLE] ...". Tests start it in-process with start() and drive it with run() and await().
package de.sysabex.standin.bukkit;

import io.papermc.paper.threadedregions.FoliaClasses;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Implements Server on in-memory parts: one world, one command map, players kept by lower-cased
 * name, and a TickScheduler whose main thread runs joins, quits, commands and clicks while
 * pre-login, chat and ping events run on an async worker. In both cases the caller blocks until
 * the work is done. Every printed line is also kept in a list, which mark() and await() scan so
 * that tests can wait for output.
 */
public final class StandinServer implements Server {

    private final String version;
    private final boolean folia;
    private final File pluginFolder;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final TickScheduler scheduler = new TickScheduler(this);
    private final StandinPluginManager plugins = new StandinPluginManager(this);
    private final Services services = new Services();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Console console = new Console();
    private final StandinWorld world = new StandinWorld("world");
    private final Logger logger = pluginLogger("Server");
    private volatile boolean stopped;

    private StandinServer(final Path folder, final String version, final boolean folia) {
        this.version = version;
        this.folia = folia;
        this.pluginFolder = folder.resolve("plugins").toFile();
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("java -jar <stand-in jar> <server folder> [--version 1.21.4] [--folia]");
            return;
        }
        final List<String> options = Arrays.asList(args);
        final int versionAt = options.indexOf("--version");
        final StandinServer server = start(Path.of(args[0]),
                versionAt >= 0 ? options.get(versionAt + 1) : "1.21.4", options.contains("--folia"));
        System.out.println(usage());
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                try {
                    server.run(line);
                } catch (RuntimeException ex) {
                    server.log("ERROR", "Server", "Console line failed: " + line, ex);
                }
            }
        }
        server.stop();
    }

    static String usage() {
        return "Console: <command line> | join <name> [ip] | quit <name> | chat <name> <text> | as <name> <command line>"
                + " | tab <name|console> <partial command line> | perm <name> <node> [true|false] | op <name>"
                + " | click <name> <slot> | flag <name> <check> <vl> | ping | stop";
    }

    /** Starts the server: folder/plugins are loaded and enabled before this returns. */
    public static StandinServer start(final Path folder, final String version, final boolean folia) throws Exception {
        final StandinServer server = new StandinServer(folder, version, folia);
        if (folia) {
            FoliaClasses.define();
        }
        Bukkit.setServer(server);
        server.pluginFolder.mkdirs();
        server.log("INFO", "Server", "Starting " + server.getName() + " " + server.getVersion());
        server.scheduler.sync(() -> {
            for (JavaPlugin plugin : server.plugins.load(server.pluginFolder)) {
                server.plugins.enablePlugin(plugin);
            }
            return null;
        });
        server.log("INFO", "Server", "Done, " + Arrays.toString(server.plugins.getPlugins()));
        return server;
    }

    /** Disables the plugins in reverse order and ends the main thread. */
    public void stop() {
        if (stopped) {
            return;
        }
        for (StandinPlayer player : new ArrayList<>(players.values())) {
            kick(player, "Server closed");
        }
        scheduler.sync(() -> {
            final List<Plugin> loaded = new ArrayList<>(Arrays.asList(plugins.getPlugins()));
            java.util.Collections.reverse(loaded);
            for (Plugin plugin : loaded) {
                plugins.disablePlugin(plugin);
            }
            return null;
        });
        stopped = true;
        scheduler.shutdown();
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
        log("INFO", "Server", "Stopped");
    }

    // ---- console lines ---------------------------------------------------------

    /** Runs one console line and returns once its main-thread part is done. */
    public void run(final String line) {
        final String[] words = line.trim().split(" +");
        final String rest = words.length > 2 ? line.trim().split(" +", 3)[2] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join":
                join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                break;
            case "quit":
                withPlayer(words[1], player -> scheduler.sync(() -> quit(player, player.getName() + " left the game")));
                break;
            case "chat":
                withPlayer(words[1], player -> chat(player, rest));
                break;
            case "as":
                withPlayer(words[1], player -> scheduler.sync(() -> command(player, rest)));
                break;
            case "tab":
                final CommandSender sender = "console".equalsIgnoreCase(words[1]) ? console : players.get(key(words[1]));
                if (sender != null) {
                    print(sender.getName(), "[tab] " + String.join(", ", scheduler.sync(
                            () -> commandMap.tabComplete(sender, rest.startsWith("/") ? rest.substring(1) : rest))));
                }
                break;
            case "perm":
                withPlayer(words[1], player -> player.setPermission(words[2],
                        words.length < 4 || Boolean.parseBoolean(words[3])));
                break;
            case "op":
                withPlayer(words[1], player -> player.setOp(true));
                break;
            case "click":
                withPlayer(words[1], player -> scheduler.sync(() -> click(player, Integer.parseInt(words[2]))));
                break;
            case "ping":
                ping();
                break;
            case "stop":
                stop();
                break;
            default:
                scheduler.sync(() -> {
                    if (!dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line)) {
                        console.sendMessage("Unknown command. Type \"/help\" for help.");
                    }
                    return null;
                });
        }
    }

    private void withPlayer(final String name, final Consumer<StandinPlayer> action) {
        final StandinPlayer player = players.get(key(name));
        if (player == null) {
            log("WARN", "Server", "No player named " + name + " is online");
        } else {
            action.accept(player);
        }
    }

    /** Pre-login off the main thread, then the join on it; a refusal is printed as "login refused". */
    public StandinPlayer join(final String name, final String ip) {
        final UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (java.net.UnknownHostException ex) {
            throw new IllegalArgumentException("Not an IP address: " + ip, ex);
        }
        final AsyncPlayerPreLoginEvent login = scheduler.async(() -> {
            final AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, id);
            plugins.callEvent(event);
            return event;
        });
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name, "[login refused] " + login.getKickMessage());
            return null;
        }
        return scheduler.sync(() -> {
            final StandinPlayer previous = players.get(key(name));
            if (previous != null) {
                kick(previous, "You logged in from another location");
            }
            // The remote address always has port 50000 here, not the port the client connected
            // from.
            final StandinPlayer player = new StandinPlayer(this, name, id, new InetSocketAddress(address, 50000),
                    world.getSpawnLocation());
            players.put(key(name), player);
            knownNames.put(id, name);
            final PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
            plugins.callEvent(event);
            broadcast(event.getJoinMessage());
            return player;
        });
    }

    void kick(final StandinPlayer player, final String message) {
        scheduler.sync(() -> {
            if (player.isOnline()) {
                print(player.getName(), "[kicked] " + message);
                quit(player, player.getName() + " left the game");
            }
            return null;
        });
    }

    private Void quit(final StandinPlayer player, final String message) {
        player.closeInventory();
        final PlayerQuitEvent event = new PlayerQuitEvent(player, message);
        plugins.callEvent(event);
        players.remove(key(player.getName()));
        player.goOffline();
        broadcast(event.getQuitMessage());
        return null;
    }

    private void chat(final StandinPlayer player, final String message) {
        final AsyncPlayerChatEvent event = scheduler.async(() -> {
            final AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(true, player, message);
            plugins.callEvent(chat);
            return chat;
        });
        if (!event.isCancelled()) {
            // Bukkit formats the line with the event's format and sends it only to the event's
            // recipients; this stub ignores both and sends "<name> message" to the console and to
            // every online player.
            broadcast("<" + player.getName() + "> " + event.getMessage());
        }
    }

    private Void command(final StandinPlayer player, final String line) {
        final PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player,
                line.startsWith("/") ? line : "/" + line);
        plugins.callEvent(event);
        if (!event.isCancelled() && !dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return null;
    }

    /** A left click on a raw slot of the open window; unless cancelled, cursor and slot swap. */
    private Void click(final StandinPlayer player, final int rawSlot) {
        final InventoryView view = player.getOpenInventory();
        final InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, ClickType.LEFT);
        plugins.callEvent(event);
        print(player.getName(), "[click] slot " + rawSlot + (event.isCancelled() ? " (cancelled)" : ""));
        final int top = view.getTopInventory().getSize();
        if (!event.isCancelled() && rawSlot >= 0 && rawSlot < top + 36) {
            final Inventory inventory = rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
            final int slot = rawSlot < top ? rawSlot : rawSlot - top;
            final ItemStack taken = inventory.getItem(slot);
            inventory.setItem(slot, player.getItemOnCursor());
            player.setItemOnCursor(taken);
        }
        return null;
    }

    private void ping() {
        final ServerListPingEvent event = scheduler.async(() -> {
            final ServerListPingEvent ping = new ServerListPingEvent(InetAddress.getLoopbackAddress(),
                    "A Minecraft Server", players.size(), 20);
            plugins.callEvent(ping);
            return ping;
        });
        print("ping", "motd: " + event.getMotd() + " (" + event.getNumPlayers() + "/" + event.getMaxPlayers() + ")");
    }

    private void broadcast(final String message) {
        if (message == null) {
            return;
        }
        console.sendMessage(message);
        for (StandinPlayer player : players.values()) {
            player.sendMessage(message);
        }
    }

    // ---- output ----------------------------------------------------------------

    /** Prints each line of the text with the receiver in front; colour codes are left out. */
    void print(final String receiver, final String text) {
        for (String line : String.valueOf(text).replaceAll("§.", "").split("\n")) {
            final String printed = "[" + receiver + "] " + line;
            lines.add(printed);
            System.out.println(printed);
        }
    }

    void log(final String level, final String source, final String message) {
        print(level, "[" + source + "] " + message);
    }

    void log(final String level, final String source, final String message, final Throwable error) {
        log(level, source, message + (error == null ? "" : ": " + error));
        if (error != null) {
            error.printStackTrace();
        }
    }

    Logger pluginLogger(final String name) {
        final Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setUseParentHandlers(false);
        pluginLogger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                final Level level = record.getLevel();
                log(level.intValue() >= Level.SEVERE.intValue() ? "ERROR"
                        : level.intValue() >= Level.WARNING.intValue() ? "WARN" : "INFO",
                        name, record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return pluginLogger;
    }

    /** Every printed line so far, oldest first. */
    public List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** The number of printed lines, to await only lines printed after this point. */
    public int mark() {
        return lines.size();
    }

    /** Waits up to 10 seconds for a line after the mark that contains the text, and returns it. */
    public String await(final int mark, final String text) {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (int index = mark; index < lines.size(); index++) {
                if (lines.get(index).contains(text)) {
                    return lines.get(index);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new IllegalStateException("No line with '" + text + "' after line " + mark + "; last lines:\n"
                + String.join("\n", lines.subList(Math.max(mark, lines.size() - 30), lines.size())));
    }

    // ---- Server ----------------------------------------------------------------

    boolean isFolia() {
        return folia;
    }

    TickScheduler scheduler() {
        return scheduler;
    }

    /** Runs the call on the main thread and waits for it (for tests). */
    public <T> T sync(final java.util.concurrent.Callable<T> call) {
        return scheduler.sync(call);
    }

    String permissionDefault(final String permission) {
        return plugins.permissionDefaults().getOrDefault(permission, "op").toLowerCase(Locale.ROOT);
    }

    private static String key(final String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public StandinPlayer player(final String name) {
        return players.get(key(name));
    }

    public StandinWorld world() {
        return world;
    }

    @Override
    public String getName() {
        return folia ? "Folia" : "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + version + ")";
    }

    @Override
    public String getBukkitVersion() {
        return version + "-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    /** Folia has no single main thread, so its Bukkit scheduler refuses all use. */
    @Override
    public BukkitScheduler getScheduler() {
        if (folia) {
            throw new UnsupportedOperationException("Folia: use the region, entity or async scheduler");
        }
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public boolean isOwnedByCurrentRegion(final Entity entity) {
        // The entity is ignored. Any entity counts as owned whenever the caller is on the main
        // thread, unlike Folia, which checks the region that holds the entity.
        return scheduler.isMainThread();
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Player getPlayer(final UUID id) {
        for (StandinPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(final String name) {
        return players.get(key(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final UUID id) {
        final Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return knownNames.get(id);
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public World getWorld(final String name) {
        // Names must match exactly here. CraftBukkit looks worlds up by lower-cased name, so there
        // a name in a different case still finds the world.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        return new StandinInventory(holder, size, title);
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    /** Resends the command tree to the players (a no-op here beyond the log line). */
    public void syncCommands() {
        log("INFO", "Server", "Command tree sent to " + players.size() + " player(s)");
    }

    /**
     * Paper's console sender that hands every message to the consumer as an (unrelocated)
     * adventure Component instead of printing it.
     */
    public CommandSender createCommandSender(final Consumer<? super Component> feedback) {
        return new ConsoleLike() {
            @Override
            public void sendMessage(final String message) {
                print("CONSOLE (captured)", message);
                feedback.accept(Component.text(message.replaceAll("§.", "")));
            }
        };
    }

    /** The console sender. */
    private final class Console extends ConsoleLike implements ConsoleCommandSender {
    }

    /**
     * A sender with every permission that prints as the console. Paper's feedback sender is one
     * too but not a ConsoleCommandSender, so that adventure sends to it and not to the console.
     */
    private class ConsoleLike implements CommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(final String message) {
            print("CONSOLE", message);
        }

        @Override
        public boolean hasPermission(final String permission) {
            // Every node is granted here, even one whose default is false. In Bukkit the console,
            // as an operator, gets only permissions whose default allows operators, unless a node
            // is set explicitly.
            return true;
        }

        @Override
        public boolean isPermissionSet(final String permission) {
            // Always true here. In Bukkit this is false for any node that was never set on the
            // sender.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    /** A registry of services by type, the highest priority first. */
    private static final class Services implements ServicesManager {

        private final List<RegisteredServiceProvider<?>> registrations = new CopyOnWriteArrayList<>();

        @Override
        public <T> void register(final Class<T> service, final T provider, final Plugin plugin,
                                 final ServicePriority priority) {
            // No ServiceRegisterEvent is fired here, unlike Bukkit's services manager.
            registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }

        @Override
        public void unregisterAll(final Plugin plugin) {
            // No ServiceUnregisterEvent is fired here, unlike Bukkit's services manager.
            registrations.removeIf(registration -> registration.getPlugin() == plugin);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
            RegisteredServiceProvider<T> best = null;
            for (RegisteredServiceProvider<?> registration : registrations) {
                if (registration.getService() == service
                        && (best == null || registration.getPriority().compareTo(best.getPriority()) > 0)) {
                    best = (RegisteredServiceProvider<T>) registration;
                }
            }
            return best;
        }
    }

    /** The one world, "world", with its spawn at 0,64,0; sounds and effects are printed. */
    public final class StandinWorld implements World {

        private final String name;

        StandinWorld(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Location getSpawnLocation() {
            // The spawn is a fixed new Location on every call rather than one stored with the
            // world, so changes made to a returned Location do not carry over.
            return new Location(this, 0.5, 64, 0.5);
        }

        @Override
        public void playSound(final Location location, final Sound sound, final float volume, final float pitch) {
            print(name, "[sound] " + sound);
        }

        @Override
        public void playSound(final Location location, final String sound, final float volume, final float pitch) {
            print(name, "[sound] " + sound);
        }

        @Override
        public void strikeLightningEffect(final Location location) {
            print(name, "[lightning] " + location);
        }

        @Override
        public void playEffect(final Location location, final Effect effect, final int data) {
            print(name, "[effect] " + effect);
        }
    }
}
