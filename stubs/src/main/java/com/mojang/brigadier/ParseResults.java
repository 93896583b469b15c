// Stand-in for Brigadier's ParseResults (not served by any registry): written from BlockMemory's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(CommandContextBuilder<S> context, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    /** Where the parse stopped. */
    StringReader getReader() {
        return reader;
    }

    /** Why each child tried at the point where the parse stopped failed. */
    Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
