package com.brivezo.policy.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * A server's acceptable-use policy: which features it permits at all, the Printer's speed/range
 * ceilings, the per-paste block budget, and a plain-text message. It's configuration state, not a
 * permission check.
 *
 * <p>Defaults are fully permissive: every feature is allowed and all budgets are unlimited.
 */
public final class Policy {

    /** Hard ceiling the Printer clamps its configured speed to. */
    public static final int PRINTER_SPEED_MAX = 16;

    /** Hard ceiling the Printer clamps its configured range to. */
    public static final int PRINTER_RANGE_MAX = 4;

    /** Longest plain-text message a server may set. */
    public static final int MESSAGE_MAX = 256;

    private final EnumSet<PolicyFeature> disabled = EnumSet.noneOf(PolicyFeature.class);
    private int printerMaxBlocksPerTick;
    private int printerMaxRange;
    private String message = "";
    private int pasteMaxBlocks;

    /** Is this feature permitted? Features are allowed unless the server explicitly disabled them. */
    public boolean allows(PolicyFeature feature) {
        return !disabled.contains(feature);
    }

    public void setAllowed(PolicyFeature feature, boolean allowed) {
        if (allowed) disabled.remove(feature); else disabled.add(feature);
    }

    /** The features the server has explicitly disabled; empty means everything is allowed. */
    public Set<PolicyFeature> disabled() {
        return EnumSet.copyOf(disabled);
    }

    /** Printer speed ceiling (blocks/tick); {@code 0} means unlimited. */
    public int printerMaxBlocksPerTick() {
        return printerMaxBlocksPerTick;
    }

    public void setPrinterMaxBlocksPerTick(int value) {
        printerMaxBlocksPerTick = value <= 0 ? 0 : Math.min(value, PRINTER_SPEED_MAX);
    }

    /** Printer range ceiling; {@code 0} means unlimited. */
    public int printerMaxRange() {
        return printerMaxRange;
    }

    public void setPrinterMaxRange(int value) {
        printerMaxRange = value <= 0 ? 0 : Math.min(value, PRINTER_RANGE_MAX);
    }

    /** Maximum blocks one paste may change on this server; {@code 0} means unlimited. */
    public int pasteMaxBlocks() {
        return pasteMaxBlocks;
    }

    public void setPasteMaxBlocks(int value) {
        pasteMaxBlocks = Math.max(0, value);
    }

    /** Plain-text message of the server; empty means none. */
    public String message() {
        return message;
    }

    public void setMessage(String value) {
        String m = value == null ? "" : value.strip();
        message = m.length() > MESSAGE_MAX ? m.substring(0, MESSAGE_MAX) : m;
    }

    /** Defensive copy. */
    public Policy copy() {
        Policy p = new Policy();
        p.disabled.addAll(disabled);
        p.printerMaxBlocksPerTick = printerMaxBlocksPerTick;
        p.printerMaxRange = printerMaxRange;
        p.message = message;
        p.pasteMaxBlocks = pasteMaxBlocks;
        return p;
    }

    /** True if any feature is disabled or any budget is set; the message doesn't count. */
    public boolean restrictsAnything() {
        return !disabled.isEmpty() || printerMaxBlocksPerTick > 0 || printerMaxRange > 0
                || pasteMaxBlocks > 0;
    }
}
