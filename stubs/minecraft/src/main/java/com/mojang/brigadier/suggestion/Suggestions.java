// Stand-in for brigadier's Suggestions: the completions and where in the line they start.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain texts and a start offset, not brigadier's StringRange and Suggestion objects.
 */
public record Suggestions(int start, List<String> texts) {
    public static Suggestions empty() {
        return new Suggestions(0, List.of());
    }
}
