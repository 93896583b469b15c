// Stand-in for Brigadier's CommandDispatcher (not served by any registry): written from BlockMemory's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, source -> true) {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public void parse(StringReader reader, CommandContextBuilder<S> context) {
        }
    };

    /** Adds the literal to the root; a literal of the same name is merged with the existing one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        List<ParsedCommandNode<S>> nodes = parse.getContext().getNodes();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw error(nodes.isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
        }
        // Only the last parsed node's command runs; the redirects, forks and result consumers that
        // Brigadier handles here do not exist in this stub.
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getNode().getCommand();
        if (command == null) {
            throw error("Unknown command", reader);
        }
        return command.run(parse.getContext().build(reader.getString()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, original, contextSoFar.getSource())) {
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw error("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withNode(child);
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            if (best == null || better(result, best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(contextSoFar, original, errors);
    }

    /** A visible literal matching the next word exactly, or else every visible argument child. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader, S source) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? remaining : remaining.substring(0, space));
        // A literal that matches but fails canUse falls back to the argument children here,
        // whereas Brigadier returns only that literal and then skips it as unusable.
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode && child.canUse(source)) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** A parse that read all the input wins, then the one that got further, then one without errors. */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead();
        boolean bDone = !b.getReader().canRead();
        if (aDone != bDone) {
            return aDone;
        }
        // Ranking by cursor is this stub's own step: Brigadier orders only by whether all input
        // was read, then by having no exceptions, and keeps the first on a tie.
        if (a.getReader().getCursor() != b.getReader().getCursor()) {
            return a.getReader().getCursor() > b.getReader().getCursor();
        }
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }

    private static CommandSyntaxException error(String text, StringReader reader) {
        return new SimpleCommandExceptionType(() -> text).createWithContext(reader);
    }
}
