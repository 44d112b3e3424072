// Stand-in for net.minecraft.network.chat.FormattedText (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.chat;

/** Text that can be read as a plain string. */
public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
