package de.sysabex.staffcore.modded;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.platform.CommandRegistrar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * StaffCore's commands as Brigadier trees.
 *
 * <p>Every command name and alias becomes a root literal; the rest of the line
 * is one greedy string that is split into arguments by hand.
 *
 * <p>A {@code requires} on the node hides the whole branch from senders without
 * the command's permission.
 */
public final class BrigadierCommands implements CommandRegistrar {

    /** Name of the greedy argument that carries the raw argument line. */
    private static final String ARGUMENTS = "arguments";

    private final ModdedPlatform platform;
    /**
     * Written from calling threads and iterated on the server thread by apply; copy-on-write lets
     * both run without a lock.
     */
    private final List<StaffCommand> commands = new CopyOnWriteArrayList<>();

    /** At most one resend in flight; a burst of changes sends the tree once. */
    private final AtomicBoolean resendPending = new AtomicBoolean();

    BrigadierCommands(ModdedPlatform platform) {
        this.platform = platform;
    }

    // ---- CommandRegistrar -----------------------------------------------

    /**
     * Adds the command's tree on the server thread. Re-registering a command
     * replaces its tree instead of failing.
     */
    @Override
    public void register(StaffCommand command) {
        // Listed at once, so a dispatcher rebuilt before the server-thread task runs still gets
        // this command from apply.
        commands.add(command);
        platform.onServerThread(() -> {
            add(platform.server().getCommands().getDispatcher(), command);
            resendLater();
        });
    }

    @Override
    public void unregisterAll() {
        // Snapshot taken before clearing, because the removal runs later on the server thread.
        List<StaffCommand> removed = new ArrayList<>(commands);
        commands.clear();
        platform.onServerThread(() -> {
            var root = platform.server().getCommands().getDispatcher().getRoot();
            for (StaffCommand command : removed)
                for (String label : labels(command)) BrigadierCommands.remove(root, label);
            resendLater();
        });
    }

    // ---- tree building ---------------------------------------------------

    /** Adds every registered command tree to the dispatcher, replacing existing roots of the same name. */
    public void apply(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Runs on every dispatcher rebuild, so registered commands survive a reload of the command
        // tree.
        for (StaffCommand command : commands) add(dispatcher, command);
    }

    /** The root label and every alias get the full tree. */
    private void add(CommandDispatcher<CommandSourceStack> dispatcher, StaffCommand command) {
        // Labels are lower-cased. A name and alias that differ only in case give the same label
        // twice, and the second tree replaces the first.
        for (String label : labels(command)) {
            // Clear first so re-registering replaces the old tree.
            remove(dispatcher.getRoot(), label);
            dispatcher.getRoot().addChild(node(command, label));
        }
    }

    private static List<String> labels(StaffCommand command) {
        List<String> labels = new ArrayList<>();
        labels.add(command.name().toLowerCase(Locale.ROOT));
        for (String alias : command.aliases()) labels.add(alias.toLowerCase(Locale.ROOT));
        return labels;
    }

    private LiteralCommandNode<CommandSourceStack> node(StaffCommand command, String label) {
        // The requires check runs before either executes branch, so without permission neither the
        // bare word nor the argument form is reachable.
        return Commands.literal(label)
                .requires(src -> allowed(command, src))
                // Bare word runs with an empty argument line.
                .executes(ctx -> run(command, label, ctx.getSource(), ""))
                .then(Commands.argument(ARGUMENTS, StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> suggest(command, label, ctx.getSource(), builder))
                        .executes(ctx -> run(command, label,
                                ctx.getSource(), StringArgumentType.getString(ctx, ARGUMENTS))))
                .build();
    }

    /**
     * Brigadier evaluates this per source, so the result is never cached.
     *
     * <p>Players are checked through the platform; other sources (the console)
     * through the source itself.
     */
    private boolean allowed(StaffCommand command, CommandSourceStack source) {
        String permission = command.permission();
        if (permission == null) return true;
        ServerPlayer player = source.getPlayer();
        return player != null
                ? platform.hasPermission(player, permission, command.permissionDefault())
                : ModdedPlatform.hasPermission(source, permission, command.permissionDefault());
    }

    private int run(StaffCommand command, String label, CommandSourceStack source, String line) {
        // Returns 1 as the success count, even when the command threw.
        try {
            command.execute(new CommandInvocation(
                    platform.wrap(source), label, CommandArguments.forExecution(line)));
        } catch (RuntimeException | LinkageError e) {
            // A failing command is logged instead of being passed on to Brigadier.
            platform.logger().error("Error in command /" + label, e);
        }
        return 1;
    }

    /**
     * Suggestions for the last word of the line:
     *
     * <ul>
     *   <li>the partial word is matched case-insensitively;</li>
     *   <li>the completion replaces the partial word instead of being appended
     *       to it.</li>
     * </ul>
     *
     * Errors are logged and yield the suggestions collected so far.
     */
    private CompletableFuture<Suggestions> suggest(StaffCommand command,
            String label, CommandSourceStack source, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        // Example: builder start 4 and remaining "alice bo" give args ["alice", "bo"], partial
        // "bo" and a new offset of 4 + 6 = 10.
        String[] args = CommandArguments.forSuggestions(remaining);
        // forSuggestions never returns an empty array, so the last index always exists.
        String partial = args[args.length - 1];
        // Offset at the START of the last word, so the completion replaces it.
        builder = builder.createOffset(builder.getStart() + CommandArguments.lastArgumentOffset(remaining));
        try {
            for (String suggestion : command.suggest(new CommandInvocation(
                    platform.wrap(source), label, args)))
                if (CommandArguments.matches(suggestion, partial)) builder.suggest(suggestion);
        } catch (RuntimeException | LinkageError e) {
            platform.logger().error("Error in tab completion of /" + label, e);
        }
        return builder.buildFuture();
    }

    /**
     * Resends the command tree to everyone online, so added or removed
     * commands reach the clients.
     *
     * <p>Calls made in a burst send the tree once.
     */
    private void resendLater() {
        // Only the first caller of a burst schedules the resend; later callers return here.
        if (!resendPending.compareAndSet(false, true)) return;
        // Queued on the server thread, so every change made before the task runs is in the tree it
        // sends.
        platform.server().execute(() -> {
            // Cleared before sending, so a change made during the send schedules a new resend.
            resendPending.set(false);
            for (ServerPlayer player : platform.server().getPlayerList().getPlayers())
                platform.server().getCommands().sendCommands(player);
        });
    }

    // ---- removal ---------------------------------------------------------

    /**
     * Removes a command tree from a dispatcher root.
     *
     * <p>Brigadier keeps a node's children in three maps ({@code children},
     * {@code literals}, {@code arguments}) without a public way to remove an
     * entry, so they are edited through reflection.
     */
    static void remove(RootCommandNode<CommandSourceStack> root, String name) {
        // A name that is not present needs no reflection.
        if (root.getChild(name) == null) return;
        try {
            // All three maps drop the name, so no map keeps the old node.
            for (String field : new String[]{"children", "literals", "arguments"}) {
                Field f = CommandNode.class.getDeclaredField(field);
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, ?> map = (Map<String, ?>) f.get(root);
                map.remove(name);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflection failure becomes an IllegalStateException. It is thrown from
            // register's server-thread task, from apply and from unregisterAll's task.
            throw new IllegalStateException("Cannot replace command /" + name, e);
        }
    }
}
