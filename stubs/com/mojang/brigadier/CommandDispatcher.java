// Stand-in for Brigadier (no registry here serves it); written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** The registered command tree: parses and runs lines, and completes partial ones. */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", s -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            node = parseChild(node, reader, context);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** Completions for the last, partly typed word of {@code input}. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Real Brigadier builds completions from ParseResults and returns a CompletableFuture;
        // this stub answers at once from the raw line.
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        while (reader.getRemaining().contains(" ")) {
            node = parseChild(node, reader, context);
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(reader.getRemaining());
        for (CommandNode<S> child : next(node).getChildren()) {
            if (child.canUse(source)) {
                child.listSuggestions(context, builder);
            }
        }
        return builder.build();
    }

    private CommandNode<S> next(CommandNode<S> node) {
        return node.getRedirect() != null ? node.getRedirect() : node;
    }

    /** Reads one word among the usable children of {@code node} and the space after it. */
    private CommandNode<S> parseChild(CommandNode<S> node, StringReader reader, CommandContext<S> context)
        throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException argumentError = null;
        // Takes the first usable child that parses, in child order. Brigadier instead considers
        // only a literal matching the word when one exists, otherwise every relevant child, and
        // keeps the best parse.
        for (CommandNode<S> child : next(node).getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue; // a forbidden node is as good as absent
            }
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Unexpected text at position " + reader.getCursor() + ": "
                        + reader.getRemaining());
                }
                if (reader.canRead()) {
                    reader.skip();
                }
                return child;
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                if (child instanceof ArgumentCommandNode) {
                    argumentError = e;
                }
            }
        }
        if (argumentError != null) {
            throw argumentError;
        }
        throw new CommandSyntaxException("Unknown or incomplete command at position " + start + ": "
            + reader.getString());
    }
}
