/*
 * Drives pastes end to end on the test server. Messages go in through handleCustomPayload on
 * PasteWire.CHANNEL, and replies are read back by decoding what Alex's connection received on
 * STATUS_CHANNEL. A paste is a Begin (job, level, flags, announced block count), then any Blocks
 * and BlockEntity chunks, then End. Blocks only land when the server ticks, so each test ticks
 * before it checks the level. Every test gets a fresh server and a creative Alex registered for
 * both channels, and the server is stopped afterwards.
 */
package com.brivezo.policy.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.policy.common.PasteWire;
import com.brivezo.policy.common.PasteWire.Begin;
import com.brivezo.policy.common.PasteWire.Done;
import com.brivezo.policy.common.PasteWire.End;
import com.brivezo.policy.common.PasteWire.Error;
import com.brivezo.policy.common.PasteWire.Undo;
import com.brivezo.policy.common.PasteWire.Undone;
import com.brivezo.policy.common.PolicyWire;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pastes streamed by a Buildprint client land in its level, with undo and cancel. */
class PasteTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * SNBT for a chest holding three stone in slot 0. It is sent as raw UTF-8 bytes inside a paste
     * and also parsed as the data the chest should end up with.
     */
    private static final String CHEST_DATA = "{Items:[{Slot:0b,id:\"minecraft:stone\",count:3}]}";

    /**
     * JUnit gives each test its own temporary folder, so every server writes its own policy file.
     */
    @TempDir
    Path folder;
    TestServer t;
    ServerPlayer alex;
    ServerLevel level;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(folder);
        level = t.server.overworld();
        alex = joinWithBuildprint();
    }

    @AfterEach
    void stop() {
        t.server.stop();
    }

    /**
     * Registering the policy and status channels is what makes the server treat the player as a
     * Buildprint client. Creative mode matters because pastes from other modes are refused (see
     * pastesAreRefusedOrStoppedWithAnError).
     */
    private ServerPlayer joinWithBuildprint() {
        ServerPlayer player = t.server.join("Alex");
        player.connection.registerChannels(PolicyWire.CHANNEL, PasteWire.STATUS_CHANNEL);
        player.setCreative(true);
        return player;
    }

    private void send(PasteWire.ClientMessage message) {
        alex.connection.handleCustomPayload(PasteWire.CHANNEL, PasteWire.encode(message));
    }

    /** Sends the cells {x, y, z, palette index} as one section based at (0, baseY, 0). */
    private void blocks(int job, int baseY, List<String> palette, int[]... cells) {
        short[] local = new short[cells.length];
        short[] state = new short[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // Packs a cell into a section-local index: x in bits 0-3, z in bits 4-7 and y from bit
            // 8. For example, {x 1, y 0, z 2} gives 1 | 2 << 4 = 33, and {0, 4, 0} gives 1024.
            local[i] = (short) (cells[i][0] | cells[i][2] << 4 | cells[i][1] << 8);
            // The fourth number of a cell is its index into the palette list.
            state[i] = (short) cells[i][3];
        }
        send(new PasteWire.Blocks(job, 0, baseY, 0, palette, local, state));
    }

    /** A whole paste of stone at the cells {x, y, z} above (0, 64, 0), ticked until done. */
    private void pasteStone(int job, int[]... cells) {
        send(new Begin(job, OVERWORLD, PasteWire.FLAG_REPLACE, cells.length));
        // Every cell points at palette entry 0 (stone), and the Begin count equals the number of
        // cells, so the announced size always matches.
        blocks(job, 64, List.of("stone"), Arrays.stream(cells).map(c -> new int[] {c[0], c[1], c[2], 0}).toArray(int[][]::new));
        send(new End(job));
        // These one-message pastes finish in a single tick; later tests rely on a Done or block
        // being there after it.
        tick(1);
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            t.server.tickServer();
        }
    }

    /**
     * received() keeps everything the connection got, so each call returns all replies so far,
     * oldest first, not just the new ones.
     */
    private List<PasteWire.Status> statuses() throws Exception {
        List<PasteWire.Status> out = new ArrayList<>();
        for (byte[] data : TestServer.received(alex, PasteWire.STATUS_CHANNEL)) {
            out.add(PasteWire.decodeStatus(data));
        }
        return out;
    }

    private String block(int x, int y, int z) {
        // Only the path of the block id is returned, e.g. "stone" for minecraft:stone, which keeps
        // the assertions short.
        return level.getBlockState(new BlockPos(x, y, z)).block().id().path();
    }

    private void place(BlockPos pos, String id) {
        level.setBlock(pos, Block.byId(Identifier.parse(id)).defaultBlockState(), 3);
    }

    private void putChest(BlockPos pos, String snbt) throws Exception {
        place(pos, "chest");
        // Gives the chest starting block entity data from SNBT, so a later paste and undo have
        // something to overwrite and restore.
        level.getBlockEntity(pos).loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
            level.registryAccess(), TagParser.parseCompoundFully(snbt)));
    }

    @Test
    void pasteLandsOverTicksWithBlockEntityDataAndUnknownBlocksLeftOut() throws Exception {
        // The palette mixes namespaced ids, a bare id and an id with a block state suffix.
        // "minecraft:unobtainium" names no block, so its cell must stay air and be named in the
        // Done note.
        List<String> palette = List.of("minecraft:stone", "oak_planks", "minecraft:chest[facing=north]", "minecraft:unobtainium");
        send(new Begin(1, OVERWORLD, PasteWire.FLAG_REPLACE, 5));
        blocks(1, 64, palette, new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 1}, new int[] {2, 0, 0, 2},
            new int[] {3, 0, 0, 3});
        // Base y 316 plus local y 4 puts this cell at y 320, which must not be placed.
        blocks(1, 316, palette, new int[] {0, 4, 0, 0}); // y 320, above the build height
        byte[] data = CHEST_DATA.getBytes(StandardCharsets.UTF_8);
        // The chest's data arrives in two chunks for (2, 64, 0): bytes 0-9 at offset 0, then the
        // rest at offset 10, each carrying the full length. The server must join them before
        // parsing.
        send(new PasteWire.BlockEntity(1, 2, 64, 0, data.length, 0, Arrays.copyOf(data, 10)));
        send(new PasteWire.BlockEntity(1, 2, 64, 0, data.length, 10, Arrays.copyOfRange(data, 10, data.length)));
        send(new End(1));
        tick(1);

        assertEquals(List.of("stone", "oak_planks", "chest", "air"), List.of(block(0, 64, 0), block(1, 64, 0),
            block(2, 64, 0), block(3, 64, 0)));
        assertEquals("air", block(0, 320, 0));
        assertEquals(TagParser.parseCompoundFully(CHEST_DATA), level.getBlockEntity(new BlockPos(2, 64, 0)).data());
        // Besides the data matching, the block entity must be marked changed and its position
        // recorded among the chunk source's changed blocks.
        assertTrue(level.getBlockEntity(new BlockPos(2, 64, 0)).isChanged());
        assertTrue(level.getChunkSource().changedBlocks().contains(new BlockPos(2, 64, 0)));
        List<PasteWire.Status> replies = statuses();
        // The last reply must be the Done; any earlier ones are not checked here. It reports 3
        // changed and 1 skipped out of the 5 announced cells.
        Done done = (Done) replies.get(replies.size() - 1);
        assertEquals(List.of(1, 3, 1), List.of(done.job(), done.changed(), done.skipped()));
        assertTrue(done.note().contains("minecraft:unobtainium"), done.note());
    }

    @Test
    void keepModeOnlyFillsAirAndARunningPasteReportsProgress() throws Exception {
        place(new BlockPos(0, 64, 1), "dirt");
        // Flags 0 leave out FLAG_REPLACE, so the dirt at (0, 64, 1) stays and only the air at (1,
        // 64, 1) becomes stone. That gives Done(2, 1, 1, "").
        send(new Begin(2, OVERWORLD, 0, 2));
        blocks(2, 64, List.of("stone"), new int[] {0, 0, 1, 0}, new int[] {1, 0, 1, 0});
        send(new End(2));
        tick(1);
        assertEquals(List.of("dirt", "stone"), List.of(block(0, 64, 1), block(1, 64, 1)));
        assertEquals(List.of(new Done(2, 1, 1, "")), statuses());

        // Job 3 announces one block but never sends blocks or End, so it keeps running. After ten
        // ticks its Progress(3, 0, 1) is the second reply, behind job 2's Done at index 0.
        send(new Begin(3, OVERWORLD, 0, 1));
        tick(10);
        assertEquals(new PasteWire.Progress(3, 0, 1), statuses().get(1));
    }

    @Test
    void pastesAreRefusedOrStoppedWithAnError() throws Exception {
        // Each Begin meets a different refusal. Job 1: paste disabled. Job 2: survival mode. Job
        // 3: Alex stands in the nether but names the overworld. Job 4: it announces 3 blocks
        // against a cap of 2. Job 5 starts, so job 6 is refused because a paste is running. Then
        // job 5 sends three blocks after announcing two.
        t.run("bppolicy disable paste");
        send(new Begin(1, OVERWORLD, 0, 1));
        t.run("bppolicy enable paste");
        alex.setCreative(false);
        send(new Begin(2, OVERWORLD, 0, 1));
        alex.setCreative(true);
        alex.teleportTo(t.server.getLevel(ServerLevel.NETHER));
        send(new Begin(3, OVERWORLD, 0, 1));
        alex.teleportTo(level);
        t.run("bppolicy paste-max 2");
        send(new Begin(4, OVERWORLD, 0, 3));
        send(new Begin(5, OVERWORLD, 0, 2));
        send(new Begin(6, OVERWORLD, 0, 1));
        blocks(5, 64, List.of("stone"), new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 0}, new int[] {2, 0, 0, 0});
        // Job 7 is accepted once job 5 has failed, then stopped with an error when paste is
        // disabled between ticks. Job 6's error comes before job 5's because refusals are sent at
        // Begin, while job 5 fails only when its blocks arrive.
        send(new Begin(7, OVERWORLD, 0, 1));
        tick(1);
        t.run("bppolicy disable paste");
        tick(1);
        // A malformed message is logged and dropped without a reply.
        alex.connection.handleCustomPayload(PasteWire.CHANNEL, new byte[] {99});
        // A message too short to decode must add no reply either; the expected list ends with job
        // 7.
        alex.connection.handleCustomPayload(PasteWire.CHANNEL, new byte[] {1, 1, 0});

        assertEquals(List.of(
            new Error(1, "Paste is turned off on this server."),
            new Error(2, "Paste only works in creative mode."),
            new Error(3, "You changed worlds; paste again from here."),
            new Error(4, "This server lets one paste change at most 2 blocks; this one has 3. Paste fewer layers at a time."),
            new Error(6, "A paste is still running. Wait for it to finish, or cancel it."),
            new Error(5, "The paste sent more blocks than it announced."),
            new Error(7, "Paste is turned off on this server.")), statuses());
    }

    @Test
    void undoPutsBackStatesAndDataAndIsRefusedWhileAPasteRuns() throws Exception {
        // The chest starts with empty Items and is pasted over with CHEST_DATA. The undo at the
        // end must restore both the block and the old "{Items:[]}" data.
        BlockPos chest = new BlockPos(0, 64, 0);
        putChest(chest, "{Items:[]}");
        send(new Begin(1, OVERWORLD, PasteWire.FLAG_REPLACE, 2));
        blocks(1, 64, List.of("chest", "stone"), new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 1});
        byte[] data = CHEST_DATA.getBytes(StandardCharsets.UTF_8);
        send(new PasteWire.BlockEntity(1, 0, 64, 0, data.length, 0, data));
        send(new End(1));
        tick(1);
        assertEquals(TagParser.parseCompoundFully(CHEST_DATA), level.getBlockEntity(chest).data());

        // The first Undo(0) is refused because job 2 is running. After Cancel, the second Undo(0)
        // is accepted and, on the tick, puts back job 1's two blocks as Undone(1, 2). The third
        // finds nothing left.
        send(new Begin(2, OVERWORLD, 0, 1));
        send(new Undo(0));
        send(new PasteWire.Cancel(2));
        send(new Undo(0));
        tick(1);
        send(new Undo(0));
        assertEquals(List.of(new Done(1, 2, 0, ""),
            new Error(0, "A paste is still running. Wait for it to finish first."),
            new Undone(1, 2),
            new Error(0, "There's no paste of yours left to undo on this server.")), statuses());
        assertEquals(TagParser.parseCompoundFully("{Items:[]}"), level.getBlockEntity(chest).data());
        assertEquals("air", block(1, 64, 0));
    }

    @Test
    void undoTakesALatePasteByIdAndKeepsFive() throws Exception {
        // Six one-block stone pastes at x 1 to 6. History keeps five, so job 1 is gone and Undo(1)
        // is refused.
        for (int job = 1; job <= 6; job++) {
            pasteStone(job, new int[] {job, 0, 0});
        }
        List<PasteWire.Status> expected = new ArrayList<>(statuses());
        send(new Undo(1));
        expected.add(new Error(1, "There's no paste of yours left to undo on this server."));
        // Undo(3) takes a paste out of order by id. The Undo(0) sent before the tick is refused
        // because that undo is still running, so job 3 is restored whole. The four later Undo(0)
        // calls then take 6, 5, 4 and 2, newest first.
        send(new Undo(3));
        send(new Undo(0)); // refused, so paste 3 is still put back whole
        expected.add(new Error(0, "An undo is still running. Wait for it to finish first."));
        tick(1);
        for (int i = 0; i < 4; i++) {
            send(new Undo(0));
            tick(1);
        }
        for (int job : new int[] {3, 6, 5, 4, 2}) {
            expected.add(new Undone(job, 1));
        }
        assertEquals(expected, statuses());
        // x 1 keeps stone because job 1 left the history; x 2 and x 6 were undone.
        assertEquals(List.of("stone", "air", "air"), List.of(block(1, 64, 0), block(2, 64, 0), block(6, 64, 0)));
    }

    @Test
    void cancelStopsAPasteWithoutDoneAndItCanBeUndone() throws Exception {
        // Announces two blocks but sends one, then places it in one tick. Cancel keeps that block
        // in place and sends no Done or any other status, even after ten more ticks. The block
        // still enters the undo history.
        send(new Begin(1, OVERWORLD, 0, 2));
        blocks(1, 64, List.of("stone"), new int[] {0, 0, 0, 0});
        tick(1);
        send(new PasteWire.Cancel(1));
        tick(10);
        assertEquals("stone", block(0, 64, 0));
        assertTrue(statuses().isEmpty());
        send(new Undo(0));
        tick(1);
        assertEquals(List.of(new Undone(1, 1)), statuses());
        assertEquals("air", block(0, 64, 0));
    }

    @Test
    void leavingStopsPastesAndDropsTheUndoHistory() throws Exception {
        // After disconnecting and joining again, the new connection has only the error for
        // Undo(0); job 1 is no longer undoable. The Begin for job 3 gets no refusal, so job 2 no
        // longer counts as running.
        pasteStone(1, new int[] {0, 0, 0});
        send(new Begin(2, OVERWORLD, 0, 1));
        alex.connection.disconnect();
        alex = joinWithBuildprint();
        send(new Undo(0));
        send(new Begin(3, OVERWORLD, 0, 1));
        assertEquals(List.of(new Error(0, "There's no paste of yours left to undo on this server.")), statuses());
    }
}
