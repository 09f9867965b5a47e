// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** The server's registries; only blocks are kept. */
public final class RegistryAccess {

    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> lookupOrThrow(ResourceKey<HolderLookup<T>> key) {
        if (!key.equals(Registries.BLOCK)) {
            throw new IllegalStateException("Missing registry: " + key.identifier());
        }
        return id -> Optional.ofNullable((T) Block.byId(id));
    }
}
