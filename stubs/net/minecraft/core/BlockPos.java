// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.core;

/** A block position. */
public record BlockPos(int x, int y, int z) {
}
