/*
 * Connects the platform-neutral paste engine to a Fabric server. Paste messages from clients are
 * decoded and handed to the engine along with a context bound to the sending player. The engine
 * then advances queued work at the end of each server tick within a time budget, and a player's
 * jobs are dropped when they disconnect. The context answers the engine's questions about refusal,
 * dimension, block limit and status replies. The level target parses block states, snapshots a
 * position before it is overwritten, writes blocks with fixed flags and restores snapshots.
 */
package com.brivezo.policy.fabric;

import com.brivezo.policy.common.PasteEngine;
import com.brivezo.policy.common.PasteWire;
import com.brivezo.policy.common.PolicyFeature;

import java.io.IOException;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Wires the platform-neutral {@link PasteEngine} to Fabric: packets in and out, ticks, and
 * block writes on {@link ServerLevel}.
 */
final class FabricPaste {

    /** Block update flags used for every paste write and restore. */
    private static final int FLAGS = 818;

    /**
     * Bounds for the per-tick paste budget in nanoseconds; TICK is the 50 ms length of one server
     * tick at 20 ticks per second.
     */
    private static final long MIN_BUDGET = 5_000_000L;   // 5 ms
    private static final long MAX_BUDGET = 30_000_000L;  // 30 ms
    private static final long TICK = 50_000_000L;        // 50 ms

    /**
     * A single static engine holds the jobs of every player; its log messages go to the mod's
     * logger with a prefix.
     */
    private static final PasteEngine<BlockState, Snapshot> ENGINE =
            new PasteEngine<>(msg -> BuildprintPolicyFabric.LOG.info("Buildprint Policy: {}", msg));

    private FabricPaste() {
    }

    /**
     * Both payload types are registered before the receiver so the server can decode incoming
     * paste messages and encode status replies.
     */
    static void register() {
        PayloadTypeRegistry.serverboundPlay().register(PastePayloads.Paste.TYPE, PastePayloads.Paste.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PastePayloads.Status.TYPE, PastePayloads.Status.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(PastePayloads.Paste.TYPE,
                (payload, context) -> receive(context.player(), payload.data()));
        ServerTickEvents.END_SERVER_TICK.register(FabricPaste::tick);
        // Drop a player's jobs when they disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ENGINE.forget(handler.player.getUUID()));
    }

    /**
     * A malformed message is logged and dropped without reaching the engine. Otherwise a fresh Ctx
     * is built for each message, so refusals and limits reflect the player's state when the
     * message is handled.
     */
    private static void receive(ServerPlayer player, byte[] data) {
        PasteWire.ClientMessage message;
        try {
            message = PasteWire.decodeClient(data);
        } catch (IOException e) {
            BuildprintPolicyFabric.LOG.warn("Buildprint Policy: ignoring a malformed paste message from {}: {}",
                    player.getName().getString(), e.getMessage());
            return;
        }
        ENGINE.handle(player.getUUID(), message, new Ctx(player));
    }

    private static void tick(MinecraftServer server) {
        // Example: a 20 ms average tick leaves 30 ms, kept at the 30 ms cap. A 48 ms average
        // leaves 2 ms, which is raised to 5 ms. An overloaded server with an average over 50 ms
        // gets negative headroom, which is still raised to 5 ms, so paste work keeps moving.
        long headroom = TICK - server.getAverageTickTimeNanos();
        ENGINE.tick(Math.max(MIN_BUDGET, Math.min(MAX_BUDGET, headroom)));
    }

    /** A block's state and block entity data from before it was overwritten. */
    record Snapshot(BlockState state, CompoundTag blockEntity) {
    }

    private record Ctx(ServerPlayer player) implements PasteEngine.Context<BlockState, Snapshot> {

        @Override
        public String refusal() {
            // The server switch is checked first, so even a creative player is told paste is off;
            // returning null means the request is not refused.
            if (!BuildprintPolicyFabric.policy().allows(PolicyFeature.PASTE)) {
                return "Paste is turned off on this server.";
            }
            if (!player.isCreative()) {
                return "Paste only works in creative mode.";
            }
            return null;
        }

        @Override
        public String dimension() {
            return player.level().dimension().identifier().toString();
        }

        @Override
        public PasteEngine.Target<BlockState, Snapshot> world() {
            // The level is read from the player on each call, so after a dimension change the
            // target is the player's current level.
            return new LevelTarget(player.level());
        }

        @Override
        public int maxBlocks() {
            // Read from the live policy on each call, so a reload or save changes the limit for
            // later calls.
            return BuildprintPolicyFabric.policy().pasteMaxBlocks();
        }

        @Override
        public void send(PasteWire.Status status) {
            // Nothing to send to once the player has left.
            if (!player.hasDisconnected()) {
                ServerPlayNetworking.send(player, new PastePayloads.Status(PasteWire.encode(status)));
            }
        }
    }

    private record LevelTarget(ServerLevel level) implements PasteEngine.Target<BlockState, Snapshot> {

        @Override
        public BlockState parse(String state) {
            try {
                // The false argument rejects NBT in the state string; any parse failure, such as
                // an unknown block, yields null instead of throwing.
                return BlockStateParser
                        .parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK), state, false)
                        .blockState();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean isEmpty(int x, int y, int z) {
            return level.getBlockState(new BlockPos(x, y, z)).isAir();
        }

        @Override
        public Snapshot snapshot(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockEntity be = level.getBlockEntity(pos);
            // The block entity, if present, is saved with full metadata so restore can load it
            // back; null means the position had none.
            return new Snapshot(level.getBlockState(pos),
                    be == null ? null : be.saveWithFullMetadata(level.registryAccess()));
        }

        @Override
        public boolean set(int x, int y, int z, BlockState state) {
            BlockPos pos = new BlockPos(x, y, z);
            // Positions outside the build height are rejected with false before setBlock is
            // called.
            if (level.isOutsideBuildHeight(pos)) {
                return false;
            }
            return level.setBlock(pos, state, FLAGS);
        }

        @Override
        public void setBlockEntity(int x, int y, int z, String snbt) {
            try {
                // Block entity data arrives as SNBT text; a parse or load failure is logged only
                // at debug level.
                load(new BlockPos(x, y, z), TagParser.parseCompoundFully(snbt));
            } catch (Exception e) {
                // The block stays placed without its data.
                BuildprintPolicyFabric.LOG.debug("Buildprint Policy: bad block entity data at {} {} {}: {}",
                        x, y, z, e.getMessage());
            }
        }

        @Override
        public void restore(int x, int y, int z, Snapshot snapshot) {
            BlockPos pos = new BlockPos(x, y, z);
            // The state is written before the data is loaded because load looks up the block
            // entity that exists at the position after the write.
            level.setBlock(pos, snapshot.state(), FLAGS);
            if (snapshot.blockEntity() != null) {
                load(pos, snapshot.blockEntity());
            }
        }

        private void load(BlockPos pos, CompoundTag tag) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) {
                return; // no block entity here to load the data into
            }
            // Problems found while loading are discarded; setChanged marks the entity to be saved,
            // and blockChanged queues the position so clients receive the update.
            be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            be.setChanged();
            level.getChunkSource().blockChanged(pos);
        }
    }
}
