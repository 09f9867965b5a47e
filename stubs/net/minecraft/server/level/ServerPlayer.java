// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A player online: in a level, in creative or survival, with the chat it was shown. */
public class ServerPlayer {
    public ServerGamePacketListenerImpl connection;

    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private final List<String> chat = new ArrayList<>();
    private ServerLevel level;
    private boolean creative;

    public ServerPlayer(MinecraftServer server, String name, ServerLevel level) {
        this.server = server;
        this.name = name;
        // The same name gives the same id on every join, as on an offline-mode server.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ServerLevel level() {
        return level;
    }

    public void teleportTo(ServerLevel level) {
        this.level = level;
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public boolean hasDisconnected() {
        return connection.isDisconnected();
    }

    public void sendSystemMessage(Component message) {
        chat.add(message.getString());
    }

    public List<String> chatLog() {
        return List.copyOf(chat);
    }

    /** Commands this player types run with level 4 for an operator, else 0. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(this) ? 4 : 0,
            text -> sendSystemMessage(Component.literal(text)));
    }
}
