// Stand-in NeoForge dedicated server (not a NeoForge class): does the loader's part and no more.
// It reads the mod's META-INF/neoforge.mods.toml, constructs each @Mod class whose dist includes
// DEDICATED_SERVER, builds the server and posts RegisterCommandsEvent, PermissionGatherEvent.Nodes
// and ServerStartedEvent on NeoForge.EVENT_BUS, then reads console lines (see StandInServer).
// Joins post PlayerLoggedInEvent, chat posts ServerChatEvent, leaving posts PlayerLoggedOutEvent,
// "stop" posts ServerStoppingEvent. Mixins are not applied: there is no mixin environment here.
//
// Usage: java -jar stubs/neoforge/target/neoforge-standin.jar <mod jar or classes folder>
//            [--dir <server folder>] [--integrated] [--no-permission-mod]
// --integrated makes the server answer isDedicatedServer() with false. Without
// --no-permission-mod a permission mod is present whose answers the "perm" line sets; with it,
// NeoForge's default handler answers every node.
package de.sysabex.staffcore.standin.neoforge;

import com.mojang.authlib.GameProfile;

import de.sysabex.staffcore.standin.ConsoleOutput;
import de.sysabex.staffcore.standin.ModFile;
import de.sysabex.staffcore.standin.StandInServer;

