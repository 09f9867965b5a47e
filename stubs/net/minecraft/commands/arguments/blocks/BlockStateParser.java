// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Reads {@code [namespace:]id[prop=value,...]} into a block state. */
public final class BlockStateParser {
    private static final Pattern STATE = Pattern.compile("((?:[a-z0-9_.-]+:)?[a-z0-9_./-]+)(?:\\[([^\\]]*)])?");

    private BlockStateParser() {
    }

    /** The parsed state; block-entity data is not read here. */
    public record BlockResult(BlockState blockState) {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt)
        throws CommandSyntaxException {
        Matcher m = STATE.matcher(text);
        if (!m.matches()) {
            throw new CommandSyntaxException("Malformed block state: " + text);
        }
        String id = m.group(1);
        Block block = blocks.get(Identifier.parse(id))
            .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'"));
        Map<String, String> properties = new HashMap<>();
        if (m.group(2) != null && !m.group(2).isEmpty()) {
            for (String pair : m.group(2).split(",", -1)) {
                String[] kv = pair.split("=", -1);
                if (kv.length != 2 || kv[0].isBlank() || kv[1].isBlank()) {
                    throw new CommandSyntaxException("Malformed block property '" + pair + "' in " + text);
                }
                properties.put(kv[0].strip(), kv[1].strip());
            }
        }
        // Property names and values are kept as typed and are not checked against the block,
        // whereas Minecraft rejects a property or value the block does not define.
        return new BlockResult(new BlockState(block, Map.copyOf(properties)));
    }
}
