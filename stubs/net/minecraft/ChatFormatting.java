// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft;

/** Chat colours; the stand-in shows none. */
public enum ChatFormatting {
    DARK_GRAY, GRAY, GOLD, GREEN, RED, WHITE
}