import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandler;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class NeoForgeServer extends StandInServer {
    private static final String NEOFORGE_VERSION = "0.0.0-standin";
    private static final byte[] MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    /** The class the StaffCore login mixin asks; see login(). */
    private static final String LOGIN_GATE = "de.sysabex.staffcore.neoforge.LoginGate";

    private final ModFile mod;

    private NeoForgeServer(boolean dedicated, ConsoleOutput out, ModFile mod) {
        super(dedicated, out);
        this.mod = mod;
    }

    public static void main(String[] args) throws Exception {
        Path mod = null;
        Path dir = Path.of("run");
        boolean dedicated = true;
        boolean permissionMod = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--integrated" -> dedicated = false;
                case "--no-permission-mod" -> permissionMod = false;
                default -> mod = Path.of(args[i]);
            }
        }
        if (mod == null) {
            System.err.println("Usage: java -jar <server jar> <mod jar> [--dir <server folder>] [--integrated] [--no-permission-mod]");
            System.exit(2);
        }
        start(mod, dir, dedicated, permissionMod, new ConsoleOutput(System.out)).console(System.in);
        System.exit(0);
    }

    /** Loads the mod as FML does and starts the server. */
    public static NeoForgeServer start(Path modPath, Path dir, boolean dedicated, boolean permissionMod,
            ConsoleOutput out) throws Exception {
        ModFile mod = new ModFile(modPath, NeoForgeServer.class.getClassLoader());
        String toml = mod.read("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalArgumentException(modPath + " has no META-INF/neoforge.mods.toml");
        List<Map<String, String>> mods = tables(toml, "mods");
        FMLPaths.setGameDirectory(dir);
        Map<String, ModContainer> containers = new HashMap<>();
        containers.put("neoforge", container("neoforge", NEOFORGE_VERSION));
        containers.put("minecraft", container("minecraft", SharedConstants.getCurrentVersion().name()));
        for (Map<String, String> entry : mods) containers.put(entry.get("modId"), container(entry.get("modId"), entry.get("version")));
        ModList.setMods(containers);
        for (Map<String, String> mixins : tables(toml, "mixins")) {
            out.accept("Mixin config \"" + mixins.get("config") + "\" is not applied (no mixin environment)");
        }
        for (Map<String, String> entry : mods) {
            out.accept("Loading NeoForge mod " + entry.get("modId") + " " + entry.get("version") + " from " + mod.path());
            // Only a no-argument constructor is called here. FML can also pass the mod's event
            // bus, container and Dist to a constructor that declares them.
            for (Class<?> type : modClasses(mod, entry.get("modId"))) type.getDeclaredConstructor().newInstance();
        }

        NeoForgeServer server = new NeoForgeServer(dedicated, out, mod);
        server.runAndWait(() -> NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher())));
        PermissionGatherEvent.Nodes nodes = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        // The command-line flag picks the handler here. NeoForge instead takes the handler named
        // in its server config from those offered through PermissionGatherEvent.Handler.
        PermissionAPI.initialize(permissionMod ? new ConsolePermissions() : new DefaultPermissionHandler(), nodes.getNodes());
        server.runAndWait(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)));
        out.accept("Done: the stand-in NeoForge server is running (" + (dedicated ? "dedicated" : "integrated") + ")");
        return server;
    }

    private static ModContainer container(String id, String version) {
        return new ModContainer(new net.neoforged.neoforgespi.language.IModInfo() {
            @Override
            public String getModId() {
                return id;
            }

            @Override
            public String getVersion() {
                return version;
            }
        });
    }

    /** The key = "value" pairs of every [[name]] table; enough of TOML for a mods file. */
    static List<Map<String, String>> tables(String toml, String name) {
        List<Map<String, String>> tables = new ArrayList<>();
        Map<String, String> current = null;
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                current = line.equals("[[" + name + "]]") ? new LinkedHashMap<>() : null;
                if (current != null) tables.add(current);
            } else if (current != null && line.contains("=") && !line.startsWith("#")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                // Only double-quoted values are unquoted, up to the last quote on the line, with
                // no escape handling. FML's TOML parser also reads literal, multi-line and escaped
                // strings.
                if (value.startsWith("\"") && value.lastIndexOf('"') > 0) value = value.substring(1, value.lastIndexOf('"'));
                current.put(line.substring(0, line.indexOf('=')).strip(), value);
            }
        }
        return tables;
    }

    /** The classes marked @Mod(modId) for the dedicated server, found as FML does by scanning. */
    private static List<Class<?>> modClasses(ModFile mod, String modId) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        for (String file : mod.classFiles()) {
            // Classes are found by searching their bytes for the annotation descriptor and then
            // loading them to read the annotation. FML reads @Mod from its scan data instead.
            if (!contains(mod.readBytes(file), MOD_ANNOTATION)) continue;
            Class<?> type = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, mod.classLoader());
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(modId)
                    && Arrays.asList(annotation.dist()).contains(Dist.DEDICATED_SERVER)) {
                found.add(type);
            }
        }
        return found;
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    /**
     * Stands in for the mod's login mixin (ServerLoginPacketListenerImplMixin), which NeoForge would
     * apply at the head of verifyLoginAndFinishConnectionSetup: the same LoginGate.check, asked again
     * every tick (50 ms) while it is pending, for at most 30 seconds; a refusal disconnects.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void login(ServerLoginPacketListenerImpl login, GameProfile profile) {
        try {
            Method check = Class.forName(LOGIN_GATE, true, mod.classLoader())
                    .getMethod("check", GameProfile.class, SocketAddress.class);
            CompletableFuture<Component> result = (CompletableFuture<Component>)
                    check.invoke(null, profile, login.getConnection().getRemoteAddress());
            for (int tick = 0; !result.isDone() && tick < 600; tick++) Thread.sleep(50);
            if (!result.isDone()) {
                login.disconnect(Component.literal("Took too long to log in"));
                return;
            }
            Component denial = result.getNow(null);
            if (denial != null) {
                login.disconnect(denial);
                return;
            }
        } catch (ClassNotFoundException e) {
            // A mod without the gate: nothing is injected.
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("The login check of " + profile.name() + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        login.verifyLoginAndFinishConnectionSetup(profile);
    }

    @Override
    protected void joined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    protected boolean chat(ServerPlayer player, String text) {
        return !NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled();
    }

    @Override
    public void playerLeaving(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    protected void stopping() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }

    /** NeoForge names nodes "modid.node", as typed. */
    @Override
    protected String permissionKey(String node) {
        return node;
    }

    /**
     * A permission mod: boolean nodes answer what the "perm" line set for the player, everything
     * else the node's default.
     */
    private static final class ConsolePermissions implements IPermissionHandler {
        private static final Identifier ID = Identifier.tryBuild("standin", "console_permissions");

        @Override
        public Identifier getIdentifier() {
            return ID;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
            Boolean set = player.getServer().getPlayerList().permission(player.getUUID(), node.getNodeName());
            return set != null && node.getType() == PermissionTypes.BOOLEAN ? (T) set
                    : node.getDefaultResolver().resolve(player, player.getUUID(), context);
        }
    }
}
