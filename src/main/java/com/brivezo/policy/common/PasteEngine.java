package com.brivezo.policy.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Server-side execution of pastes: schematics streamed in by players decode block by block and land
 * in the world within a per-tick time slice.
 *
 * <p>The engine is loader-agnostic. Block states parse and apply through {@link Target}; refusals,
 * budgets and output come from {@link Context}. A paste is refused when its dimension differs from
 * the session's, when it exceeds the per-paste budget, or while another paste is running, and it is
 * stopped as soon as the context reports a refusal. "Undo" puts the positions a paste changed back
 * to the states recorded before it changed them.
 */
public final class PasteEngine<S, U> {

    /** A paste's "undo" history keeps this many recent jobs per session. */
    public static final int HISTORY = 5;

    /** Absolute ceiling on a single paste, whatever the context's budget says. */
    public static final int ABSOLUTE_MAX_BLOCKS = 16_000_000;

    /** Progress is reported this many ticks apart. */
    private static final int PROGRESS_EVERY_TICKS = 10;

    /** Ceiling on block-entity data a job may hold while it is still arriving in parts. */
    private static final int MAX_BLOCK_ENTITY_BYTES = 8 * 1024 * 1024;

    /**
     * The loader's side of a paste.
     *
     * @param <S> block-state type.
     * @param <U> opaque undo record.
     */
    public interface Target<S, U> {
        /** Resolve an encoded state; {@code null} when this server doesn't know the block. */
        S parse(String encoded);

        /** True when the position holds no block (pastes that don't replace only fill these). */
        boolean isEmpty(int x, int y, int z);

        /** Capture a position's current state, for undo. */
        U snapshot(int x, int y, int z);

        /** Apply a state; returns whether the position changed. */
        boolean set(int x, int y, int z, S state);

        void setBlockEntity(int x, int y, int z, String snbt);

        /** Put a position back as captured. */
        void restore(int x, int y, int z, U snapshot);
    }

    /** Everything loader-specific the live session needs: dimension, budget, refusal, output. */
    public interface Context<S, U> {

        /** Why this session shouldn't paste now, or null when it may. */
        String refusal();

        /** The loader-native dimension id paste packets may target. */
        String dimension();

        /** The world pastes are applied to. */
        Target<S, U> world();

        /** Per-paste block budget for this session right now; {@code <= 0} means no budget. */
        int maxBlocks();

        void send(PasteWire.Status status);
    }

    private final Map<UUID, Session<S, U>> sessions = new LinkedHashMap<>();
    private final Consumer<String> log;

    public PasteEngine(Consumer<String> log) {
        this.log = log;
    }

    private static final class Session<S, U> {
        Context<S, U> ctx;
        final Deque<Job<S, U>> jobs = new ArrayDeque<>();
        final Deque<Job<S, U>> history = new ArrayDeque<>();
        Job<S, U> undoing;

        Job<S, U> active() {
            return jobs.peekFirst();
        }

        Job<S, U> find(int id) {
            for (Job<S, U> j : jobs) {
                if (j.id == id) return j;
            }
            return null;
        }
    }

    private static final class Chunk<S> {
        final PasteWire.Blocks blocks;
        final S[] states; // palette parsed once per chunk message
        int cursor;

        Chunk(PasteWire.Blocks blocks, S[] states) {
            this.blocks = blocks;
            this.states = states;
        }
    }

    private static final class Job<S, U> {
        final int id;
        final int total;
        final boolean replace;
        final int cap;
        final Target<S, U> world;
        final Map<String, S> parsed = new HashMap<>();
        final List<String> unknown = new ArrayList<>();
        final Deque<Chunk<S>> pending = new ArrayDeque<>();
        final Map<Long, byte[]> partial = new HashMap<>();         // chunked block-entity payloads
        final Map<Long, Integer> partialGot = new HashMap<>();
        final Map<Long, String> blockEntities = new HashMap<>();
        long partialBytes;         // bytes allocated across partial block-entity payloads
        int received;
        int handled;
        int changed;
        int skipped;
        int ticks;
        boolean ended;
        boolean finished;
        boolean cancelled;
        long[] undoPos = new long[1024];
        Object[] undoState = new Object[1024];
        int undoCount;
        int undoCursor;            // undo rewinds from the end while active

