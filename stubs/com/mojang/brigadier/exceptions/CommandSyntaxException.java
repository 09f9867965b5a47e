// Stand-in for Brigadier (no registry here serves it); written from this project's callers.
package com.mojang.brigadier.exceptions;

/** Bad or forbidden command input, or text that does not parse; the message is shown as it is. */
public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
