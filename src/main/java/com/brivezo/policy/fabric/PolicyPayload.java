package com.brivezo.policy.fabric;

import com.brivezo.policy.common.PolicyWire;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The policy channel. The payload is carried as raw bytes.
 */
record PolicyPayload(byte[] data) implements CustomPacketPayload {
    static final Type<PolicyPayload> TYPE = new Type<>(Identifier.parse(PolicyWire.CHANNEL));

    // The whole remaining buffer is the payload: write every byte, read every readable byte.
    static final StreamCodec<RegistryFriendlyByteBuf, PolicyPayload> CODEC = CustomPacketPayload.codec(
        (p, buf) -> buf.writeBytes(p.data()),
        buf -> {
            // The reader takes everything left in the buffer, so the payload needs no length
            // prefix. An empty buffer decodes to a zero-length array.
            byte[] b = new byte[buf.readableBytes()];
            buf.readBytes(b);
            return new PolicyPayload(b);
        });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
