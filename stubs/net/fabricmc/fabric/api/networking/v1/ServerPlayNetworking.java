// Stand-in for Fabric (no registry here serves it); written from this project's callers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Payloads between the server and a player's client. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    /** Handles a payload from a client. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Who sent a payload. */
    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True once the player's client has registered the type's channel. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.canReceive(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** Decodes a payload from the player's client and hands it to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier channel, byte[] bytes) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler == null) {
            throw new IllegalArgumentException("No receiver for " + channel);
        }
        handler.receive(PayloadTypeRegistry.serverboundPlay().decode(channel, bytes), () -> player);
    }

    /** Forgets every receiver, as a new game process starts with none. */
    public static void clearAll() {
        RECEIVERS.clear();
    }
}
