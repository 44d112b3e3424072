// Stand-in for net.minecraft.network.chat.ComponentContents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.chat;

/** What a component shows by itself (before its siblings): plain text or a translation. */
public interface ComponentContents {
    /** The text of this part alone, translated and formatted. */
    String text();
}
