// Stand-in for brigadier's CommandDispatcher: a command tree that runs a line word by word and
// completes the last word. Literals match whole words; an argument takes the next word, or the
// rest of the line when greedy.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Splits on single spaces and takes the first usable child in insertion order, so an argument
     * added before a literal wins even when the word matches that literal; brigadier picks a
     * matching literal before any argument.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        String rest = input;
        while (true) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            CommandNode<S> matched = null;
            boolean consumedAll = space < 0;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child instanceof LiteralCommandNode<S> && child.getName().equals(word)) {
                    matched = child;
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    ArgumentType<?> type = argument.getType();
                    arguments.put(argument.getName(), type.parse(type.greedy() ? rest : word));
                    consumedAll |= type.greedy();
                    matched = child;
                }
                if (matched != null) break;
            }
            if (matched == null) {
                throw new CommandSyntaxException(node == root ? "Unknown command: " + word
                        : "Incorrect argument for command: " + word);
            }
            node = matched;
            if (consumedAll) break;
            rest = rest.substring(space + 1);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completions for the last word of {@code input}, as the client asks while typing. */
    public CompletableFuture<Suggestions> suggest(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int position = 0;
        while (true) {
            String rest = input.substring(position);
            int space = rest.indexOf(' ');
            CommandNode<S> next = null;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, position);
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                // Returns this argument's suggestions alone and drops those of its literal
                // siblings, where brigadier merges the suggestions of every child.
                if (child instanceof ArgumentCommandNode<S, ?> argument
                        && (space < 0 || argument.getType().greedy())) {
                    // The argument under the cursor answers for itself.
                    return argument.getCustomSuggestions() == null ? builder.buildFuture()
                            : argument.getCustomSuggestions().getSuggestions(
                                    new CommandContext<>(source, arguments), builder);
                }
                // The prefix test here is case-sensitive, where brigadier compares lowercased
                // text.
                if (space < 0 && child instanceof LiteralCommandNode<S> && child.getName().startsWith(rest)) {
                    builder.suggest(child.getName());
                } else if (space >= 0 && next == null) {
                    String word = rest.substring(0, space);
                    if (child instanceof LiteralCommandNode<S> && child.getName().equals(word)) next = child;
                    if (child instanceof ArgumentCommandNode<S, ?> argument) {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                    }
                }
            }
            if (space < 0) return builder.buildFuture();
            if (next == null) return CompletableFuture.completedFuture(Suggestions.empty());
            node = next;
            position += space + 1;
        }
    }
}
