// Stand-in for Fabric (no registry here serves it); written from this project's callers.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import net.fabricmc.api.ModInitializer;

/** Finds the mods on the class path by their fabric.mod.json and starts them. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Creates each mod's main entrypoints and calls their onInitialize. */
    public static void load(Path gameDir) throws IOException, ReflectiveOperationException {
        instance = new FabricLoader(gameDir);
        ClassLoader classes = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(classes.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(in).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                // An entry is a class name, or an object whose "value" is one.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Class<? extends ModInitializer> type = Class.forName(name, true, classes).asSubclass(ModInitializer.class);
                type.getDeclaredConstructor().newInstance().onInitialize();
            }
        }
    }
}