        Job(PasteWire.Begin b, Target<S, U> world, int cap) {
            this.id = b.job();
            this.total = b.totalBlocks();
            this.replace = b.replace();
            this.world = world;
            this.cap = cap;
        }

        void remember(long pos, U before) {
            if (undoCount == undoPos.length) {
                undoPos = Arrays.copyOf(undoPos, undoCount * 2);
                undoState = Arrays.copyOf(undoState, undoCount * 2);
            }
            undoPos[undoCount] = pos;
            undoState[undoCount] = before;
            undoCount++;
        }
    }

    // --- ingest -----------------------------------------------------------------------------------

    /**
     * Route one decoded message from {@code player}. Setup messages take effect immediately; block
     * traffic queues and is applied on {@link #tick}.
     */
    public void handle(UUID player, PasteWire.ClientMessage message, Context<S, U> ctx) {
        Session<S, U> s = sessions.computeIfAbsent(player, k -> new Session<>());
        s.ctx = ctx;
        switch (message) {
            case PasteWire.Begin b -> begin(s, b);
            case PasteWire.Blocks b -> blocks(s, b);
            case PasteWire.BlockEntity e -> blockEntity(s, e);
            case PasteWire.End e -> {
                Job<S, U> j = s.find(e.job());
                if (j != null) j.ended = true;
            }
            case PasteWire.Undo u -> undo(s, u.job());
            case PasteWire.Cancel c -> {
                Job<S, U> j = s.find(c.job());
                if (j != null && !j.finished) {
                    j.cancelled = true;
                    finish(s, j);
                }
            }
        }
    }

    private void begin(Session<S, U> s, PasteWire.Begin b) {
        String refusal = s.ctx.refusal();
        if (refusal == null && !b.dimension().equals(s.ctx.dimension()))
            refusal = "You changed worlds; paste again from here.";
        int cap = s.ctx.maxBlocks() > 0 ? Math.min(s.ctx.maxBlocks(), ABSOLUTE_MAX_BLOCKS)
                : ABSOLUTE_MAX_BLOCKS;
        if (refusal == null && b.totalBlocks() > cap)
            refusal = "This server lets one paste change at most " + cap + " blocks; this one has "
                    + b.totalBlocks() + ". Paste fewer layers at a time.";
        if (refusal == null && s.active() != null)
            refusal = "A paste is still running. Wait for it to finish, or cancel it.";
        if (refusal != null) {
            s.ctx.send(new PasteWire.Error(b.job(), refusal));
            return;
        }
        Job<S, U> job = new Job<>(b, s.ctx.world(), cap);
        s.jobs.addLast(job);
        log.accept("paste " + b.job() + " started: " + b.totalBlocks() + " blocks"
                + ", air " + (b.placeAir() ? "placed" : "skipped")
                + ", existing blocks " + (b.replace() ? "replaced" : "kept"));
    }

    private void blocks(Session<S, U> s, PasteWire.Blocks b) {
        Job<S, U> j = s.find(b.job());
        if (j == null || j.finished) return; // stale job after cancel/done — drop quietly
        if (j.received + b.local().length > Math.min(j.cap, j.total)) {
            fail(s, j, "The paste sent more blocks than it announced.");
            return;
        }
        @SuppressWarnings("unchecked")
        S[] states = (S[]) new Object[b.palette().size()];
        for (int i = 0; i < states.length; i++) {
            String p = b.palette().get(i);
            states[i] = j.parsed.computeIfAbsent(p, k -> {
                S parsed = j.world.parse(k);
                // unknown names aren't cached, so the same one can come back in later messages
                if (parsed == null && !j.unknown.contains(k)) j.unknown.add(k);
                return parsed;
            });
        }
        j.received += b.local().length;
        j.pending.addLast(new Chunk<>(b, states));
    }

