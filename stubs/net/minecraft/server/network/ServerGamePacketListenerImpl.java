// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: the channels its client registered and the payloads it received, in order. */
public class ServerGamePacketListenerImpl implements PacketSender {
    public final ServerPlayer player;

    private final MinecraftServer server;
    private final Set<Identifier> channels = new HashSet<>();
    private final List<Packet> received = new ArrayList<>();
    private boolean disconnected;

    /** A payload as the client received it. */
    public record Packet(Identifier channel, byte[] data) {
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /** The client says it can receive these channels. */
    public void registerChannels(String... ids) {
        List<Identifier> list = Arrays.stream(ids).map(Identifier::parse).toList();
        channels.addAll(list);
        ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(this, this, server, list);
    }

    public boolean canReceive(Identifier channel) {
        return channels.contains(channel);
    }

    /** Delivers a payload's bytes to the client; a closed connection drops them. */
    public void send(Identifier channel, byte[] data) {
        if (!disconnected) {
            received.add(new Packet(channel, data));
        }
    }

    public List<Packet> received() {
        return List.copyOf(received);
    }

    /** A payload the client sent on a channel. */
    public void handleCustomPayload(String channel, byte[] data) {
        ServerPlayNetworking.receive(player, Identifier.parse(channel), data);
    }

    public void disconnect() {
        if (!disconnected) {
            disconnected = true;
            server.getPlayerList().remove(player);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        }
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}
