// Stand-in for net.minecraft.network.chat.TextColor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour, perhaps named after a legacy formatting code. */
public class TextColor {
    public int value;
    public String name;

    public TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TextColor c && value == c.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