    private void blockEntity(Session<S, U> s, PasteWire.BlockEntity e) {
        Job<S, U> j = s.find(e.job());
        if (j == null || j.finished) return;
        if (e.totalLength() > MAX_BLOCK_ENTITY_BYTES) return; // refuse absurd NBT claims
        long key = pack(e.x(), e.y(), e.z());
        byte[] whole = j.partial.get(key);
        if (whole == null) {
            if (j.partialBytes + e.totalLength() > MAX_BLOCK_ENTITY_BYTES) return;
            whole = new byte[e.totalLength()];
            j.partial.put(key, whole);
            j.partialBytes += whole.length;
        }
        if (whole.length != e.totalLength()) return;
        System.arraycopy(e.part(), 0, whole, e.offset(), e.part().length);
        int got = j.partialGot.merge(key, e.part().length, Integer::sum);
        if (got >= whole.length) {
            j.partial.remove(key);
            j.partialGot.remove(key);
            j.partialBytes -= whole.length;
            j.blockEntities.put(key, new String(whole, StandardCharsets.UTF_8));
        }
    }

    private void undo(Session<S, U> s, int jobId) {
        String refusal = s.ctx.refusal();
        if (refusal != null) {
            s.ctx.send(new PasteWire.Error(jobId, refusal));
            return;
        }
        if (s.active() != null) {
            s.ctx.send(new PasteWire.Error(jobId, "A paste is still running. Wait for it to finish first."));
            return;
        }
        if (s.undoing != null) {
            s.ctx.send(new PasteWire.Error(jobId, "An undo is still running. Wait for it to finish first."));
            return;
        }
        Job<S, U> target = null;
        for (Iterator<Job<S, U>> it = s.history.descendingIterator(); it.hasNext();) {
            Job<S, U> j = it.next();
            if (jobId == 0 || j.id == jobId) { target = j; break; }
        }
        if (target == null) {
            s.ctx.send(new PasteWire.Error(jobId, "There's no paste of yours left to undo on this server."));
            return;
        }
        s.history.remove(target);
        target.undoCursor = target.undoCount;
        s.undoing = target;
    }

    // --- tick -------------------------------------------------------------------------------------

    /** Advance every busy session by a fair slice of {@code budgetNanos} of server tick time. */
    public void tick(long budgetNanos) {
        if (sessions.isEmpty()) return;
        long deadline = System.nanoTime() + budgetNanos;
        // Each busy session gets an equal share of the budget, capped by the overall deadline.
        List<Session<S, U>> busy = new ArrayList<>();
        for (Session<S, U> s : sessions.values()) {
            if (s.undoing != null || s.active() != null) busy.add(s);
        }
        if (busy.isEmpty()) return;
        long slice = Math.max(1, budgetNanos / busy.size());
        for (Session<S, U> s : busy) {
            long until = Math.min(deadline, System.nanoTime() + slice);
            try {
                if (s.undoing != null) {
                    tickUndo(s, until);
                } else {
                    tickJob(s, s.active(), until);
                }
            } catch (RuntimeException e) {
                Job<S, U> j = s.undoing != null ? s.undoing : s.active();
                log.accept("paste failed: " + e);
                if (j != null) fail(s, j, "The server hit an error while pasting: " + e.getClass().getSimpleName());
                s.undoing = null;
            }
        }
    }

