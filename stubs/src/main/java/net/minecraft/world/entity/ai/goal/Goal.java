// Stand-in for net.minecraft.world.entity.ai.goal.Goal (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** One behaviour of a mob, run by a {@link GoalSelector} while it holds its flags. */
public abstract class Goal {
    public final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    /** Whether {@link #tick} runs on every game tick (otherwise on the selector's every-other-tick update only). */
    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flagSet) {
        flags.clear();
        flags.addAll(flagSet);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    public int adjustedTickDelay(int adjustment) {
        return requiresUpdateEveryTick() ? adjustment : reducedTickDelay(adjustment);
    }

    public static int reducedTickDelay(int reduction) {
        return (reduction + 1) / 2;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}
