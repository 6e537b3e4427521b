// Stand-in for the BungeeCord proxy program (net.md_5.bungee.api.ProxyServer's implementation), only the members StaffCore and adventure-platform-bungeecord call.
package de.sysabex.staffcore.stub.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * A proxy without a network: players "join" from console lines, and everything players and the
 * console receive is printed to standard output, one line per message.
 */
public final class StandInProxy extends ProxyServer {

    /** The protocol number reported for the stand-in's players and pings (a 1.21 client). */
    static final int PROTOCOL = 767;

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final StandInConsole console = new StandInConsole();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInConfig config = new StandInConfig();
    private final File pluginsFolder = new File("plugins");
    private PluginManager pluginManager;

    public static void main(final String[] args) throws Exception {
        logToStandardOutput();
        final var proxy = new StandInProxy();
        // Set before the plugin manager exists: it and the plugins reach the proxy through
        // getInstance.
        ProxyServer.setInstance(proxy);
        proxy.start();
        final var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) proxy.handle(line.trim());
        }
        // End of input is taken as stop, so a closed console never leaves the proxy running.
        proxy.stop();
    }

    /** Prints every log record as "[LEVEL] message" (plus its stack trace) to standard output. */
    private static void logToStandardOutput() {
        final var root = Logger.getLogger("");
        for (final Handler handler : root.getHandlers()) root.removeHandler(handler);
        final var formatter = new Formatter() {
            @Override
            public String format(final LogRecord record) {
                final var text = new StringWriter();
                text.append('[').append(record.getLevel().getName()).append("] ")
                        .append(formatMessage(record)).append(System.lineSeparator());
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(text));
                return text.toString();
            }
        };
        root.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                if (isLoggable(record)) print(formatter.format(record).stripTrailing());
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    static synchronized void print(final String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** A received message, each of its lines behind the receiver's tag, e.g. "[CONSOLE] text". */
    static synchronized void print(final String receiver, final String text) {
        for (final String line : text.split("\n", -1)) print("[" + receiver + "] " + line);
    }

    static String plain(final BaseComponent... components) {
        return components == null ? "" : TextComponent.toPlainText(components);
    }

    /** Legacy '§' text as the client would show it, without the codes. */
    static String plain(final String legacy) {
        return legacy == null ? "" : TextComponent.fromLegacy(legacy).toPlainText();
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not part of the stand-in proxy");
    }

    private void start() {
        pluginsFolder.mkdirs();
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        print("Stand-in proxy ready (" + pluginManager.getPlugins().size() + " plugin(s))");
    }

    /** One console line: the stand-in's own verbs, otherwise a console command. */
    void handle(final String line) {
        final String[] words = line.split(" +", 4);
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "quit" -> withPlayer(words[1], player -> disconnect(player, player.getName() + " left"));
                // The command is split again with a limit of 3 so its own spaces stay; a bare "as
                // Alex" throws inside the action and ends in the Missing words line.
                case "as" -> withPlayer(words[1], player -> dispatch(player, line.split(" +", 3)[2]));
                case "perm" -> withPlayer(words[1], player ->
                        player.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3])));
                case "ping" -> ping();
                case "stop" -> stop();
                default -> dispatch(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            print("Missing words in: " + line);
        }
    }

    private void withPlayer(final String name, final Consumer<StandInPlayer> action) {
        final StandInPlayer player = getPlayer(name);
        if (player == null) print("No player named " + name + " is online");
        else action.accept(player);
    }

    private void dispatch(final CommandSender sender, final String commandLine) {
        // A leading '/' is what a player types; the plugin manager expects the bare command.
        final String command = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (!pluginManager.dispatchCommand(sender, command)) {
            // A real proxy hands unknown player commands to the backend server; there is none here.
            sender.sendMessage(new TextComponent("Unknown command: " + command));
        }
    }

    /** Runs the login as the proxy does: LoginEvent (plugins may hold it with intents), then PostLoginEvent. */
    private void join(final String name, final String ip) {
        if (getPlayer(name) != null) {
            print(name + " is already online");
            return;
        }
        final InetSocketAddress address;
        try {
            // Literals only, so no name is ever looked up on the network.
            if (!ip.matches("[0-9a-fA-F:.]+")) throw new UnknownHostException(ip);
            // Every joining player gets port 50000, while BungeeCord reports the client's real
            // source port.
            address = new InetSocketAddress(InetAddress.getByName(ip), 50000);
        } catch (UnknownHostException ex) {
            print("Not an IP address: " + ip);
            return;
        }
        final var connection = new StandInConnection(name, address);
        pluginManager.callEvent(new LoginEvent(connection, (login, error) -> {
            if (login.isCancelled()) {
                print(name + " was refused: " + plain(login.getReason()));
                return;
            }
            final var player = new StandInPlayer(this, connection);
            players.put(player.getUniqueId(), player);
            pluginManager.callEvent(new PostLoginEvent(player, null, (post, postError) -> {
                // A player a join handler disconnected has its disconnect line instead.
                if (player.isConnected()) print(name + " joined");
            }));
        }));
    }

    /** Removes the player and fires PlayerDisconnectEvent; used for quit lines and for kicks. */
    void disconnect(final StandInPlayer player, final String message) {
        if (players.remove(player.getUniqueId()) == null) return;
        print(message);
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
    }

    private void ping() {
        final var response = new ServerPing();
        response.setVersion(new ServerPing.Protocol(getName() + " " + getGameVersion(), PROTOCOL));
        response.setPlayers(new ServerPing.Players(config.getPlayerLimit(), players.size(), null));
        response.setDescriptionComponent(new TextComponent("A stand-in proxy"));
        // A ping comes from a connection without a name on the loopback address, so plugins see
        // neither a name nor a UUID.
        final var connection = new StandInConnection(null, new InetSocketAddress(InetAddress.getLoopbackAddress(), 50001));
        pluginManager.callEvent(new ProxyPingEvent(connection, response, (event, error) -> {
            print("MOTD: " + plain(event.getResponse().getDescriptionComponent()));
            print("Version: " + plain(event.getResponse().getVersion().getName()));
        }));
    }

    @Override
    public String getName() {
        return "BungeeCord stand-in";
    }

    @Override
    public String getVersion() {
        return "1.21-R0.4";
    }

    @Override
    public String getTranslation(final String name, final Object... args) {
        // Only the plugin manager's own denial text is asked for by the callers.
        return "no_permission".equals(name) ? "§cYou may not use this command." : name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public StandInPlayer getPlayer(final String name) {
        // The name must match exactly, case included, while BungeeCord finds players by name
        // regardless of case.
        for (final var player : players.values()) {
            if (player.getName().equals(name)) return player;
        }
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(final UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void stop() {
        stop("Proxy stopped");
    }

    @Override
    public void stop(final String reason) {
        // Players are not disconnected first: their quit handlers would race the plugins' shutdown.
        for (final Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
                logger.info("Disabled plugin " + plugin.getDescription().getName());
            } catch (RuntimeException | LinkageError ex) {
                logger.log(java.util.logging.Level.WARNING, "Error disabling " + plugin.getDescription().getName(), ex);
            }
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
        print("Stand-in proxy stopped");
        // Plugins may leave non-daemon threads behind; a stopped proxy ends the JVM regardless.
        System.exit(0);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return PROTOCOL;
    }

    // Not called by StaffCore or adventure: the stand-in has no backend servers, channels or titles.
    @Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
    @Override public ServerInfo getServerInfo(final String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(final ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(final ReconnectHandler handler) { throw unsupported(); }
    @Override public void registerChannel(final String channel) { throw unsupported(); }
    @Override public void unregisterChannel(final String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd, final boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd, final boolean restricted) { throw unsupported(); }
    @Override public void broadcast(final String message) { throw unsupported(); }
    @Override public void broadcast(final BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(final BaseComponent message) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(final String match) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
}
