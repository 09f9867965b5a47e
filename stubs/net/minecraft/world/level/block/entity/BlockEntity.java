// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;

/** The data of a block that has some, such as a chest's contents. */
public class BlockEntity {
    private final Block type;
    private final BlockPos pos;
    private CompoundTag data = new CompoundTag();
    private boolean changed;

    public BlockEntity(Block type, BlockPos pos) {
        this.type = type;
        this.pos = pos;
    }

    /** A copy of the data with the block's id and position. */
    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = data.copy();
        tag.putString("id", type.id().toString());
        tag.putInt("x", pos.x());
        tag.putInt("y", pos.y());
        tag.putInt("z", pos.z());
        return tag;
    }

    /** Replaces the data with the input's, less the id and position. */
    public void loadWithComponents(ValueInput input) {
        data = input.read();
        for (String key : new String[] {"id", "x", "y", "z"}) {
            data.remove(key);
        }
    }

    public void setChanged() {
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public CompoundTag data() {
        return data.copy();
    }
}
