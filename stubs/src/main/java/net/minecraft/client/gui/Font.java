// Stand-in for net.minecraft.client.gui.Font (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed-width font: every character is {@link #CHAR_WIDTH} pixels wide (formatting codes, a section sign and
 * the character after it, take none), lines are {@link #lineHeight} high. Drawing puts nothing on screen.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest start of the text no wider than the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or with {@code tail}, end) of the text no wider than the width. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (tail) {
            for (int start = 0; start <= text.length(); start++) {
                if (width(text.substring(start)) <= maxWidth) {
                    return text.substring(start);
                }
            }
            return "";
        }
        for (int end = text.length(); end >= 0; end--) {
            if (width(text.substring(0, end)) <= maxWidth) {
                return text.substring(0, end);
            }
        }
        return "";
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth));
    }

    /** Breaks text into lines no wider than the width, at spaces where it can, keeping explicit line breaks. */
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String fit = plainSubstrByWidth(rest, Math.max(maxWidth, CHAR_WIDTH));
                int space = fit.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, fit.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * splitLines(text, maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return wordWrapHeight(text.getString(), maxWidth);
    }

    /** Answers the x after the drawn text (one more with a shadow), as the game does. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        return drawInBatch(text.getString(), x, y, color, dropShadow, pose, bufferSource, displayMode, backgroundColor,
                packedLightCoords);
    }

    public boolean isBidirectional() {
        return false;
    }

    public static enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
