// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Data to load an object from. */
public interface ValueInput {

    /** A copy of all the data. */
    CompoundTag read();
}
