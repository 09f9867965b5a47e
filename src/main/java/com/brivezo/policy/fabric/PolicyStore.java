/*
 * Persists a Policy as a pretty-printed JSON file and rebuilds one from it. When the file is
 * absent, load creates it from a default Policy. Otherwise load reads the features map, three
 * integer caps and a message, then saves again so the file is rewritten in the full layout that
 * save produces. A file that cannot be read or parsed yields a default Policy and is left on disk
 * as it is. Write failures are only logged.
 */
package com.brivezo.policy.fabric;

import com.brivezo.policy.common.Policy;
import com.brivezo.policy.common.PolicyFeature;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Loads and saves the policy file. Tolerant on read: unknown feature ids are logged and ignored,
 * a missing file is written out fully populated, and an unreadable file falls back to allowing everything.
 */
final class PolicyStore {
    /**
     * HTML escaping is off so that characters such as < or & in the message are written literally
     * rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;
    private final Logger log;

    PolicyStore(Path file, Logger log) {
        this.file = file;
        this.log = log;
    }

    Path file() {
        return file;
    }

    /**
     * Values start from new Policy(), so features missing from the file keep that default, and a
     * listed feature whose value is not a JSON boolean is set to allowed.
     */
    Policy load() {
        Policy policy = new Policy();
        if (!Files.exists(file)) {
            save(policy);
            log.info("Buildprint Policy: wrote {} with everything allowed. Turn features off there or with /buildprintpolicy.", file);
            return policy;
        }

        try {
            // A syntax error, or a top level that is not a JSON object, throws a RuntimeException
            // that the catch below handles.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();

            if (root.has("features") && root.get("features").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("features").entrySet()) {
                    PolicyFeature f = PolicyFeature.byId(entry.getKey());
                    if (f == null) {
                        log.warn("Buildprint Policy: unknown feature '{}' in {}, ignored", entry.getKey(), file);
                    } else {
                        policy.setAllowed(f, readBool(entry.getValue(), true));
                    }
                }
            }

            // A missing or non-numeric cap reads as 0, which is the no-cap value.
            policy.setPrinterMaxBlocksPerTick(readInt(root.get("printer_max_blocks_per_tick")));
            policy.setPrinterMaxRange(readInt(root.get("printer_max_range")));
            policy.setPasteMaxBlocks(readInt(root.get("paste_max_blocks")));

            JsonElement message = root.get("message");
            // Any primitive is taken as text, so a number or boolean becomes its string form,
            // while a missing or null value clears the note.
            policy.setMessage(message != null && message.isJsonPrimitive() ? message.getAsString() : "");
        } catch (IOException | RuntimeException e) {
            log.error("Buildprint Policy: could not read {}, allowing everything until it's fixed: {}", file, e.toString());
            // Returning here skips the write-back, so the unreadable file is not overwritten with
            // defaults.
            return new Policy();
        }

        // Write back so the file always shows every current feature and any defaults we applied.
        save(policy);
        return policy;
    }

    void save(Policy policy) {
        JsonObject features = new JsonObject();
        // Only known features are written, so this rewrite adds entries for new features and drops
        // any unknown ids that load warned about.
        for (PolicyFeature f : PolicyFeature.values()) {
            features.addProperty(f.id(), policy.allows(f));
        }

        JsonObject root = new JsonObject();
        root.add("features", features);
        root.addProperty("printer_max_blocks_per_tick", policy.printerMaxBlocksPerTick());
        root.addProperty("printer_max_range", policy.printerMaxRange());
        root.addProperty("paste_max_blocks", policy.pasteMaxBlocks());
        root.addProperty("message", policy.message());

        try {
            // Missing parent directories are created first. An IOException here or during the
            // write is logged and not rethrown, so callers cannot tell that the save failed.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Buildprint Policy: could not save {}: {}", file, e.toString());
        }
    }

    /**
     * Returns fallback unless the element is a JSON boolean.
     */
    private static boolean readBool(JsonElement e, boolean fallback) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
    }

    /**
     * Returns 0 unless the element is a JSON number.
     */
    private static int readInt(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
    }
}
