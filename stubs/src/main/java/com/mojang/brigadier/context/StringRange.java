// Stand-in for com.mojang.brigadier.context.StringRange (brigadier): not the real class; only what tc4modern calls.
package com.mojang.brigadier.context;

/** A span [start, end) of the command line. */
public record StringRange(int start, int end) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String get(String string) {
        return string.substring(start, end);
    }

    public boolean isEmpty() {
        return start == end;
    }
}
