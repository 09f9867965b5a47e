// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: the console (player null, level 4) or a player, and where feedback goes. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, Consumer<String> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public String getTextName() {
        return player == null ? "Server" : player.getName().getString();
    }

    /** Shows the message to this source; with {@code allowLogging} also to the other operators online. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        String text = message.get().getString();
        output.accept(text);
        if (allowLogging) {
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != player && server.getPlayerList().isOp(op)) {
                    op.sendSystemMessage(Component.literal("[" + getTextName() + ": " + text + "]"));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
