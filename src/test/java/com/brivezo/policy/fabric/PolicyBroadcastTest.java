/*
 * Checks that the server sends the encoded policy on PolicyWire.CHANNEL only to players who
 * registered that channel. It is sent once on registration, then again after each command that
 * changes or reloads the policy. Command replies report how many such players received it, and the
 * status counts them against everyone online.
 */
package com.brivezo.policy.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.policy.common.Policy;
import com.brivezo.policy.common.PolicyFeature;
import com.brivezo.policy.common.PolicyWire;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The policy reaches the clients that run Buildprint. */
class PolicyBroadcastTest {

    private static List<byte[]> policies(ServerPlayer player) {
        return TestServer.received(player, PolicyWire.CHANNEL);
    }

    private static Policy last(ServerPlayer player) throws Exception {
        List<byte[]> sent = policies(player);
        return PolicyWire.decode(sent.get(sent.size() - 1));
    }

    @Test
    void buildprintClientsGetThePolicyOnRegistrationAndAfterEveryChange(@TempDir Path folder) throws Exception {
        TestServer t = new TestServer(folder);
        ServerPlayer buildprint = t.server.join("Alex");
        ServerPlayer vanilla = t.server.join("Steve");
        // The cap is set before Alex registers: nothing was sent to him earlier, and the single
        // policy he gets on registering already carries 300.
        t.run("bppolicy paste-max 300");
        buildprint.connection.registerChannels(PolicyWire.CHANNEL);
        assertEquals(1, policies(buildprint).size());
        assertEquals(300, last(buildprint).pasteMaxBlocks());

        assertEquals(List.of("Paste is now turned off. Sent to 1 player with Buildprint."), t.run("bppolicy disable paste"));
        assertFalse(last(buildprint).allows(PolicyFeature.PASTE));

        // Edits the file by hand; reload must read 900 and send a third policy (registration,
        // disable, reload).
        Files.writeString(t.policyFile(), Files.readString(t.policyFile()).replace("300", "900"));
        assertEquals(List.of("Reloaded buildprint-policy.json. Sent to 1 player with Buildprint."), t.run("bppolicy reload"));
        assertEquals(900, last(buildprint).pasteMaxBlocks());
        assertEquals(3, policies(buildprint).size());

        // Steve never registered the channel, so his connection received nothing at all, and the
        // status counts 1 of 2 players.
        assertTrue(vanilla.connection.received().isEmpty());
        assertTrue(t.run("bppolicy").contains("  1 of 2 online players run Buildprint."));
        t.server.stop();
    }
}
