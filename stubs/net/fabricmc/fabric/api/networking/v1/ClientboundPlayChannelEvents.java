// Stand-in for Fabric (no registry here serves it); written from this project's callers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A client telling the server which channels it can receive. */
public final class ClientboundPlayChannelEvents {
    public static final Event<Register> REGISTER = new Event<>(all -> (handler, sender, server, channels) ->
        all.forEach(l -> l.onChannelRegister(handler, sender, server, channels)));

    private ClientboundPlayChannelEvents() {
    }

    /** The client registered these channels. */
    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server,
                               List<Identifier> channels);
    }
}
