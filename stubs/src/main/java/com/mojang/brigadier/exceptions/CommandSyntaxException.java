// Stand-in for Brigadier's syntax exception: a command error with a plain message and where in the input it happened (written from the mod's calls).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandExceptionType getType() {
        return type;
    }

    public Message getRawMessage() {
        return message;
    }

    // The input being read when the error happened, or null if none was given.
    public String getInput() {
        return input;
    }

    // Position in the input, or -1 if none was given.
    public int getCursor() {
        return cursor;
    }
}
