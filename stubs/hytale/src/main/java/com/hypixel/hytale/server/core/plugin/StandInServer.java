// Stand-in for the Hytale server itself (not part of its API): loads plugin jars by manifest.json
// and plays the console lines it reads as players joining, chatting and running commands.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code java -jar hytale-standin.jar <server folder>} loads every jar in {@code <server folder>/mods}
 * that has a manifest.json, then reads console lines: {@code join <name> [ip]}, {@code quit <name>},
 * {@code chat <name> <text>}, {@code as <name> <command line>}, {@code perm <name> <node> [true|false]},
 * {@code stop}; anything else is a console command. What the console and each player receive is
 * printed with the receiver's name in brackets.
 */
public final class StandInServer {

    private static volatile Consumer<String> output = System.out::println;

    private final Path folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StandInServer(final Path folder, final Consumer<String> output) {
        this.folder = folder;
        StandInServer.output = output;
    }

    public static void main(final String[] args) throws Exception {
        final StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "."), System.out::println);
        server.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
        // Threads a plugin leaves behind must not keep the server process alive.
        System.exit(0);
    }

    public static void print(final String line) {
        output.accept(line);
    }

    /** Prints every line of the text behind the prefix. */
    public static void print(final String prefix, final String text) {
        for (final String line : text.split("\n", -1)) {
            output.accept(prefix + line);
        }
    }

    public List<JavaPlugin> plugins() {
        return List.copyOf(this.plugins);
    }

    public void start() throws IOException, ReflectiveOperationException {
        final Path mods = Files.createDirectories(this.folder.resolve("mods"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (final Path jar : jars) {
                load(jar, mods);
            }
        }
        this.plugins.forEach(JavaPlugin::setup);
        this.plugins.forEach(JavaPlugin::start);
        print("Server started with " + this.plugins.size() + " plugin(s)");
    }

    private void load(final Path jar, final Path mods) throws IOException, ReflectiveOperationException {
        final String manifest;
        try (JarFile file = new JarFile(jar.toFile())) {
            if (file.getJarEntry("manifest.json") == null) {
                print("Skipping " + jar.getFileName() + ": no manifest.json");
                return;
            }
            manifest = new String(file.getInputStream(file.getJarEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8);
        }
        final String name = field(manifest, "Name");
        final JavaPluginInit init = new JavaPluginInit(name, mods.resolve(field(manifest, "Group") + "_" + name));
        final Class<?> main = new PluginClassLoader(jar.toUri().toURL()).loadClass(field(manifest, "Main"));
        this.plugins.add((JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(init));
        print("Loaded " + field(manifest, "Group") + ":" + name + " " + field(manifest, "Version"));
    }

    private static String field(final String json, final String key) {
        final Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("manifest.json has no " + key);
        }
        return matcher.group(1);
    }

    /** Handles one console line; a mistake in it is printed, not thrown. */
    public void handle(final String line) {
        final String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "quit" -> leave(online(words[1]));
                case "chat" -> chat(online(words[1]), words[2]);
                case "as" -> CommandManager.get().handleCommand(online(words[1]), words[2]).join();
                case "perm" -> {
                    final String[] args = line.trim().split("\\s+");
                    PermissionsModule.get().setPermission(uuid(args[1]), args[2], args.length < 4 || Boolean.parseBoolean(args[3]));
                }
                default -> CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line).join();
            }
        } catch (final RuntimeException | IOException ex) {
            print("Error: " + ex);
        }
    }

    /** Offline players get a UUID from their name, so permissions can be set before they first join. */
    private static UUID uuid(final String name) {
        return UUID.nameUUIDFromBytes(("Player:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    private static PlayerRef online(final String name) {
        final PlayerRef player = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(final String name, final String ip) throws IOException {
        if (Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE) != null) {
            print(name + " is already online");
            return;
        }
        final UUID uuid = uuid(name);
        final PlayerRef[] player = new PlayerRef[1];
        final PacketHandler connection = new PacketHandler(new InetSocketAddress(InetAddress.getByName(ip), 0), reason -> {
            print("[" + name + "] ", "Disconnected: " + reason);
            if (player[0] != null) {
                leave(player[0]);
            }
        });
        final PlayerSetupConnectEvent setup = fire(new PlayerSetupConnectEvent(uuid, name, connection));
        if (setup.isCancelled()) {
            print("[" + name + "] ", "Refused: " + (setup.getReason() == null ? "" : setup.getReason()));
            return;
        }
        player[0] = new PlayerRef(uuid, name, connection);
        Universe.get().addPlayer(player[0]);
        PermissionsModule.get().addUser(uuid);
        print(name + " joined");
        fire(new PlayerConnectEvent(player[0]));
    }

    private void leave(final PlayerRef player) {
        if (Universe.get().removePlayer(player)) {
            player.invalidate();
            print(player.getUsername() + " left");
            fire(new PlayerDisconnectEvent(player));
        }
    }

    private void chat(final PlayerRef sender, final String text) {
        if (!fire(new PlayerChatEvent(sender, text)).isCancelled()) {
            for (final PlayerRef player : Universe.get().getPlayers()) {
                player.sendMessage(Message.raw("<" + sender.getUsername() + "> " + text));
            }
        }
    }

    private <E> E fire(final E event) {
        for (final JavaPlugin plugin : this.plugins) {
            plugin.getEventRegistry().dispatch(event);
        }
        return event;
    }

    /** Disconnects everyone, then shuts the plugins down. */
    public void stop() {
        Universe.get().getPlayers().forEach(this::leave);
        this.plugins.forEach(JavaPlugin::shutdown);
        print("Server stopped");
    }

    /**
     * Looks in the plugin's own jar first and only then on the server's class path, except for the
     * server API, so a plugin always runs its own copies of the libraries it ships.
     */
    private static final class PluginClassLoader extends URLClassLoader {

        PluginClassLoader(final URL jar) {
            super(new URL[]{jar}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            if (name.startsWith("com.hypixel.hytale.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    try {
                        type = findClass(name);
                    } catch (final ClassNotFoundException notInJar) {
                        return super.loadClass(name, resolve);
                    }
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }

        @Override
        public URL getResource(final String name) {
            final URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
