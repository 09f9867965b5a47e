package com.brivezo.policy.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server started in a test's folder, with what its console is shown. */
final class TestServer {
    final Path folder;
    final MinecraftServer server;
    private final List<String> console = new ArrayList<>();

    TestServer(Path folder) throws Exception {
        this.folder = folder;
        this.server = MinecraftServer.start(folder, console::add);
    }

    /** Runs a console line and returns what it printed. */
    List<String> run(String line) {
        int from = console.size();
        server.runCommand(line);
        return List.copyOf(console.subList(from, console.size()));
    }

    /** What the player's client received on a channel, in order. */
    static List<byte[]> received(ServerPlayer player, String channel) {
        return player.connection.received().stream().filter(p -> p.channel().toString().equals(channel))
            .map(p -> p.data()).toList();
    }

    Path policyFile() {
        return folder.resolve("config/buildprint-policy.json");
    }
}
