package com.brivezo.policy.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The paste wire format.
 *
 * <p>A client streams a paste as a header, then block batches, optional block-entity data and an
 * end marker. Each {@link Blocks} message carries one 16x16x16 section's worth of placements as a
 * palette plus parallel position/state index arrays. The server answers with progress, errors and
 * completion on the status channel.
 *
 * <p>Everything here is pure data + encode/decode, no loader types, so both sides share one byte
 * contract.
 */
public final class PasteWire {

    private PasteWire() {}

    /** Payload channel clients send on. */
    public static final String CHANNEL = "buildprint:paste";

    /** Payload channel the server answers on (progress, errors, completion). */
    public static final String STATUS_CHANNEL = "buildprint:paste_status";

    public static final int VERSION = 1;

    /** Size limit for one message. */
    public static final int MAX_MESSAGE_BYTES = 30_000;

    /** Largest palette, and largest cell count, a single block message may carry. */
    public static final int MAX_PALETTE = 4_096;

    /** Header flag: place air blocks too. */
    public static final int FLAG_PLACE_AIR = 1;
    /** Replace existing blocks too (off: only fill positions where the world holds no block). */
    public static final int FLAG_REPLACE = 2;

    private static final int BEGIN = 1, BLOCKS = 2, BLOCK_ENTITY = 3, END = 4, UNDO = 5, CANCEL = 6;
    private static final int PROGRESS = 1, DONE = 2, ERROR = 3, UNDONE = 4;

    // --- client -> server ------------------------------------------------------------------------

    public sealed interface ClientMessage permits Begin, Blocks, BlockEntity, End, Undo, Cancel {}

    /** Paste header: where/how, before any block flows. */
    public record Begin(int job, String dimension, int flags, int totalBlocks) implements ClientMessage {
        public boolean placeAir() {
            return (flags & FLAG_PLACE_AIR) != 0;
        }

        public boolean replace() {
            return (flags & FLAG_REPLACE) != 0;
        }
    }

    /**
     * One section of blocks. {@code local} packs (x,y,z) relative to the base as
     * {@code x | z<<4 | y<<8} (each 0-15); {@code state} holds indices into {@code palette}, whose
     * encoded state strings are resolved server-side once per message.
     */
    public record Blocks(
            int job, int baseX, int baseY, int baseZ,
            List<String> palette, short[] local, short[] state)
            implements ClientMessage {}

    /**
     * Data for one block entity as SNBT text, chunked across messages. {@code totalLength} bounds
     * the offsets.
     */
    public record BlockEntity(int job, int x, int y, int z, int totalLength, int offset, byte[] part)
            implements ClientMessage {}

    /** All blocks for the job are sent. */
    public record End(int job) implements ClientMessage {}

    /** Roll back one of the sender's recent pastes ({@code 0}: the most recent one). */
    public record Undo(int job) implements ClientMessage {}

    public record Cancel(int job) implements ClientMessage {}

    public static byte[] encode(ClientMessage message) {
        return write(out -> {
            switch (message) {
                case Begin b -> {
                    out.writeByte(BEGIN);
                    out.writeByte(VERSION);
                    out.writeInt(b.job());
                    out.writeUTF(b.dimension());
                    out.writeByte(b.flags());
                    out.writeInt(b.totalBlocks());
                }
                case Blocks b -> {
                    out.writeByte(BLOCKS);
                    out.writeInt(b.job());
                    out.writeInt(b.baseX());
                    out.writeInt(b.baseY());
                    out.writeInt(b.baseZ());
                    out.writeShort(b.palette().size());
                    for (String s : b.palette()) out.writeUTF(s);
                    out.writeShort(b.local().length);
                    for (int i = 0; i < b.local().length; i++) {
                        out.writeShort(b.local()[i]);
                        out.writeShort(b.state()[i]);
                    }
                }
                case BlockEntity e -> {
                    out.writeByte(BLOCK_ENTITY);
                    out.writeInt(e.job());
                    out.writeInt(e.x());
                    out.writeInt(e.y());
                    out.writeInt(e.z());
                    out.writeInt(e.totalLength());
                    out.writeInt(e.offset());
                    out.writeShort(e.part().length);
                    out.write(e.part());
                }
                case End e -> {
                    out.writeByte(END);
                    out.writeInt(e.job());
                }
                case Undo u -> {
                    out.writeByte(UNDO);
                    out.writeInt(u.job());
                }
                case Cancel c -> {
                    out.writeByte(CANCEL);
                    out.writeInt(c.job());
                }
            }
        });
    }

