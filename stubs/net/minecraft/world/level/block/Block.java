// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** A block type; this server knows a small fixed set of them. */
public record Block(Identifier id, boolean hasBlockEntity) {

    private static final Map<Identifier, Block> KNOWN = Stream.concat(
            Stream.of("air", "stone", "dirt", "grass_block", "cobblestone", "oak_planks", "oak_log", "glass", "oak_stairs")
                .map(id -> new Block(Identifier.parse(id), false)),
            Stream.of("chest", "barrel", "furnace").map(id -> new Block(Identifier.parse(id), true)))
        .collect(Collectors.toUnmodifiableMap(Block::id, Function.identity()));

    public static final Block AIR = byId(Identifier.parse("air"));

    /** The known block of that id, or null. */
    public static Block byId(Identifier id) {
        return KNOWN.get(id);
    }

    public BlockState defaultBlockState() {
        return new BlockState(this, Map.of());
    }
}
