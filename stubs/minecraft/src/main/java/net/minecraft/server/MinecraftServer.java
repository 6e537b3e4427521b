// Stand-in for Minecraft's MinecraftServer: one server thread that runs queued tasks, three levels,
// the player list, the command dispatcher, the console and the server-list answer. There are no
// ticks, chunks or network.
package net.minecraft.server;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements CommandSource {
    private final boolean dedicated;
    private final Consumer<String> out;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    /** Upgrades nothing: this game has only its own data version. */
    private volatile DataFixer fixerUpper = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    /** {@code out} receives every line the server prints. */
    public MinecraftServer(boolean dedicated, Consumer<String> out) {
        this.dedicated = dedicated;
        this.out = out;
        for (String name : new String[]{"overworld", "the_nether", "the_end"}) {
            ResourceKey<Level> key = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                    Identifier.tryBuild("minecraft", name));
            levels.put(key, new ServerLevel(this, key));
        }
        thread = new Thread(this::runTasks, "Server thread");
        thread.start();
    }

    private void runTasks() {
        while (running || !tasks.isEmpty()) {
            try {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException | LinkageError e) {
                log("[Server thread] task failed: " + e);
            }
        }
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Queues the task for the server thread, also when called from it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs on the server thread and waits for the result (at once when already there). */
    public <T> T submitAndWait(Supplier<T> task) {
        if (isSameThread()) return task.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException | LinkageError e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Server task failed", e);
        }
    }

    public void runAndWait(Runnable task) {
        submitAndWait(() -> {
            task.run();
            return null;
        });
    }

    /** The console's source: operator level 4, named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        // Minecraft gives the console source the overworld and its spawn position, and takes its
        // level from the op-permission-level setting; here no position is given and the level is
        // fixed at 4.
        return new CommandSourceStack(this, null, "Server", PermissionSet.ofLevel(4), this);
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The answer to a server-list ping. */
    public ServerStatus getStatus() {
        return buildServerStatus();
    }

    /** The game builds this answer now and then and keeps it; here it is built for every ping. */
    private ServerStatus buildServerStatus() {
        // The description, the limit of 20 players, the missing favicon and the unenforced secure
        // chat are fixed, and the protocol number is 0, whereas Minecraft takes the motd, player
        // limit and icon from its settings and sends its real protocol number.
        return new ServerStatus(Component.literal("A Minecraft Server"),
                Optional.of(new ServerStatus.Players(20, playerList.getPlayers().size())),
                Optional.of(new ServerStatus.Version(SharedConstants.getCurrentVersion().name(), 0)),
                Optional.empty(), false);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public void setFixerUpper(DataFixer fixerUpper) {
        this.fixerUpper = fixerUpper;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.values().iterator().next();
    }

    /** Called by the player list before a player is removed; loaders hook in here. */
    public void playerLeaving(ServerPlayer player) {
    }

    /** Prints a line on the server console. */
    public void log(String line) {
        out.accept(line);
    }

    /** Runs what is queued, then ends the server thread. */
    public void halt() {
        running = false;
        try {
            thread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        log(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        // Fixed false here; Minecraft's dedicated server reads broadcast-console-to-ops from its
        // properties, which is true by default.
        return false;
    }
}
