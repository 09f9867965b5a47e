// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.network.protocol.common.custom;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A payload on a mod's own channel. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The channel a payload type travels on. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /** A codec from a writer that takes the payload first and a reader. */
    static <B extends RegistryFriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
        BiConsumer<T, B> encoder, Function<B, T> decoder) {
        return new StreamCodec<>() {
            @Override
            public T decode(B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(B buffer, T value) {
                encoder.accept(value, buffer);
            }
        };
    }
}
