package com.brivezo.policy.common;

import java.util.Locale;

/**
 * The Buildprint features the policy can switch on or off. The {@link #id()} strings are part of
 * the wire protocol, so they must never change.
 */
public enum PolicyFeature {

    EASY_PLACE("easy_place", "Easy place", "right-click the ghost to place the exact schematic block"),
    DRAG_PLACE("drag_place", "Drag place", "hold right-click and sweep to place many blocks"),
    EASY_DESTROY("easy_destroy", "Easy destroy", "hold left-click to break only blocks that don't match the schematic"),
    ANGEL_PLACEMENT("angel_placement", "Angel placement", "place blocks in mid-air with nothing to build against"),
    AUTO_ROTATE("auto_rotate", "Auto-rotate", "briefly turn the player's view so a block lands facing the right way"),
    PRINTER("printer", "Printer", "place nearby missing blocks automatically"),
    CREATE_SCHEMATICS("create_schematics", "Creating schematics", "save part of this server's world as a schematic with the editor"),
    PASTE("paste", "Paste", "paste a whole schematic into the world at once (creative mode only)");

    private final String id;
    private final String displayName;
    private final String summary;

    PolicyFeature(String id, String displayName, String summary) {
        this.id = id;
        this.displayName = displayName;
        this.summary = summary;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** A short, lowercase description of what the feature does. */
    public String summary() {
        return summary;
    }

    /** Looks up a feature by its wire id, accepting dash or underscore. Null if unknown. */
    public static PolicyFeature byId(String id) {
        if (id == null) {
            return null;
        }
        // Trims, lowercases with Locale.ROOT and turns dashes into underscores, so " Drag-Place "
        // matches "drag_place"; Locale.ROOT keeps lowercasing the same whatever the server's
        // default locale.
        String key = id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // Linear scan over every constant; null comes back for an unknown id and for null input
        // alike.
        for (PolicyFeature f : values()) {
            if (f.id.equals(key)) {
                return f;
            }
        }
        return null;
    }
}
