// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.core.registries;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** The keys of the registries. */
public final class Registries {
    public static final ResourceKey<HolderLookup<Block>> BLOCK = ResourceKey.create("minecraft:root", "minecraft:block");

    private Registries() {
    }
}
