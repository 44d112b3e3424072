/*
 * Holds a player's permanent, sticky and temporary warp plus a counter, and maps them to and from
 * an NBT tag under the Thaumcraft.eldritch keys.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;

public final class WarpState {
    public enum Kind {PERMANENT, STICKY, TEMPORARY}

    private int permanent;
    private int sticky;
    private int temporary;
    /**
     * Updated to total after every successful add; otherwise changed only by setCounter or load.
     */
    private int counter;

    public int get(Kind kind) {
        return switch (kind) {
            case PERMANENT -> permanent;
            case STICKY -> sticky;
            case TEMPORARY -> temporary;
        };
    }

    public int total() {
        return permanent + sticky + temporary;
    }

    public int counter() {
        return counter;
    }

    public void setCounter(int value) {
        counter = value;
    }

    public void set(Kind kind, int value) {
        // Negative values clamp to zero, so sticky 3 plus -5 through add stores 0.
        value = Math.max(0, value);
        switch (kind) {
            case PERMANENT:
                permanent = value;
                break;
            case STICKY:
                sticky = value;
                break;
            case TEMPORARY:
                temporary = value;
                break;
        }
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putInt("Thaumcraft.eldritch", permanent);
        tag.putInt("Thaumcraft.eldritch.sticky", sticky);
        tag.putInt("Thaumcraft.eldritch.temp", temporary);
        tag.putInt("Thaumcraft.eldritch.counter", counter);
        return tag;
    }

    /**
     * Missing keys read as 0, so an empty tag loads an all-zero state.
     */
    public static WarpState load(CompoundTag tag) {
        var state = new WarpState();
        state.set(Kind.PERMANENT, tag.getInt("Thaumcraft.eldritch"));
        state.set(Kind.STICKY, tag.getInt("Thaumcraft.eldritch.sticky"));
        state.set(Kind.TEMPORARY, tag.getInt("Thaumcraft.eldritch.temp"));
        state.setCounter(tag.getInt("Thaumcraft.eldritch.counter"));
        return state;
    }

    /**
     * Returns whether anything changed; for example, temporary 0 with amount -2 returns false and
     * leaves the counter alone.
     */
    public boolean add(Kind kind, int amount) {
        // Permanent warp is never reduced; other kinds only while above zero
        if (amount == 0 || amount < 0 && (kind == Kind.PERMANENT || get(kind) <= 0))
            return false;
        set(kind, get(kind) + amount);
        // The counter tracks the sum after each change, e.g. 5 + 2 + 1 = 8.
        counter = total();
        return true;
    }
}
