// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Finds the entries of one registry by id. */
@FunctionalInterface
public interface HolderLookup<T> {
    Optional<T> get(Identifier id);
}
