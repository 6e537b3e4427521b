// Stand-in for the Velocity proxy itself: a console-driven proxy without network that loads
// plug-in jars by their velocity-plugin.json and drives their events, commands and scheduler.
package de.sysabex.staffcore.standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code java -jar stub-velocity-1.0.0-proxy.jar [plugin.jar ...]} (without arguments
 * every jar in ./plugins is loaded). Console lines: {@code join <name> [ip]}, {@code quit <name>},
 * {@code as <name> <command line>}, {@code perm <name> <node> [true|false]}, {@code ping},
 * {@code stop}; anything else runs as a console command. What the console and players receive
 * is printed as {@code [console] ...} and {@code [to <name>] ...}.
 */
public final class StandInProxy implements ProxyServer {

    private final Events events = new Events(this);
    private final Commands commands = new Commands();
    private final Tasks tasks = new Tasks(this);
    private final ProxyVersion version = new ProxyVersion("Velocity stand-in", "1.0.0");
    /** Keyed by lower-case name, as names are unique regardless of case. */
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(final Component message) {
            print("[console] " + plain(message));
        }

        @Override
        public Tristate getPermissionValue(final String permission) {
            return Tristate.TRUE;
        }
    };

    public static void main(final String[] args) throws Exception {
        // Plug-in log lines go to stdout as well, so one stream shows everything in order.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
        final StandInProxy proxy = new StandInProxy();
        final List<Path> jars = new ArrayList<>();
        if (args.length > 0) {
            Stream.of(args).map(Path::of).forEach(jars::add);
        } else if (Files.isDirectory(Path.of("plugins"))) {
            try (Stream<Path> files = Files.list(Path.of("plugins"))) {
                // Jars load in file-name order, while Velocity orders plug-ins by the dependencies
                // declared in their descriptors.
                files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (final Path jar : jars) {
            proxy.load(jar);
        }
        proxy.events.fire(new ProxyInitializeEvent());
        proxy.print("[proxy] ready");

        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                proxy.handle(line.trim());
            } catch (final RuntimeException ex) {
                proxy.print("[proxy] " + ex);
            }
        }
        proxy.events.fire(new ProxyShutdownEvent());
        proxy.tasks.shutdown();
        proxy.print("[proxy] stopped");
        // Plug-ins may leave non-daemon threads (pools, drivers) behind.
        System.exit(0);
    }

    /** Builds the plug-in's main class through Guice, as the descriptor names it. */
    private void load(final Path jar) throws Exception {
        final URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInProxy.class.getClassLoader());
        // findResource looks only in this jar, never in the proxy's own class path.
        final URL descriptorUrl = loader.findResource("velocity-plugin.json");
        if (descriptorUrl == null) {
            print("[proxy] " + jar + " has no velocity-plugin.json, skipped");
            return;
        }
        final JsonObject descriptor;
        try (Reader reader = new InputStreamReader(descriptorUrl.openStream(), StandardCharsets.UTF_8)) {
            descriptor = JsonParser.parseReader(reader).getAsJsonObject();
        }
        final String id = descriptor.get("id").getAsString();
        final Class<?> main = Class.forName(descriptor.get("main").getAsString(), true, loader);
        final Logger logger = LoggerFactory.getLogger(id);
        final Path dataDirectory = Path.of("plugins", id);
        // Only ProxyServer, Logger and the data directory are bound, while Velocity also injects
        // its managers and the plug-in's PluginContainer, so a constructor that asks for those
        // fails here.
        final Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(main);
        this.events.register(plugin, plugin);
        print("[proxy] loaded " + id + " (" + main.getName() + ")");
    }

    private void handle(final String line) {
        final String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> online(words[1]).ifPresent(player -> leave(player, "[left " + player.getUsername() + "]"));
            case "as" -> online(words[1]).ifPresent(player -> this.commands.execute(player, line.split("\\s+", 3)[2]));
            case "perm" -> online(words[1]).ifPresent(player -> player.permissions()
                .put(words[2], words.length < 4 || Boolean.parseBoolean(words[3])));
            case "ping" -> ping();
            default -> this.commands.execute(this.console, line);
        }
    }

    private Optional<StandInPlayer> online(final String name) {
        final Optional<StandInPlayer> player = Optional.ofNullable(this.players.get(name.toLowerCase(Locale.ROOT)));
        if (player.isEmpty()) {
            print("[proxy] " + name + " is not online");
        }
        return player;
    }

    private void join(final String name, final String ip) {
        if (this.players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print("[proxy] " + name + " is already online");
            return;
        }
        final StandInPlayer player = new StandInPlayer(this, name, ip);
        // A join fires only LoginEvent and then PostLoginEvent, while Velocity fires
        // PreLoginEvent, GameProfileRequestEvent and PermissionsSetupEvent before them.
        final LoginEvent login = this.events.fire(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            print("[denied " + name + "] " + plain(login.getResult().getReasonComponent().orElse(Component.empty())));
            return;
        }
        this.players.put(name.toLowerCase(Locale.ROOT), player);
        print("[joined " + name + "]");
        this.events.fire(new PostLoginEvent(player));
    }

    /** Removes the player; the disconnect event fires once, however often this is called. */
    void leave(final StandInPlayer player, final String notice) {
        if (this.players.remove(player.getUsername().toLowerCase(Locale.ROOT), player)) {
            print(notice);
            this.events.fire(new DisconnectEvent(player));
        }
    }

    private void ping() {
        final ServerPing initial = new ServerPing(Component.text("A Velocity stand-in"), new ServerPing.Version(767, "Velocity stand-in"));
        final ServerPing answer = this.events.fire(new ProxyPingEvent(initial)).getPing();
        print("[ping] motd: " + plain(answer.getDescriptionComponent()).replace("\n", " / ")
            + " | version: " + answer.getVersion().getName() + " (" + answer.getVersion().getProtocol() + ")");
    }

    static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(final String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    @Override
    public Events getEventManager() {
        return this.events;
    }

    @Override
    public ProxyVersion getVersion() {
        return this.version;
    }

    @Override
    public Commands getCommandManager() {
        return this.commands;
    }

    @Override
    public CommandSource getConsoleCommandSource() {
        return this.console;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(this.players.values());
    }

    @Override
    public Optional<Player> getPlayer(final UUID uniqueId) {
        return this.players.values().stream().filter(player -> player.getUniqueId().equals(uniqueId)).map(Player.class::cast).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(final String username) {
        return Optional.ofNullable(this.players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Tasks getScheduler() {
        return this.tasks;
    }
}
