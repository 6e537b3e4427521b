// Stand-in for brigadier's StringArgumentType, only the greedy form StaffCore uses (plus one word).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public boolean greedy() {
        return greedy;
    }

    /**
     * Returns the text unchanged; brigadier's parse reads from a StringReader instead.
     */
    @Override
    public String parse(String text) {
        return text;
    }
}
