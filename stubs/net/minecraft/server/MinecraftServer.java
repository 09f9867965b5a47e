// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

/**
 * The stand-in dedicated server: loads the mods as Fabric does, registers their commands, runs console
 * lines, joins players and ticks.
 */
public class MinecraftServer {
    private static final int TICKS_AVERAGED = 100;

    private final Consumer<String> console;
    private final RegistryAccess registries = new RegistryAccess();
    private final Map<ResourceKey<ServerLevel>, ServerLevel> levels;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final long[] tickTimes = new long[TICKS_AVERAGED];
    private int tickCount;

    private MinecraftServer(Consumer<String> console) {
        this.console = console;
        this.levels = Map.of(ServerLevel.OVERWORLD, new ServerLevel(ServerLevel.OVERWORLD, registries),
            ServerLevel.NETHER, new ServerLevel(ServerLevel.NETHER, registries));
    }

    /** Runs the server in the folder given (default run/) on the console lines of standard input. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.runCommand(line.strip());
            }
        }
        server.stop();
    }

    /** Starts in {@code folder} as a new process would: no listeners yet, then every mod loaded. */
    public static MinecraftServer start(Path folder, Consumer<String> console) throws Exception {
        Files.createDirectories(folder);
        Event.clearAll();
        PayloadTypeRegistry.clearAll();
        ServerPlayNetworking.clearAll();
        FabricLoader.load(folder);
        MinecraftServer server = new MinecraftServer(console);
        CommandRegistrationCallback.EVENT.invoker().register(server.commands.getDispatcher(), server.registries,
            Commands.CommandSelection.DEDICATED);
        return server;
    }

    /** Runs a line as the console, whose feedback goes to the console output. */
    public void runCommand(String line) {
        commands.performPrefixedCommand(createCommandSourceStack(), line);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, console);
    }

    public Commands getCommands() {
        return commands;
    }

    /** A player joins the overworld, in survival, with a connection of its own. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(this, name, overworld());
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this, player);
        playerList.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection, this);
        return player;
    }

    /** One tick: calls the end-of-tick listeners and times itself. */
    public void tickServer() {
        long start = System.nanoTime();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimes[tickCount++ % TICKS_AVERAGED] = System.nanoTime() - start;
    }

    /** The mean time of the recent ticks. */
    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, TICKS_AVERAGED);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += tickTimes[i];
        }
        return n == 0 ? 0 : sum / n;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(ServerLevel.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<ServerLevel> dimension) {
        return levels.get(dimension);
    }

    /** Disconnects everyone. */
    public void stop() {
        List.copyOf(playerList.getPlayers()).forEach(p -> p.connection.disconnect());
    }
}
