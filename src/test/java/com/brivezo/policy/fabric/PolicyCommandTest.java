/*
 * Exercises the policy commands through TestServer's console, whose run returns the lines a
 * command printed. Each test starts a server in its own temporary folder and changes the policy by
 * command or by editing config/buildprint-policy.json. It then checks both the printed replies and
 * the file, parsed with Gson. Both command names, bppolicy and buildprintpolicy, lead to the same
 * handlers.
 */
package com.brivezo.policy.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The policy file and the commands, through the stand-in server as it loads the mod. */
class PolicyCommandTest {
    @TempDir
    Path folder;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(folder);
    }

    @AfterEach
    void stop() {
        t.server.stop();
    }

    private JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(t.policyFile())).getAsJsonObject();
    }

    @Test
    void startWritesTheFileWithEverythingAllowedAndRegistersBothCommands() throws Exception {
        JsonObject file = file();
        // A fresh start writes all 8 features as true and a paste budget of 0, which the status
        // shows as no cap.
        assertEquals(8, file.getAsJsonObject("features").size());
        file.getAsJsonObject("features").entrySet().forEach(e -> assertTrue(e.getValue().getAsBoolean(), e.getKey()));
        assertEquals(0, file.get("paste_max_blocks").getAsInt());
        // Both names print the same header line, so the alias reaches the same status output.
        assertEquals("Buildprint Policy", t.run("buildprintpolicy").get(0));
        assertEquals("Buildprint Policy", t.run("bppolicy").get(0));
    }

    @Test
    void fileIsReadTolerantlyAndWrittenBackWhole() throws Exception {
        // The file mixes bad inputs: an unknown key, a string where a boolean or number belongs,
        // and a number as the message. drag_place is read as off and "printer": "no" falls back to
        // allowed. "fast" gives no speed cap, range 3 is kept, and 42 is shown as the note.
        Files.writeString(t.policyFile(), """
            {"features": {"drag_place": false, "nope": false, "printer": "no"},
             "printer_max_blocks_per_tick": "fast", "printer_max_range": 3, "message": 42}""");
        t.run("bppolicy reload");
        List<String> status = t.run("bppolicy");
        assertTrue(status.contains("  Drag place: off  drag_place"));
        assertTrue(status.contains("  Printer: allowed  printer"));
        assertTrue(status.contains("  Printer speed cap: none"));
        assertTrue(status.contains("  Printer range cap: 3 blocks"));
        assertTrue(status.contains("  Note: 42"));
        // Reload writes the file back whole: "nope" is dropped, all 8 features are present, and
        // unreadable or missing caps are written as 0.
        JsonObject file = file();
        assertFalse(file.getAsJsonObject("features").has("nope"));
        assertEquals(8, file.getAsJsonObject("features").size());
        assertEquals(0, file.get("printer_max_blocks_per_tick").getAsInt());
        assertEquals(0, file.get("paste_max_blocks").getAsInt());

        // A broken file allows everything and is left for its owner to fix.
        Files.writeString(t.policyFile(), "{\"features\": ");
        // Broken JSON makes the policy allow everything, and the file is left byte for byte as it
        // was.
        t.run("bppolicy reload");
        assertTrue(t.run("bppolicy").contains("  Drag place: allowed  drag_place"));
        assertEquals("{\"features\": ", Files.readString(t.policyFile()));
    }

    @Test
    void statusListsFeaturesCapsNoteAndPlayers() {
        t.run("bppolicy disable paste");
        t.run("bppolicy printer-range 2");
        t.server.join("Alex");
        List<String> status = t.run("buildprintpolicy status");
        // 14 lines: the header at 0, the 8 features at 1-8 (paste last), the three caps at 9-11,
        // the note at 12 and the player count at 13. The count uses "player" for one.
        assertEquals(14, status.size());
        assertEquals("  Paste: off  paste", status.get(8));
        assertEquals("  Printer speed cap: none", status.get(9));
        assertEquals("  Printer range cap: 2 blocks", status.get(10));
        assertEquals("  Paste size cap: none", status.get(11));
        assertEquals("  Note: none", status.get(12));
        assertEquals("  0 of 1 online player run Buildprint.", status.get(13));
    }

    @Test
    void enableAndDisableTakeAnyFormOfAnIdAndRefuseUnknownOnes() throws Exception {
        // "Drag-Place" and "DRAG_PLACE" both reach drag_place, so case and hyphen versus
        // underscore don't matter.
        assertEquals(List.of("Drag place is now turned off. Sent to 0 players with Buildprint."),
            t.run("bppolicy disable Drag-Place"));
        assertFalse(file().getAsJsonObject("features").get("drag_place").getAsBoolean());
        t.run("buildprintpolicy enable DRAG_PLACE");
        assertTrue(file().getAsJsonObject("features").get("drag_place").getAsBoolean());

        String before = Files.readString(t.policyFile());
        // An unknown id lists every known id in their order and leaves the file unchanged.
        assertEquals(List.of("Unknown feature 'nope'. Known: easy_place, drag_place, easy_destroy, angel_placement, "
            + "auto_rotate, printer, create_schematics, paste"), t.run("bppolicy disable nope"));
        assertEquals(before, Files.readString(t.policyFile()));

        var dispatcher = t.server.getCommands().getDispatcher();
        var console = t.server.createCommandSourceStack();
        // Completion filters by prefix: "eas" gives the two easy_ ids, and an empty last word
        // offers all 8.
        assertEquals(List.of("easy_place", "easy_destroy"),
            dispatcher.getCompletionSuggestions("bppolicy enable eas", console).list());
        assertEquals(8, dispatcher.getCompletionSuggestions("buildprintpolicy disable ", console).list().size());
    }

    @Test
    void capsAreBoundedByTheParserAndZeroUncaps() throws Exception {
        assertEquals(List.of("Printer speed capped at 4 blocks per tick. Sent to 0 players with Buildprint."),
            t.run("bppolicy printer-speed 4"));
        String before = Files.readString(t.policyFile());
        // Out-of-range values are refused by the argument parser, so no "Sent to" reply appears
        // and the file keeps its earlier text.
        assertFalse(t.run("bppolicy printer-speed 17").get(0).contains("Sent to"));
        assertFalse(t.run("bppolicy printer-range 5").get(0).contains("Sent to"));
        assertFalse(t.run("bppolicy paste-max -1").get(0).contains("Sent to"));
        assertEquals(before, Files.readString(t.policyFile()));

        // Replies use the singular for one block. A speed of 0 removes the cap and is written to
        // the file as 0.
        assertEquals("Printer range capped at 1 block. Sent to 0 players with Buildprint.",
            t.run("bppolicy printer-range 1").get(0));
        assertEquals("One paste may now change at most 5000 blocks. Sent to 0 players with Buildprint.",
            t.run("bppolicy paste-max 5000").get(0));
        assertEquals("Printer speed is no longer capped. Sent to 0 players with Buildprint.",
            t.run("bppolicy printer-speed 0").get(0));
        JsonObject file = file();
        assertEquals(0, file.get("printer_max_blocks_per_tick").getAsInt());
        assertEquals(1, file.get("printer_max_range").getAsInt());
        assertEquals(5000, file.get("paste_max_blocks").getAsInt());
    }

    @Test
    void noteIsStrippedCutAndCleared() throws Exception {
        // Spaces around the note are trimmed; a 300-character note is cut to 256; clear writes an
        // empty string.
        assertEquals("Note set. Sent to 0 players with Buildprint.", t.run("bppolicy message set   Be nice ").get(0));
        assertEquals("Be nice", file().get("message").getAsString());
        t.run("bppolicy message set " + "x".repeat(300));
        assertEquals(256, file().get("message").getAsString().length());
        assertEquals("Note cleared. Sent to 0 players with Buildprint.", t.run("bppolicy message clear").get(0));
        assertEquals("", file().get("message").getAsString());
    }

    @Test
    void reloadReadsAHandEdit() throws Exception {
        // The replace depends on the server writing exactly "\"paste_max_blocks\": 0", with one
        // space after the colon.
        Files.writeString(t.policyFile(), Files.readString(t.policyFile()).replace("\"paste_max_blocks\": 0",
            "\"paste_max_blocks\": 700"));
        assertEquals(List.of("Reloaded buildprint-policy.json. Sent to 0 players with Buildprint."),
            t.run("buildprintpolicy reload"));
        assertTrue(t.run("bppolicy").contains("  Paste size cap: 700 blocks"));
    }

    @Test
    void onlyOperatorsAndTheConsoleMayUseTheCommandsAndTheAlias() throws Exception {
        ServerPlayer plain = t.server.join("Steve");
        ServerPlayer op = t.server.join("Alex");
        t.server.getPlayerList().op(op);

        // To a non-operator both names act as unknown commands: two "Unknown or incomplete
        // command" lines and an unchanged file. An operator gets the normal reply in chat.
        t.server.getCommands().performPrefixedCommand(plain.createCommandSourceStack(), "/bppolicy disable paste");
        t.server.getCommands().performPrefixedCommand(plain.createCommandSourceStack(), "/buildprintpolicy");
        assertEquals(2, plain.chatLog().size());
        assertTrue(plain.chatLog().stream().allMatch(line -> line.startsWith("Unknown or incomplete command")));
        assertTrue(file().getAsJsonObject("features").get("paste").getAsBoolean());

        t.server.getCommands().performPrefixedCommand(op.createCommandSourceStack(), "/bppolicy printer-speed 3");
        assertEquals(List.of("Printer speed capped at 3 blocks per tick. Sent to 0 players with Buildprint."),
            op.chatLog());
        assertEquals(3, file().get("printer_max_blocks_per_tick").getAsInt());
    }
}
