/*
 * Connects the server's lifecycle and player hooks to the shared StaffCore runtime. start builds a
 * platform and a runtime for a dedicated server and wires the game and server-list hooks. It
 * publishes both volatile fields only after enable succeeds, and stop clears them before anything
 * is torn down. Each hook method reads the fields once into locals, then does nothing or returns a
 * pass-through value while they are null, so events outside a successful start are ignored.
 */
package de.sysabex.staffcore.modded;

import com.mojang.brigadier.CommandDispatcher;

import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.StartupException;
import de.sysabex.staffcore.core.event.LoginAttempt;
import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ModdedStaffCore {

  private final ModdedPlatform.Loader loader;
  private final PluginLogger logger;
  private final Path dataDirectory;
  private final ClassLoader classLoader;

  /**
   * Written only by start and stop and read by the hook methods; volatile so those writes are
   * visible to whichever thread calls a hook. Both stay null until a start succeeds.
   */
  private volatile ModdedPlatform platform;
  private volatile StaffCoreRuntime runtime;

  public ModdedStaffCore(
      ModdedPlatform.Loader loader,
      PluginLogger logger,
      Path dataDirectory,
      ClassLoader classLoader) {
    this.loader = loader;
    this.logger = logger;
    this.dataDirectory = dataDirectory;
    this.classLoader = classLoader;
  }

  public void start(MinecraftServer server) {
    // Returning here leaves both fields null, so running() is false and every hook method stays a
    // no-op.
    if (!server.isDedicatedServer()) {
      logger.info("StaffCore only runs on dedicated servers, not in singleplayer worlds");
      return;
    }

    ModdedPlatform current = new ModdedPlatform(server, loader, logger, dataDirectory, classLoader);
    StaffCoreRuntime created = new StaffCoreRuntime(current);
    // The runtime is constructed from the platform, so the link back from platform to runtime can
    // only be made once both exist.
    current.attach(created);

    // The hooks are switched on before enable, and the catch below switches them off again if
    // enable throws.
    ModdedGame.activate(current, created.playerEvents().game());
    ModdedServerList.activate(current, created.playerEvents());
    try {
      created.enable();
      // The fields are assigned only after enable returns, so a failed start never exposes a
      // half-enabled runtime to the hooks.
      platform = current;
      runtime = created;
    } catch (StartupException ex) {
      logger.error("StaffCore could not start: " + ex.getMessage(), ex.getCause());
      ModdedGame.deactivate();
      ModdedServerList.deactivate();
      // The runtime is disabled and the scheduler shut down even though enable failed, so work
      // started during enable is stopped.
      created.disable();
      current.scheduler().shutdown();
    }
  }

  public void stop() {
    StaffCoreRuntime current = runtime;
    ModdedPlatform currentPlatform = platform;
    // The fields are cleared before teardown, so hooks arriving during stop see a stopped state.
    // The null checks let stop run even when start never published anything; hook deactivation
    // runs in every case.
    runtime = null;
    platform = null;
    if (current != null) {
      current.disable();
    }
    ModdedGame.deactivate();
    ModdedServerList.deactivate();
    if (currentPlatform != null) {
      currentPlatform.visibility().clear();
      currentPlatform.scheduler().shutdown();
    }
  }

  public boolean running() {
    return runtime != null;
  }

  public void commandsRebuilt(CommandDispatcher<CommandSourceStack> dispatcher) {
    ModdedPlatform current = platform;
    if (current != null) {
      // The dispatcher is a fresh tree after each rebuild, so the registered commands must be
      // applied to it again.
      current.commands().apply(dispatcher);
    }
  }

  /** Runs the pre-login check off the server thread and yields a kick message, if any. */
  public CompletableFuture<Component> checkLogin(
      UUID uniqueId, String name, String address) {
    ModdedPlatform current = platform;
    StaffCoreRuntime currentRuntime = runtime;
    if (current == null || currentRuntime == null) {
      // A null result means "no kick", so logins pass untouched while StaffCore is not running.
      return CompletableFuture.completedFuture(null);
    }
    // The lambda captures the locals rather than the fields, so a stop during the check does not
    // null out the runtime it is using.
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            LoginResult result =
                currentRuntime.playerEvents().fireLogin(new LoginAttempt(uniqueId, name, address));
            return result.allowed() ? null : current.texts().toNative(result.message());
          } catch (RuntimeException | LinkageError ex) {
            logger.error("Login check failed for " + name, ex);
            return null;
          }
        },
        current.scheduler().asyncExecutor());
  }

  /**
   * For a resolved InetSocketAddress this returns only the IP text, without the port. An
   * unresolved address or any other SocketAddress falls back to String.valueOf, which gives "null"
   * for a null argument.
   */
  public static String hostAddress(SocketAddress address) {
    if (address instanceof InetSocketAddress inet && inet.getAddress() != null) {
      return inet.getAddress().getHostAddress();
    }
    return String.valueOf(address);
  }

  public void join(ServerPlayer player) {
    ModdedPlatform current = platform;
    StaffCoreRuntime currentRuntime = runtime;
    if (current == null || currentRuntime == null) {
      return;
    }
    currentRuntime.playerEvents().fireJoin(new ModdedPlayer(current, player));
  }

  public void quit(ServerPlayer player) {
    ModdedPlatform current = platform;
    StaffCoreRuntime currentRuntime = runtime;
    if (current == null || currentRuntime == null) {
      return;
    }
    currentRuntime.playerEvents().fireQuit(new ModdedPlayer(current, player));
    // fireQuit runs first, so quit handlers still see the player's visibility entries before
    // forget removes the player as both viewer and target.
    current.visibility().forget(player.getUUID());
  }

  /** True while the message should reach the server's broadcast. */
  public boolean chat(ServerPlayer player, String message) {
    ModdedPlatform current = platform;
    StaffCoreRuntime currentRuntime = runtime;
    // When no chat handlers are registered, no ModdedPlayer is built and the message goes straight
    // to the broadcast.
    if (current == null || currentRuntime == null || !currentRuntime.playerEvents().hasChatHandlers()) {
      return true;
    }
    return currentRuntime.playerEvents().fireChat(new ModdedPlayer(current, player), message);
  }
}
