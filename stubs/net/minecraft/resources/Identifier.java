// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.resources;

/** A namespaced id such as {@code buildprint:policy}; the namespace defaults to minecraft. */
public record Identifier(String namespace, String path) {

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
