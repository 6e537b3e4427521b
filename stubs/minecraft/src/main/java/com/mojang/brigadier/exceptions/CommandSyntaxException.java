// Stand-in for brigadier's CommandSyntaxException, only what the stand-in dispatcher throws.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message, where brigadier takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
