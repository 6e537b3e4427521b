// Stand-in Fabric dedicated server (not a Fabric class): does the loader's part and no more. It
// reads the mod's fabric.mod.json, creates its "server" entrypoints and calls onInitializeServer,
// builds the server and fires the command registration and SERVER_STARTED, then reads console
// lines (see StandInServer). Logins fire QUERY_START and wait for its synchronizer, joins fire
// JOIN, chat fires ALLOW_CHAT_MESSAGE, leaving fires DISCONNECT, "stop" fires SERVER_STOPPING.
// Mixins are not applied: there is no mixin environment here.
//
// Usage: java -jar stubs/fabric/target/fabric-standin.jar <mod jar or classes folder>
//            [--dir <server folder>] [--integrated]
// --integrated makes the server answer isDedicatedServer() with false.
package de.sysabex.staffcore.standin.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import de.sysabex.staffcore.standin.ConsoleOutput;
import de.sysabex.staffcore.standin.ModFile;
import de.sysabex.staffcore.standin.StandInServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class FabricServer extends StandInServer {
    private static final String LOADER_VERSION = "0.0.0+standin";
    private static final PacketSender SENDER = new PacketSender() { };

    private FabricServer(boolean dedicated, ConsoleOutput out) {
        super(dedicated, out);
    }

    public static void main(String[] args) throws Exception {
        Path mod = null;
        Path dir = Path.of("run");
        boolean dedicated = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--integrated" -> dedicated = false;
                default -> mod = Path.of(args[i]);
            }
        }
        if (mod == null) {
            System.err.println("Usage: java -jar <server jar> <mod jar> [--dir <server folder>] [--integrated]");
            System.exit(2);
        }
        start(mod, dir, dedicated, new ConsoleOutput(System.out)).console(System.in);
        System.exit(0);
    }

    /** Loads the mod as the loader does and starts the server. */
    public static FabricServer start(Path modPath, Path dir, boolean dedicated, ConsoleOutput out) throws Exception {
        ModFile mod = new ModFile(modPath, FabricServer.class.getClassLoader());
        String text = mod.read("fabric.mod.json");
        if (text == null) throw new IllegalArgumentException(modPath + " has no fabric.mod.json");
        JsonObject descriptor = JsonParser.parseString(text).getAsJsonObject();
        String id = descriptor.get("id").getAsString();
        String version = descriptor.get("version").getAsString();
        // The loader built here knows only these four mods, so getModContainer finds nothing else;
        // the real Fabric loader also lists its built-in mods, such as java, and every other
        // loaded mod.
        FabricLoader.setInstance(new FabricLoader(dir.resolve("config"), Map.of(
                "fabricloader", container(LOADER_VERSION),
                "fabric-api", container(LOADER_VERSION),
                "minecraft", container(SharedConstants.getCurrentVersion().name()),
                id, container(version))));
        out.accept("Loading Fabric mod " + id + " " + version + " from " + mod.path());
        if (descriptor.has("mixins")) {
            for (JsonElement config : descriptor.getAsJsonArray("mixins")) {
                out.accept("Mixin config " + (config.isJsonObject() ? config.getAsJsonObject().get("config") : config)
                        + " is not applied (no mixin environment)");
            }
        }
        JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("server")) {
            // Only "server" entrypoints run; the real loader first runs every "main"
            // ModInitializer. An entry's "adapter" field is ignored here, and a "Class::member"
            // value fails in Class.forName, while the real loader accepts both.
            for (JsonElement entry : entrypoints.getAsJsonArray("server")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Object instance = Class.forName(name, true, mod.classLoader()).getDeclaredConstructor().newInstance();
                ((DedicatedServerModInitializer) instance).onInitializeServer();
            }
        }

        FabricServer server = new FabricServer(dedicated, out);
        CommandBuildContext context = new CommandBuildContext() { };
        Commands.CommandSelection selection = dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED;
        server.runAndWait(() -> CommandRegistrationCallback.EVENT.handlers()
                .forEach(h -> h.register(server.getCommands().getDispatcher(), context, selection)));
        server.runAndWait(() -> ServerLifecycleEvents.SERVER_STARTED.handlers().forEach(h -> h.onServerStarted(server)));
        out.accept("Done: the stand-in Fabric server is running (" + (dedicated ? "dedicated" : "integrated") + ")");
        return server;
    }

    private static ModContainer container(String version) {
        return () -> () -> () -> version;
    }

    @Override
    protected void login(ServerLoginPacketListenerImpl login, GameProfile profile) {
        List<Future<?>> waits = new ArrayList<>();
        ServerLoginNetworking.LoginSynchronizer synchronizer = waits::add;
        runAndWait(() -> ServerLoginConnectionEvents.QUERY_START.handlers()
                .forEach(h -> h.onLoginStart(login, this, SENDER, synchronizer)));
        // The login goes on once everything handed to the synchronizer is done.
        for (Future<?> wait : waits) {
            try {
                wait.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                log("A login task of " + profile.name() + " failed: " + e);
            }
        }
        if (login.getConnection().isConnected()) login.verifyLoginAndFinishConnectionSetup(profile);
    }

    @Override
    protected void joined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.handlers().forEach(h -> h.onPlayReady(player.connection, SENDER, this));
    }

    @Override
    protected boolean chat(ServerPlayer player, String text) {
        PlayerChatMessage message = new PlayerChatMessage(text);
        ChatType.Bound params = new ChatType.Bound("chat", net.minecraft.network.chat.Component.literal(player.nameAndId().name()));
        for (ServerMessageEvents.AllowChatMessage handler : ServerMessageEvents.ALLOW_CHAT_MESSAGE.handlers()) {
            if (!handler.allowChatMessage(message, player, params)) return false;
        }
        return true;
    }

    @Override
    public void playerLeaving(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.handlers().forEach(h -> h.onPlayDisconnect(player.connection, this));
    }

    @Override
    protected void stopping() {
        ServerLifecycleEvents.SERVER_STOPPING.handlers().forEach(h -> h.onServerStopping(this));
    }

    /** Fabric's permission API names nodes as identifiers: "staffcore.ban" is "staffcore:ban". */
    @Override
    protected String permissionKey(String node) {
        return node.contains(":") || !node.contains(".") ? node : node.replaceFirst("\\.", ":");
    }
}
