package thaumcraft.common.tiles;

import java.util.function.IntUnaryOperator;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The deconstruction table's work: it breaks one item at a time down into a single aspect, which
 * then waits until a player claims it. The pending aspect is saved; the progress is not.
 */
public final class DeconstructionState {
    /** Ticks to break one item down; the menu's progress arrow spans the same 40. */
    public static final int BREAK_TIME = 40;

    /** The aspect waiting to be claimed, or null. */
    public Aspect aspect;
    /** Ticks spent on the current item. */
    public int breaktime;

    /**
     * One server tick with the aspects of the item in the slot (empty when there is none or it
     * has none). A pending aspect blocks the table. Otherwise the timer runs while there is an
     * item and restarts when it is taken out; at BREAK_TIME the item is consumed and one of its
     * aspects becomes pending, chosen with chances in proportion to the amounts. The random
     * callback returns a value in [0, bound). Returns true when an item was broken down, so the
     * entity resyncs.
     */
    public boolean tick(AspectList itemAspects, IntUnaryOperator random, Runnable consume) {
        if (aspect != null) return false;
        int total = itemAspects == null ? 0 : itemAspects.visSize();
        if (total <= 0) {
            breaktime = 0;
            return false;
        }
        if (++breaktime < BREAK_TIME) return false;
        breaktime = 0;
        int roll = random.applyAsInt(total);
        for (Aspect candidate : itemAspects.getAspects()) {
            roll -= Math.max(0, itemAspects.getAmount(candidate));
            if (roll < 0) {
                aspect = candidate;
                break;
            }
        }
        consume.run();
        return true;
    }
}
