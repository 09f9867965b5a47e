// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.StringReader;

/** Reads SNBT text, through Gson's lenient reader. */
public final class TagParser {

    private TagParser() {
    }

    /** One compound and then the end of the text, else an error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setStrictness(Strictness.LENIENT);
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                throw new CommandSyntaxException("Expected a compound: " + text);
            }
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new CommandSyntaxException("Unexpected text after the compound: " + text);
            }
            return new CompoundTag(element.getAsJsonObject());
        } catch (IOException | JsonParseException e) {
            throw new CommandSyntaxException("Malformed SNBT: " + e.getMessage());
        }
    }
}
