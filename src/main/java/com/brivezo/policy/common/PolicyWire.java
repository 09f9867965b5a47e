package com.brivezo.policy.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The payload sent to each Buildprint client on join: the full server policy.
 *
 * <p>Every feature is carried by id in one message, so a client that predates a feature
 * ignores the entry.
 */
public final class PolicyWire {

    /** The policy channel id. Must match the client. */
    public static final String CHANNEL = "buildprint:policy";

    /** Current layout version; version 2 adds the paste block budget. */
    public static final int VERSION = 2;

    private PolicyWire() {
    }

    public static byte[] encode(Policy policy) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            PolicyFeature[] all = PolicyFeature.values();
            // Decode reads the count as an unsigned short, so there can be at most 65535 features.
            out.writeShort(all.length);
            for (PolicyFeature f : all) {
                out.writeUTF(f.id());
                out.writeBoolean(policy.allows(f));
            }
            // writeShort keeps only the low 16 bits and decode reads them unsigned, so both limits
            // must lie in 0..65535.
            out.writeShort(policy.printerMaxBlocksPerTick());
            out.writeShort(policy.printerMaxRange());
            // writeUTF accepts at most 65535 encoded bytes of message text.
            out.writeUTF(policy.message());
            // Version-2 block: the paste block budget.
            out.writeInt(policy.pasteMaxBlocks());
        } catch (IOException e) {
            throw new UncheckedIOException(e); // in-memory stream, cannot happen
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a policy payload into a {@link Policy}.
     * Unknown ids are skipped rather than rejected: a newer server may describe features this
     * client has never heard of, and that must not break the message for anything it does know.
     */
    public static Policy decode(byte[] data) throws IOException {
        Policy policy = new Policy();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = in.readUnsignedByte();
            // Any version from 1 up is read; fields past the version-2 block are left unread.
            if (version < 1) {
                throw new IOException("unsupported policy version " + version);
            }
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                PolicyFeature f = PolicyFeature.byId(in.readUTF());
                // Read even for unknown ids so the stream stays aligned on the next entry.
                boolean allowed = in.readBoolean();
                if (f != null) {
                    policy.setAllowed(f, allowed);
                }
            }
            policy.setPrinterMaxBlocksPerTick(in.readUnsignedShort());
            policy.setPrinterMaxRange(in.readUnsignedShort());
            policy.setMessage(in.readUTF());
            // A version-1 payload leaves the paste budget at the Policy default.
            if (version >= 2) {
                policy.setPasteMaxBlocks(in.readInt());
            }
        } catch (EOFException e) {
            throw new IOException("truncated policy message", e);
        }
        return policy;
    }
}
