package com.brivezo.policy.fabric;

import com.brivezo.policy.common.PasteWire;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The two channels a Buildprint client paste session uses. Each payload carries raw bytes.
 */
final class PastePayloads {

    private PastePayloads() {
    }

    /** Client to server: a paste message; the bytes are in the {@code PasteWire} format. */
    record Paste(byte[] data) implements CustomPacketPayload {

        /**
         * Channel ids must match the client's.
         */
        static final Type<Paste> TYPE = new Type<>(Identifier.parse(PasteWire.CHANNEL));
        /**
         * No length prefix: the writer puts out the raw bytes and the reader takes everything left
         * in the buffer, so the data must be the whole payload body.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Paste> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeBytes(payload.data()),
                buf -> new Paste(readAll(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server to client: a status message; the bytes are in the {@code PasteWire} format. */
    record Status(byte[] data) implements CustomPacketPayload {

        static final Type<Status> TYPE = new Type<>(Identifier.parse(PasteWire.STATUS_CHANNEL));
        static final StreamCodec<RegistryFriendlyByteBuf, Status> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeBytes(payload.data()),
                buf -> new Status(readAll(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static byte[] readAll(RegistryFriendlyByteBuf buf) {
        // Consumes all remaining readable bytes; an empty body gives a zero-length array.
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }
}
