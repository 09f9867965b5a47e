package com.brivezo.policy.fabric;

import com.brivezo.policy.common.Policy;
import com.brivezo.policy.common.PolicyWire;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side entry point on Fabric. Declares the policy channel, keeps the active
 * policy in memory, and pushes it to every client that has Buildprint:
 *  - on join — but only once the client has advertised it can receive the channel, so
 *    vanilla clients join with no custom payload;
 *  - to everyone already connected when the policy is reloaded or saved.
 *
 * Held policies are encoded once; sending on join is then just a channel check per connection.
 */
public final class BuildprintPolicyFabric implements ModInitializer {

    static final Logger LOG = LoggerFactory.getLogger("buildprint-policy");

    private static PolicyStore store;
    private static Policy policy = new Policy();
    /**
     * Encoded at class load so a send always has bytes, even before onInitialize loads the file.
     */
    private static byte[] encoded = PolicyWire.encode(policy);

    @Override
    public void onInitialize() {
        // Registered before any listener is added, since canSend and send need the payload type
        // known.
        PayloadTypeRegistry.clientboundPlay().register(PolicyPayload.TYPE, PolicyPayload.CODEC);

        store = new PolicyStore(FabricLoader.getInstance().getConfigDir().resolve("buildprint-policy.json"), LOG);
        setPolicy(store.load());

        // Send on join and again when the client advertises the channel; sendTo skips clients
        // that cannot receive it.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendTo(handler.player));
        ClientboundPlayChannelEvents.REGISTER.register((handler, sender, server, channels) -> {
            if (channels.contains(PolicyPayload.TYPE.id())) {
                sendTo(handler.player);
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> PolicyCommand.register(dispatcher));

        // Block paste: payloads, ticking and disconnect handling.
        FabricPaste.register();
    }

    static Policy policy() {
        return policy;
    }

    static PolicyStore store() {
        return store;
    }

    private static void setPolicy(Policy p) {
        policy = p;
        encoded = PolicyWire.encode(p);
    }

    /** Saves the current policy and pushes it everywhere. */
    static int saveAndBroadcast(MinecraftServer server) {
        // Written to disk before broadcasting, so connected clients only ever receive a policy
        // that has been saved.
        store.save(policy);
        setPolicy(policy); // re-encode, since the policy may have been changed in place
        return broadcast(server);
    }

    /** Re-reads the policy file from disk and pushes it to every Buildprint client. */
    static int reload(MinecraftServer server) {
        setPolicy(store.load());
        return broadcast(server);
    }

    /** True if the client has advertised it can receive the policy channel. */
    static boolean hasBuildprint(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, PolicyPayload.TYPE);
    }

    /** Sends the active policy to every connected Buildprint client; returns how many. */
    private static int broadcast(MinecraftServer server) {
        int sent = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (sendTo(p)) {
                sent++;
            }
        }
        return sent;
    }

    private static boolean sendTo(ServerPlayer player) {
        if (!hasBuildprint(player)) {
            return false;
        }
        // Every payload shares the one encoded array; it is swapped out in setPolicy, never
        // modified.
        ServerPlayNetworking.send(player, new PolicyPayload(encoded));
        return true;
    }
}
