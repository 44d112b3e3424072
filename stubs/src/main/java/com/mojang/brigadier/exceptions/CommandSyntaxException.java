// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (brigadier): not the real class; only what tc4modern calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A command that could not be parsed or run; the message names the input and where it went wrong. */
public class CommandSyntaxException extends Exception {
    public String rawMessage;
    public String input;
    public int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException at(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int from = Math.max(0, cursor - 10);
        return rawMessage + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
