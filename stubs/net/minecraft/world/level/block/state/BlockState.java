// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;

/** A block with its properties, such as {@code facing=north}. */
public record BlockState(Block block, Map<String, String> properties) {

    public boolean isAir() {
        return block == Block.AIR;
    }
}
