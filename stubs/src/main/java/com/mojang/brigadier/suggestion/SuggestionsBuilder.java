// Stand-in for Brigadier's SuggestionsBuilder (not served by any registry): written from BlockMemory's callers.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    /** The typed text from the start to the end of the input. */
    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder createOffset(int start) {
        return new SuggestionsBuilder(input, start);
    }

    /** Adds a suggestion, unless it is exactly what is already typed. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) {
            result.add(text);
        }
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        List<String> texts = new ArrayList<>(new LinkedHashSet<>(result));
        texts.sort(String::compareToIgnoreCase);
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(texts)));
    }
}
