// Stand-in for Brigadier's CommandSyntaxException (not served by any registry): written from BlockMemory's callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then " at position N: ...<up to 10 chars before the cursor><--[HERE]" when the input is known. */
    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) {
            return text;
        }
        int end = Math.min(input.length(), cursor);
        return text + " at position " + cursor + ": " + (end > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }

    public Message getRawMessage() {
        return message;
    }
}