    public static ClientMessage decodeClient(byte[] data) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            int type = in.readUnsignedByte();
            return switch (type) {
                case BEGIN -> {
                    int version = in.readUnsignedByte();
                    if (version < 1) throw new IOException("unsupported paste version " + version);
                    yield new Begin(in.readInt(), in.readUTF(), in.readUnsignedByte(), in.readInt());
                }
                case BLOCKS -> {
                    int job = in.readInt();
                    int bx = in.readInt(), by = in.readInt(), bz = in.readInt();
                    int paletteSize = in.readUnsignedShort();
                    if (paletteSize > MAX_PALETTE) throw new IOException("palette too large: " + paletteSize);
                    var palette = new ArrayList<String>(paletteSize);
                    for (int i = 0; i < paletteSize; i++) palette.add(in.readUTF());
                    int count = in.readUnsignedShort();
                    if (count > MAX_PALETTE) throw new IOException("too many cells: " + count);
                    var local = new short[count];
                    var state = new short[count];
                    for (int i = 0; i < count; i++) {
                        local[i] = in.readShort();
                        state[i] = in.readShort();
                        if ((local[i] & 0xFFFF) > 4095 || (state[i] & 0xFFFF) >= paletteSize)
                            throw new IOException("cell out of range");
                    }
                    yield new Blocks(job, bx, by, bz, palette, local, state);
                }
                case BLOCK_ENTITY -> {
                    int job = in.readInt(), x = in.readInt(), y = in.readInt(), z = in.readInt();
                    int total = in.readInt(), offset = in.readInt();
                    var part = new byte[in.readUnsignedShort()];
                    in.readFully(part);
                    if (total < 0 || offset < 0 || (long) offset + part.length > total)
                        throw new IOException("block entity part out of range");
                    yield new BlockEntity(job, x, y, z, total, offset, part);
                }
                case END -> new End(in.readInt());
                case UNDO -> new Undo(in.readInt());
                case CANCEL -> new Cancel(in.readInt());
                default -> throw new IOException("unknown paste message " + type);
            };
        } catch (EOFException e) {
            throw new IOException("truncated paste message", e);
        }
    }

    // --- server -> client ------------------------------------------------------------------------

    public sealed interface Status permits Progress, Done, Error, Undone {}

    /** Periodic progress toward the job's block total. */
    public record Progress(int job, int written, int total) implements Status {}

    /** Job finished; {@code changed} blocks applied, {@code skipped} left alone. */
    public record Done(int job, int changed, int skipped, String note) implements Status {}

    /** Job refused or broken: {@code message} is meant to be shown verbatim. */
    public record Error(int job, String message) implements Status {}

    /** An undo finished; {@code restored} blocks put back. */
    public record Undone(int job, int restored) implements Status {}

    public static byte[] encode(Status status) {
        return write(out -> {
            switch (status) {
                case Progress p -> {
                    out.writeByte(PROGRESS);
                    out.writeInt(p.job());
                    out.writeInt(p.written());
                    out.writeInt(p.total());
                }
                case Done d -> {
                    out.writeByte(DONE);
                    out.writeInt(d.job());
                    out.writeInt(d.changed());
                    out.writeInt(d.skipped());
                    out.writeUTF(d.note());
                }
                case Error e -> {
                    out.writeByte(ERROR);
                    out.writeInt(e.job());
                    out.writeUTF(e.message());
                }
                case Undone u -> {
                    out.writeByte(UNDONE);
                    out.writeInt(u.job());
                    out.writeInt(u.restored());
                }
            }
        });
    }

    public static Status decodeStatus(byte[] data) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            int type = in.readUnsignedByte();
            return switch (type) {
                case PROGRESS -> new Progress(in.readInt(), in.readInt(), in.readInt());
                case DONE -> new Done(in.readInt(), in.readInt(), in.readInt(), in.readUTF());
                case ERROR -> new Error(in.readInt(), in.readUTF());
                case UNDONE -> new Undone(in.readInt(), in.readInt());
                default -> throw new IOException("unknown paste status " + type);
            };
        } catch (EOFException e) {
            throw new IOException("truncated paste status", e);
        }
    }

    // --- codec plumbing --------------------------------------------------------------------------

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] write(Writer w) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            w.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
