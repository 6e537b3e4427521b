/*
 * Sets up the StaffCore server module on Fabric by building one ModdedStaffCore and routing Fabric
 * events into it, so every callback below shares that single core instance. The core gets loader
 * info, an SLF4J logger named "StaffCore", a "staffcore" folder inside Fabric's config directory
 * and this class's class loader. It starts once the server has started and stops when the server
 * begins stopping. While it is not running, logins pass unchecked. Command rebuilds, player joins
 * and quits, and chat messages are handed to the core as they happen.
 */
package de.sysabex.staffcore.fabric;

import com.mojang.authlib.GameProfile;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.modded.ModdedPlatform;
import de.sysabex.staffcore.modded.ModdedStaffCore;
import de.sysabex.staffcore.modded.Slf4jPluginLogger;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * Fabric server entry point: creates the core and wires it into Fabric's
 * lifecycle, command, login, connection and chat events.
 */
public final class StaffCoreFabric implements DedicatedServerModInitializer {

    @Override
    public void onInitializeServer() {
        ModdedStaffCore core = new ModdedStaffCore(
                new FabricLoaderInfo(),
                new Slf4jPluginLogger(LoggerFactory.getLogger("StaffCore")),
                FabricLoader.getInstance().getConfigDir().resolve("staffcore"),
                StaffCoreFabric.class.getClassLoader());

        // core::start receives the started server instance; stop takes no arguments, so the
        // stopping callback drops the server.
        ServerLifecycleEvents.SERVER_STARTED.register(core::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> core.stop());

        // Runs each time Fabric fires command registration, so the core's commands are put into
        // every freshly built dispatcher; the build context and selection are not used.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, ctx, sel) -> core.commandsRebuilt(dispatcher));

        // The login is held until the login check completes; a non-null
        // message refuses the connection with that message.
        ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) -> {
            // Before start or after stop the hook returns without waiting, so the login goes ahead
            // unchecked.
            if (!core.running()) return;
            // Without both an authenticated profile and a connection nothing is awaited and the
            // login continues.
            GameProfile profile = handler.authenticatedProfile;
            Connection connection = handler.getPacketContext().get(PacketContext.CONNECTION);
            if (profile != null && connection != null) {
                // The synchronizer keeps the login paused until the future from checkLogin
                // completes; the check gets the player's UUID, name and the host part of the
                // remote address.
                synchronizer.waitFor(core.checkLogin(profile.id(), profile.name(),
                        ModdedStaffCore.hostAddress(connection.getRemoteAddress())).thenAccept(message -> {
                    if (message != null) handler.disconnect(message);
                }));
            }
        });

        // Join and disconnect hand the ServerPlayer itself to the core.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> core.join(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> core.quit(handler.player));
        // The boolean from core.chat is this event's answer, so false blocks the message; the core
        // sees the signed plain text.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(
                (message, player, params) -> core.chat(player, message.signedContent()));
    }

    /**
     * Describes the Fabric loader to the shared modded platform: type, display name, a combined
     * version string and a tri-state permission lookup.
     */
    private static final class FabricLoaderInfo implements ModdedPlatform.Loader {
        @Override public PlatformType type() { return PlatformType.FABRIC; }
        @Override public String name() { return "Fabric"; }

        /** Loader first, "(Fabric API x)" after — one line answers both questions. */
        @Override
        public String version() {
            // For a loader version L and an API version A the result is "L (Fabric API A)";
            // without the fabric-api mod it is just L.
            String loader = version("fabricloader");
            String api = version("fabric-api");
            return api == null ? loader : loader + " (Fabric API " + api + ")";
        }

        /**
         * Reads the friendly version from the mod's metadata; a mod id that is not loaded gives
         * null.
         */
        private static String version(String modid) {
            return FabricLoader.getInstance().getModContainer(modid)
                    .map(mc -> mc.getMetadata().getVersion().getFriendlyString())
                    .orElse(null);
        }

        @Override
        public Boolean permission(ServerPlayer player, String node) {
            // Nodes that cannot become an identifier give null, which means no answer from Fabric
            // rather than a denial.
            Identifier id = StaffCoreFabric.permissionId(node);
            if (id == null) return null;
            var state = player.checkPermission(id);
            // DEFAULT (nothing set) becomes null so the caller can fall back; TRUE and FALSE
            // become the matching Boolean.
            return state == TriState.DEFAULT ? null : state.get();
        }
    }

    /**
     * Maps a permission node onto an identifier — {@code staffcore.ban} becomes
     * {@code staffcore:ban}.
     *
     * <p>Only the <em>first</em> dot becomes the namespace separator. Nodes
     * without a dot, or starting or ending with it, map to null.
     */
    static Identifier permissionId(String node) {
        // For "staffcore.command.reload" the dot is at index 9, so the namespace is "staffcore"
        // and the path is "command.reload".
        int dot = node.indexOf('.');
        // "ban" (dot −1), ".ban" (dot 0) and "ban." (dot at the last index) all return null here;
        // tryBuild also gives null for characters an identifier does not allow.
        if (dot <= 0 || dot == node.length() - 1) return null;
        return Identifier.tryBuild(node.substring(0, dot), node.substring(dot + 1));
    }
}
