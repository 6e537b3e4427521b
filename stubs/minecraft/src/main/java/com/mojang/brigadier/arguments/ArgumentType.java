// Stand-in for brigadier's ArgumentType: turns the text an argument covers into its value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Whether the argument takes the whole rest of the line rather than one word. */
    boolean greedy();

    /**
     * Brigadier parses from a StringReader instead, choosing itself how far to read.
     */
    T parse(String text);
}
