// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.stream.Stream;

/** Completion helpers. */
public interface SharedSuggestionProvider {

    /** Offers each candidate that starts with what has been typed, ignoring case. */
    static Suggestions suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        candidates.filter(c -> c.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.build();
    }
}
