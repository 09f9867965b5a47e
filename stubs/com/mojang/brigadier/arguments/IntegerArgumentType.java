// Stand-in for Brigadier (no registry here serves it); written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within inclusive bounds. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Reads the whole word with Integer.parseInt and words errors its own way. Brigadier reads
        // only number characters, resets the cursor, and says "Integer must not be less than …".
        String token = reader.readToken();
        int value;
        try {
            value = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a whole number, got '" + token + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("The number may not be below " + minimum + ", got " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("The number may not be above " + maximum + ", got " + value);
        }
        return value;
    }
}
