// Stand-in server support (not a Minecraft class): the dedicated server console that the Fabric and
// NeoForge stand-ins share. It reads lines that play the part of clients and of the operator:
//   join <name> [ip]        a client logs in (the loader's login check runs) and joins
//   quit <name>             the client leaves
//   chat <name> <text>      the player chats (the loader's chat event decides)
//   as <name> <command>     the player runs a command
//   tab <name> <line>       the completions the player's client would get
//   op <name>               makes the player an operator (level 4)
//   perm <name> <node> [true|false]   a permission mod grants or denies a node
//   stop                    stops the server
// Anything else runs as a console command through the dispatcher.
package de.sysabex.staffcore.standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public abstract class StandInServer extends MinecraftServer {
    private final ConsoleOutput out;
    private final AtomicInteger ports = new AtomicInteger(50000);
    private volatile boolean stopped;

    protected StandInServer(boolean dedicated, ConsoleOutput out) {
        super(dedicated, out);
        this.out = out;
    }

    public ConsoleOutput output() {
        return out;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The loader's login check; calls verifyLoginAndFinishConnectionSetup when the login may go on. */
    protected abstract void login(ServerLoginPacketListenerImpl login, GameProfile profile);

    /** The loader's join event, on the server thread. */
    protected abstract void joined(ServerPlayer player);

    /** The loader's chat event, on the server thread; false drops the message. */
    protected abstract boolean chat(ServerPlayer player, String text);

    /** The loader's stopping event, on the server thread. */
    protected abstract void stopping();

    /** The name under which the loader's permission API knows a node. */
    protected abstract String permissionKey(String node);

    /** Reads lines until "stop" or the end of the input. */
    public void console(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while (!stopped && (line = reader.readLine()) != null) handle(line);
        if (!stopped) handle("stop");
    }

    /** Runs one console line and returns once its immediate work is done. */
    public void handle(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 ? rest : "127.0.0.1");
                case "quit" -> onPlayer(words[1], p -> p.connection.onDisconnect(Component.literal("Disconnected")));
                case "chat" -> onPlayer(words[1], p -> {
                    if (chat(p, rest)) getPlayerList().broadcastSystemMessage(Component.literal("<" + words[1] + "> " + rest), false);
                });
                case "as" -> onPlayer(words[1], p -> getCommands().performPrefixedCommand(p.createCommandSourceStack(), rest));
                case "tab" -> onPlayer(words[1], p -> log("[tab] " + suggest(p.createCommandSourceStack(), rest).texts()));
                case "op" -> {
                    getPlayerList().op(offlineId(words[1]));
                    log("Made " + words[1] + " a server operator");
                }
                case "perm" -> {
                    String[] args = rest.split(" ");
                    String node = args[0];
                    boolean value = args.length < 2 || Boolean.parseBoolean(args[1]);
                    getPlayerList().setPermission(offlineId(words[1]), permissionKey(node), value);
                    log("Set " + node + " to " + value + " for " + words[1]);
                }
                case "stop" -> stop();
                default -> runAndWait(() -> getCommands().performPrefixedCommand(createCommandSourceStack(), line.trim()));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            log("Missing argument: " + line);
        }
    }

    /** The completions a client of {@code source} gets for {@code line}. */
    public Suggestions suggest(CommandSourceStack source, String line) {
        try {
            return getCommands().getDispatcher().suggest(line, source).get(10, TimeUnit.SECONDS);
        } catch (CommandSyntaxException | RuntimeException | java.util.concurrent.ExecutionException
                 | java.util.concurrent.TimeoutException | InterruptedException e) {
            log("Completion failed: " + e);
            return Suggestions.empty();
        }
    }

    private void onPlayer(String name, java.util.function.Consumer<ServerPlayer> action) {
        runAndWait(() -> {
            ServerPlayer player = getPlayerList().getPlayerByName(name);
            if (player == null) log(name + " is not online");
            else action.accept(player);
        });
    }

    private void join(String name, String ip) {
        if (getPlayerList().getPlayerByName(name) != null) {
            log(name + " is already online");
            return;
        }
        Connection connection = new Connection(new InetSocketAddress(ip, ports.getAndIncrement()));
        GameProfile profile = new GameProfile(offlineId(name), name);
        ServerLoginPacketListenerImpl login = new ServerLoginPacketListenerImpl(this, connection);
        login.authenticatedProfile = profile;
        login(login, profile);
        if (!login.isVerified() || !connection.isConnected()) return;
        runAndWait(() -> {
            ServerPlayer player = new ServerPlayer(this, overworld(), profile, ClientInformation.createDefault());
            new ServerGamePacketListenerImpl(this, connection, player);
            player.setPos(0.5, 64, 0.5);
            getPlayerList().placeNewPlayer(connection, player);
            joined(player);
        });
    }

    /** Fires the stopping event, lets the players go and ends the server thread. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        log("Stopping the server");
        runAndWait(() -> {
            stopping();
            for (ServerPlayer player : getPlayerList().getPlayers()) player.connection.disconnect(Component.literal("Server closed"));
        });
        halt();
    }
}
