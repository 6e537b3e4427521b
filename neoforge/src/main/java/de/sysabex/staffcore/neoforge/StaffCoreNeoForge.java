/*
 * Creates one ModdedStaffCore when the mod is constructed, hands it to LoginGate for the login
 * mixin, and wires NeoForge bus events to it: permission gathering registers the nodes, server
 * start and stopping drive the core's lifecycle, and command registration, join, quit and chat are
 * forwarded. The core only runs from ServerStartedEvent on, and LoginGate lets every login through
 * until then. Permission nodes live in one shared static map: nodes() fills it and the loader's
 * permission lookup reads it, both under the class lock.
 */
package de.sysabex.staffcore.neoforge;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.modded.KnownPermissions;
import de.sysabex.staffcore.modded.ModdedPlatform;
import de.sysabex.staffcore.modded.ModdedStaffCore;
import de.sysabex.staffcore.modded.PermissionDefaults;
import de.sysabex.staffcore.modded.Slf4jPluginLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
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
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import org.slf4j.LoggerFactory;

/** NeoForge entry point: a dedicated-server mod that runs the core. */
@Mod(value = "staffcore", dist = Dist.DEDICATED_SERVER)
public final class StaffCoreNeoForge {
    /**
     * Keyed by the full permission string, prefix included. It is a plain HashMap, so every access
     * synchronizes on StaffCoreNeoForge.class.
     */
    private static final Map<String, PermissionNode<Boolean>> NODES = new HashMap<>();

    public StaffCoreNeoForge() {
        ModdedStaffCore core = new ModdedStaffCore(
                new NeoForgeLoaderInfo(),
                new Slf4jPluginLogger(LoggerFactory.getLogger("StaffCore")),
                FMLPaths.CONFIGDIR.get().resolve("staffcore"),
                StaffCoreNeoForge.class.getClassLoader());
        // Assigned before any listener is registered, so the login mixin can reach the core even
        // before the server has started; the core reports not running until then.
        LoginGate.core = core;

        NeoForge.EVENT_BUS.addListener((PermissionGatherEvent.Nodes event) -> event.addNodes(nodes()));
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> core.start(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> core.stop());
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> core.commandsRebuilt(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) core.join(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) core.quit(player);
        });
        NeoForge.EVENT_BUS.addListener((ServerChatEvent event) -> {
            // The core's return value decides whether the message goes out: false cancels the chat
            // event.
            if (!core.chat(event.getPlayer(), event.getRawText()))
                event.setCanceled(true);
        });
    }

    /**
     * Builds the nodes only on the first call, while the map is empty, so later calls return the
     * same node instances that permission() looks up. It returns a copy so the caller never
     * iterates the shared map outside the lock.
     */
    private static synchronized Iterable<PermissionNode<?>> nodes() {
        if (NODES.isEmpty()) {
            for (String permission : KnownPermissions.ALL) {
                // PermissionNode takes namespace and path separately, so the 10 characters of
                // "staffcore." are dropped; this expects every known permission to start with that
                // prefix.
                String node = permission.substring("staffcore.".length());
                // The default value comes from PermissionDefaults with the player's operator
                // status; a null player, as for an offline UUID, counts as non-operator.
                NODES.put(permission, new PermissionNode<>("staffcore", node, PermissionTypes.BOOLEAN,
                        (player, uuid, context) -> PermissionDefaults.resolve(permission, null,
                                player != null && ModdedPlatform.isOperator(player.permissions()), false)));
            }
        }
        return new ArrayList<>(NODES.values());
    }

    /** Asks the active permission handler for known nodes, unless it is NeoForge's default handler. */
    private static final class NeoForgeLoaderInfo implements ModdedPlatform.Loader {
        @Override
        public PlatformType type() {
            return PlatformType.NEOFORGE;
        }

        @Override
        public String name() {
            return "NeoForge";
        }

        @Override
        public String version() {
            // Falls back to "unknown" when no mod container with the id "neoforge" is found.
            return ModList.get().getModContainerById("neoforge")
                    .map(ModContainer::getModInfo)
                    .map(info -> info.getVersion().toString())
                    .orElse("unknown");
        }

        @Override
        public Boolean permission(ServerPlayer player, String permission) {
            // Read under the same lock as nodes(). It stays null when the gather event has not yet
            // run nodes() or the string is not in KnownPermissions.
            PermissionNode<Boolean> node;
            synchronized (StaffCoreNeoForge.class) {
                node = NODES.get(permission);
            }
            // In both of these cases the method returns null rather than a Boolean, so no value
            // from NeoForge is passed on.
            if (node == null || DefaultPermissionHandler.IDENTIFIER.equals(PermissionAPI.getActivePermissionHandler()))
                return null;
            return PermissionAPI.getPermission(player, node);
        }

        @Override
        public boolean allowFlight(ServerPlayer player) {
            return player.mayFly();
        }

        @Override
        public void setAllowFlight(ServerPlayer player, boolean allow) {
            player.getAbilities().mayfly = allow;
            // Revoking flight from a player who is airborne also stops the current flight, and
            // onUpdateAbilities then pushes the changed abilities to the client.
            if (!player.mayFly()) player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }
}
