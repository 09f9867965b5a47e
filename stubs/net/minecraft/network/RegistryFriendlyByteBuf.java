// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** A packet body: Netty's buffer, with the calls the payload codecs make. */
public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public RegistryFriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public RegistryFriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }
}