    private void tickJob(Session<S, U> s, Job<S, U> j, long until) {
        String refusal = s.ctx.refusal();
        if (refusal != null) {
            fail(s, j, refusal); // no longer allowed to paste: stop doing work for them
            return;
        }
        int n = 0;
        for (;;) {
            Chunk<S> c = j.pending.peekFirst();
            if (c == null) break;
            PasteWire.Blocks b = c.blocks;
            while (c.cursor < b.local().length) {
                if ((++n & 0x3F) == 0 && System.nanoTime() > until) {
                    progress(s, j);
                    return;
                }
                int i = c.cursor++;
                S state = c.states[b.state()[i] & 0xFFFF];
                int local = b.local()[i] & 0xFFFF;
                int x = b.baseX() + (local & 0xF);
                int z = b.baseZ() + ((local >> 4) & 0xF);
                int y = b.baseY() + (local >> 8);
                j.handled++;
                if (state == null) {
                    j.skipped++;
                    continue;
                }
                if (!j.replace && !j.world.isEmpty(x, y, z)) {
                    j.skipped++;
                    continue;
                }
                U before = j.world.snapshot(x, y, z);
                boolean changed = j.world.set(x, y, z, state);
                String nbt = j.blockEntities.remove(pack(x, y, z));
                if (nbt != null) {
                    j.world.setBlockEntity(x, y, z, nbt);
                    changed = true;
                }
                if (changed) {
                    j.remember(pack(x, y, z), before);
                    j.changed++;
                }
            }
            j.pending.pollFirst();
        }
        progress(s, j);
        if (j.ended && j.pending.isEmpty()) finish(s, j);
    }

    private void tickUndo(Session<S, U> s, long until) {
        Job<S, U> j = s.undoing;
        int n = 0;
        while (j.undoCursor > 0) {
            if ((++n & 0x3F) == 0 && System.nanoTime() > until) return;
            int i = --j.undoCursor;
            long p = j.undoPos[i];
            @SuppressWarnings("unchecked")
            U before = (U) j.undoState[i];
            j.world.restore(unpackX(p), unpackY(p), unpackZ(p), before);
        }
        s.undoing = null;
        s.ctx.send(new PasteWire.Undone(j.id, j.undoCount));
        log.accept("paste " + j.id + " undone: " + j.undoCount + " blocks put back");
    }

    private void progress(Session<S, U> s, Job<S, U> j) {
        if (++j.ticks % PROGRESS_EVERY_TICKS == 0)
            s.ctx.send(new PasteWire.Progress(j.id, j.handled, j.total));
    }

    private void finish(Session<S, U> s, Job<S, U> j) {
        j.finished = true;
        j.pending.clear();
        j.partial.clear();
        j.partialGot.clear();
        j.partialBytes = 0;
        j.blockEntities.clear();
        s.jobs.remove(j);
        if (j.undoCount > 0) {
            s.history.addLast(j);
            while (s.history.size() > HISTORY) s.history.pollFirst();
        }
        String note = "";
        if (!j.unknown.isEmpty()) {
            String list = String.join(", ", j.unknown.subList(0, Math.min(5, j.unknown.size())));
            note = "This server doesn't know " + j.unknown.size() + " block type(s) in the schematic, "
                    + "left out: " + list;
        }
        if (!j.cancelled) s.ctx.send(new PasteWire.Done(j.id, j.changed, j.skipped, note));
        log.accept("paste " + j.id + (j.cancelled ? " cancelled" : " done")
                + ": " + j.changed + " blocks changed, " + j.skipped + " left alone");
    }

    private void fail(Session<S, U> s, Job<S, U> j, String why) {
        j.cancelled = true;
        finish(s, j);
        s.ctx.send(new PasteWire.Error(j.id, why));
    }

    /** Drop all state for a player; in-flight work stops and the undo history is lost. */
    public void forget(UUID player) {
        sessions.remove(player);
    }

    /** True while any session has a paste or an undo in progress. */
    public boolean busy() {
        for (Session<S, U> s : sessions.values()) {
            if (s.undoing != null || s.active() != null) return true;
        }
        return false;
    }

    static long pack(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    static int unpackX(long p) {
        return (int) (p >> 38);
    }

    static int unpackY(long p) {
        return (int) (p << 52 >> 52);
    }

    static int unpackZ(long p) {
        return (int) (p << 26 >> 38);
    }
}
