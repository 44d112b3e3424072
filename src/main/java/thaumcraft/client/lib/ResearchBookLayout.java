package thaumcraft.client.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out research book pages with the metrics of the legacy Unicode font: one byte per
 * character from glyph_sizes.bin, whose high nibble is the first pixel column of the glyph and
 * whose low nibble is the last. A page text is wrapped into lines of at most a given width, and
 * its markup becomes separate parts: {@code <BR>} ends a paragraph with an empty line,
 * {@code <LINE>} draws a rule, and {@code <IMG>ns:path:u:v:w:h:scale</IMG>} places an image.
 * Formatting codes (a section sign and a code) stay in force across wrapped lines.
 */
public class ResearchBookLayout {
    /** Height of a line of text or a rule. */
    private static final int LINE_HEIGHT = 9;

    /** What a part of a laid-out page is. */
    public enum Kind {
        TEXT,
        LINE,
        IMAGE
    }

    /**
     * One laid-out piece at y pixels below the top of the page. For TEXT the value is the line's
     * text, for IMAGE the whole {@code <IMG>...</IMG>} markup, for LINE empty.
     */
    public record Part(Kind kind, String value, int y) {}

    private final byte[] glyphSizes;

    public ResearchBookLayout(byte[] glyphSizes) {
        this.glyphSizes = glyphSizes;
    }

    /** The packed start/end columns of the character's glyph, 0 for a character drawn as nothing. */
    public int glyph(char c) {
        return c < glyphSizes.length ? glyphSizes[c] & 255 : 0;
    }

    /**
     * Pixel width of the text as ResearchBookText draws it: 4 for a space, half the glyph's
     * columns plus one for other characters, one more while bold; formatting codes take no room.
     */
    public int width(String text) {
        float width = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if ("0123456789abcdefr".indexOf(code) >= 0) bold = false;
                else if (code == 'l') bold = true;
                continue;
            }
            width += advance(c) + (bold ? 1 : 0);
        }
        return (int) Math.ceil(width);
    }

    private float advance(char c) {
        if (c == ' ') return 4;
        int glyph = glyph(c);
        if (glyph == 0) return 0;
        return ((glyph & 15) + 1 - (glyph >>> 4)) / 2F + 1;
    }

    /** The page's parts from top to bottom, text wrapped at the given width. */
    public List<Part> layout(String text, int maxWidth) {
        List<Part> parts = new ArrayList<>();
        int y = 0;
        String format = "";
        int index = 0;
        StringBuilder paragraph = new StringBuilder();
        while (index <= text.length()) {
            int tag = text.indexOf('<', index);
            String markup = null;
            int end = text.length();
            if (tag >= 0) {
                if (text.startsWith("<BR>", tag)) { markup = "<BR>"; end = tag; }
                else if (text.startsWith("<LINE>", tag)) { markup = "<LINE>"; end = tag; }
                else if (text.startsWith("<IMG>", tag) && text.indexOf("</IMG>", tag) > 0) { markup = "<IMG>"; end = tag; }
                else { paragraph.append(text, index, tag + 1); index = tag + 1; continue; }
            }
            paragraph.append(text, index, end);
            String[] state = {format};
            y = wrap(paragraph.toString(), maxWidth, y, parts, state);
            format = state[0];
            paragraph.setLength(0);
            if (markup == null) break;
            switch (markup) {
                case "<BR>" -> { y += LINE_HEIGHT; index = end + 4; }
                case "<LINE>" -> { parts.add(new Part(Kind.LINE, "", y)); y += LINE_HEIGHT; index = end + 6; }
                default -> {
                    int close = text.indexOf("</IMG>", end) + 6;
                    String image = text.substring(end, close);
                    parts.add(new Part(Kind.IMAGE, image, y));
                    y += imageHeight(image);
                    index = close;
                }
            }
        }
        return parts;
    }

    /** Height taken by an image part: its height field times its scale field. */
    private static int imageHeight(String image) {
        try {
            String[] fields = image.substring(5, image.length() - 6).split(":");
            return (int) (Integer.parseInt(fields[5]) * Float.parseFloat(fields[6]));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Wraps one stretch of text into TEXT parts starting at y and returns the y below them. Line
     * breaks in the text start a new line; state[0] carries the active formatting codes in and
     * out, and each new line starts with them.
     */
    private int wrap(String text, int maxWidth, int y, List<Part> parts, String[] state) {
        if (text.isBlank()) return y;
        for (String source : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder(state[0]);
            boolean empty = true;
            for (String word : source.trim().split(" +")) {
                if (word.isEmpty()) continue;
                String candidate = empty ? line + word : line + " " + word;
                if (!empty && width(candidate) > maxWidth) {
                    parts.add(new Part(Kind.TEXT, line.toString(), y));
                    y += LINE_HEIGHT;
                    line = new StringBuilder(state[0]).append(word);
                } else {
                    line = new StringBuilder(candidate);
                }
                empty = false;
                state[0] = activeFormat(state[0], word);
            }
            if (!empty) {
                parts.add(new Part(Kind.TEXT, line.toString(), y));
                y += LINE_HEIGHT;
            }
        }
        return y;
    }

    /** The formatting codes in force after the word: a colour or reset clears the styles before it. */
    private static String activeFormat(String format, String word) {
        StringBuilder out = new StringBuilder(format);
        for (int i = 0; i + 1 < word.length(); i++) {
            if (word.charAt(i) != '\u00a7') continue;
            char code = Character.toLowerCase(word.charAt(++i));
            if ("0123456789abcdef".indexOf(code) >= 0) out = new StringBuilder("\u00a7").append(code);
            else if (code == 'r') out = new StringBuilder();
            else if ("klmno".indexOf(code) >= 0) out.append('\u00a7').append(code);
        }
        return out.toString();
    }
}
