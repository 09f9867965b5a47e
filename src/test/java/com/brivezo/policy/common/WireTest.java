/*
 * Checks the byte formats of PolicyWire and PasteWire by decoding what their encoders wrote, and
 * by decoding streams built by hand. Policies must come back with the same disabled features, caps
 * and message. Older or damaged policy streams must be read loosely or refused. Paste status kinds
 * must come back equal, and an unknown kind must be refused.
 */
package com.brivezo.policy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The wire formats the client relies on. */
class WireTest {

    @Test
    void policyRoundTrips() throws IOException {
        Policy p = new Policy();
        p.setAllowed(PolicyFeature.DRAG_PLACE, false);
        p.setPrinterMaxBlocksPerTick(4);
        p.setPrinterMaxRange(2);
        p.setPasteMaxBlocks(5000);
        p.setMessage("Be nice");
        // Only DRAG_PLACE is switched off, so disabled() on both sides should be exactly that one
        // feature.
        Policy q = PolicyWire.decode(PolicyWire.encode(p));
        assertEquals(p.disabled(), q.disabled());
        assertEquals(4, q.printerMaxBlocksPerTick());
        assertEquals(2, q.printerMaxRange());
        assertEquals(5000, q.pasteMaxBlocks());
        assertEquals("Be nice", q.message());
    }

    @Test
    void versionOneLeavesThePasteBudgetAndUnknownIdsAreSkipped() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version 1 layout as this test writes it: a version byte, then a short count of feature
        // entries, each a UTF id followed by a boolean allowed flag. After those come printer
        // speed and range as shorts and the message as UTF, with no paste budget field.
        out.writeByte(1);
        out.writeShort(2);
        out.writeUTF("teleport");
        out.writeBoolean(false);
        out.writeUTF("paste");
        out.writeBoolean(false);
        out.writeShort(3);
        out.writeShort(1);
        out.writeUTF("hi");
        Policy p = PolicyWire.decode(bytes.toByteArray());
        // "teleport" names no feature and is passed over, so only PASTE ends up disabled. The
        // absent version 1 paste budget reads as 0, which the status output elsewhere shows as no
        // cap.
        assertEquals(Set.of(PolicyFeature.PASTE), p.disabled());
        assertEquals(3, p.printerMaxBlocksPerTick());
        assertEquals("hi", p.message());
        assertEquals(0, p.pasteMaxBlocks());
    }

    @Test
    void truncatedPoliciesAndVersionZeroAreRefused() {
        byte[] full = PolicyWire.encode(new Policy());
        // Cutting the last two bytes leaves a stream that ends early; decode must throw
        // IOException rather than fill in defaults.
        assertThrows(IOException.class, () -> PolicyWire.decode(Arrays.copyOf(full, full.length - 2)));
        // Overwriting the version byte with 0 must be refused too.
        full[0] = 0;
        assertThrows(IOException.class, () -> PolicyWire.decode(full));
    }

    @Test
    void pasteStatusesRoundTripAndUnknownOnesAreRefused() throws IOException {
        // One status of each kind, compared with equals after a round trip through encode and
        // decodeStatus.
        for (PasteWire.Status s : List.of(new PasteWire.Progress(1, 20, 40), new PasteWire.Done(1, 30, 10, "note"),
                new PasteWire.Error(2, "Paste is turned off on this server."), new PasteWire.Undone(3, 30))) {
            assertEquals(s, PasteWire.decodeStatus(PasteWire.encode(s)));
        }
        // A leading 9 is a status kind the decoder doesn't know, so it must throw even though
        // bytes follow.
        assertThrows(IOException.class, () -> PasteWire.decodeStatus(new byte[] {9, 0, 0, 0, 1}));
    }
}
