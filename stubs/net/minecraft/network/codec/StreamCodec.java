// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.network.codec;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {

    V decode(B buffer);

    void encode(B buffer, V value);
}
