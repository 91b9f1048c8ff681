// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses input and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new HashMap<>();
        String[] error = {null};
        Command<S> found = parseNodes(root, reader, source, arguments, error);
        return new ParseResults<>(new CommandContext<>(source, arguments), reader, found,
                found != null ? null : error[0] != null ? error[0] : UNKNOWN);
    }

    /** Depth first; a child is only reachable when its requirement holds for the source. */
    private Command<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
                                  Map<String, Object> arguments, String[] error) {
        int start = reader.getCursor();
        // This stub returns the first executable command found depth first and keeps only the last
        // syntax error. Brigadier instead ranks every matching branch, and when a literal matches
        // it tries only that literal.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Object value;
            try {
                if (child.getType() == null) {
                    if (!reader.getString().startsWith(child.getName(), start)) {
                        continue;
                    }
                    reader.setCursor(start + child.getName().length());
                    value = null;
                } else {
                    value = child.getType().parse(reader);
                }
            } catch (CommandSyntaxException e) {
                error[0] = e.getMessage();
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                error[0] = "Expected whitespace to end one argument, but found trailing data";
                continue;
            }
            if (value != null) {
                arguments.put(child.getName(), value);
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    return child.getCommand();
                }
                continue;
            }
            reader.skip();
            Command<S> found = parseNodes(child, reader, source, arguments, error);
            if (found != null) {
                return found;
            }
            if (value != null) {
                arguments.remove(child.getName());
            }
        }
        reader.setCursor(start);
        return null;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getCommand() == null) {
            // Brigadier throws its built-in dispatcher exceptions here; this stub throws a plain
            // CommandSyntaxException carrying the stored message.
            throw new CommandSyntaxException(parse.getError());
        }
        return parse.getCommand().run(parse.getContext());
    }
}
