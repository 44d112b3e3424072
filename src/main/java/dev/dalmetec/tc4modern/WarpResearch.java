/*
 * Decides which research unlocks a warp level earns and how many random primal aspects a grant
 * awards. Game state enters only through the predicate and functional arguments that
 * WarpResearchApplication supplies.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

public final class WarpResearch {
    private WarpResearch() {
    }

    public record Unlock(String key, int researchRollBound, int message) {
    }

    public static List<Unlock> unlocks(int permanent, int sticky, Predicate<String> completed) {
        var actual = permanent + sticky;
        List<Unlock> result = new ArrayList<>();
        if (actual > 10 && !completed.test("BATHSALTS") && !completed.test("@BATHSALTS"))
            result.add(new Unlock("@BATHSALTS", 0, 8));
        if (actual > 25 && !completed.test("ELDRITCHMINOR"))
            result.add(new Unlock("ELDRITCHMINOR", 10, 0));
        if (actual > 50 && !completed.test("ELDRITCHMAJOR"))
            result.add(new Unlock("ELDRITCHMAJOR", 20, 0));
        return List.copyOf(result);
    }

    /**
     * With a nextInt-style random, times 3 yields between 1 and 3 awards, each an index from 0 to
     * 5; times must be positive for such a source.
     */
    public static void grant(int times, IntUnaryOperator random, IntConsumer awardPrimalIndex) {
        var amount = 1 + random.applyAsInt(times);
        for (var index = 0; index < amount; index++)
            awardPrimalIndex.accept(random.applyAsInt(6));
    }
}
