// Stand-in for Brigadier's Suggestions (not served by any registry): written from BlockMemory's callers.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    Suggestions(List<String> list) {
        this.list = list;
    }

    /** The suggested texts, without repeats, sorted ignoring case. */
    public List<String> getList() {
        return list;
    }
}
