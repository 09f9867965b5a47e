// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Records the positions whose blocks are to be resent to clients. */
public class ServerChunkCache {
    private final List<BlockPos> changed = new ArrayList<>();

    public void blockChanged(BlockPos pos) {
        changed.add(pos);
    }

    public List<BlockPos> changedBlocks() {
        return List.copyOf(changed);
    }
}
