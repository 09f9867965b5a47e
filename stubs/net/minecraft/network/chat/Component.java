// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.network.chat;

/** Chat text. */
public interface Component {

    /** The plain text, with that of every appended component. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
