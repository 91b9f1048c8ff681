// Stand-in for Brigadier's ParseResults: the parsed context, the input and what will run.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/**
 * Holds a built context and one error message, where Brigadier holds a context builder and
 * per-node exceptions.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Command<S> command;
    private final String error;

    public ParseResults(CommandContext<S> context, StringReader reader, Command<S> command, String error) {
        this.context = context;
        this.reader = reader;
        this.command = command;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    Command<S> getCommand() {
        return command;
    }

    String getError() {
        return error;
    }
}
