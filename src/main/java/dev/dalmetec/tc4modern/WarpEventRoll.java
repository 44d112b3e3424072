/*
 * Decides when a warp event fires and how strong it is. due limits checks to every 2000th player
 * tick. check compares a roll against the square root of a counter and derives a strength and an
 * effect roll. It writes the reduced counter and the decayed temporary warp back into WarpState,
 * and the player overload loads and saves that state around the check.
 */
package dev.dalmetec.tc4modern;

import java.util.function.IntUnaryOperator;

import net.minecraft.world.entity.player.Player;

/** Random warp event rolls from warp state and warping gear. */
public final class WarpEventRoll {
    private WarpEventRoll() {}

    public static boolean due(int playerTicks, boolean wussMode, boolean warded) {
        // True only for positive multiples of 2000, such as ticks 2000 and 4000.
        return !wussMode && !warded && playerTicks > 0 && playerTicks % 2000 == 0;
    }

    public static Result check(WarpState state, int gear, boolean protectiveMask, IntUnaryOperator random) {
        Result result = check(state.get(WarpState.Kind.PERMANENT), state.get(WarpState.Kind.STICKY),
                state.get(WarpState.Kind.TEMPORARY), state.counter(), gear, protectiveMask, random);
        state.setCounter(result.counter());
        state.set(WarpState.Kind.TEMPORARY, result.temporary());
        return result;
    }

    public static Result check(Player player, int gear, IntUnaryOperator random) {
        WarpState state = PlayerWarp.load(player);
        // The mask penalty applies when FortressArmor.mask returns 0.
        Result result = check(state, gear, FortressArmor.mask(player) == 0, random);
        PlayerWarp.save(player, state);
        return result;
    }

    public record Result(boolean triggered, int strength, int effect, int counter, int temporary) {}

    public static Result check(int permanent, int sticky, int temporary, int counter, int gear, boolean protectiveMask,
                               IntUnaryOperator random) {
        int chance = random.applyAsInt(100);
        int total = permanent + sticky + temporary;
        // An event fires only if the counter is positive, total warp plus gear is positive and the
        // roll is no more than sqrt(counter): a counter of 100 fires on rolls up to 10. Temporary
        // warp drops by one either way, with a floor of zero.
        if (counter <= 0 || total + gear <= 0 || chance > Math.sqrt(counter)) {
            return new Result(false, 0, 0, counter, Math.max(0, temporary - 1));
        }

        // With total 30, gear 0 and counter 100, strength is (60+100)/3 = 53, capped at 100, and
        // remaining is 100 - max(5, 20) = 80.
        int strength = Math.min(100, (2 * (total + gear) + counter) / 3);
        int remaining = Math.max(0, (int) (counter - Math.max(5.0, Math.sqrt(counter) * 2.0)));
        int effect = random.applyAsInt(strength);
        // The mask subtracts 2 plus a further random(4) roll, which can push effect to zero or
        // below, the NONE band in WarpEventPlan.
        if (protectiveMask) effect -= 2 + random.applyAsInt(4);
        return new Result(true, strength, effect, remaining, Math.max(0, temporary - 1));
    }
}
