// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A dimension: its blocks in a map (absent is air) and their block entities; build height -64..319. */
public class ServerLevel {
    public static final ResourceKey<ServerLevel> OVERWORLD = ResourceKey.create("minecraft:dimension", "minecraft:overworld");
    public static final ResourceKey<ServerLevel> NETHER = ResourceKey.create("minecraft:dimension", "minecraft:the_nether");

    /**
     * Here both dimensions share this range; in Minecraft it comes from the dimension type.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    private final ResourceKey<ServerLevel> dimension;
    private final RegistryAccess registries;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(ResourceKey<ServerLevel> dimension, RegistryAccess registries) {
        this.dimension = dimension;
        this.registries = registries;
    }

    public ResourceKey<ServerLevel> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.y() < MIN_Y || pos.y() > MAX_Y;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Block.AIR.defaultBlockState() : state;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Writes a state; a new block drops the old block entity and creates its own. False if nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and setBlock never reports the change to the chunk source, unlike
        // Minecraft, where flag 2 sends it to clients.
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos) || old.equals(state)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (!old.block().equals(state.block())) {
            blockEntities.remove(pos);
        }
        if (state.block().hasBlockEntity()) {
            blockEntities.putIfAbsent(pos, new BlockEntity(state.block(), pos));
        }
        return true;
    }
}
