package thaumcraft.common.tiles;

import java.util.Random;

/**
 * The numbers of what the infernal furnace throws out of its outlet: how fast items and orbs fly,
 * how many bonus nuggets come with a result, and how much experience a smelt gives.
 */
public final class InfernalFurnaceOutput {
    /** Outward speed of an item along the outlet's axis, before the random part. */
    private static final float ITEM_SPEED = 0.05F;
    /** Orbs leave at this share of an item's speed, so they gather just outside the outlet. */
    private static final float ORB_SHARE = 0.5F;
    /** Random sideways drift on the axis across the outlet, at most this either way. */
    private static final float DRIFT = 0.025F;
    /** One bonus roll in this many succeeds. */
    private static final int BONUS_CHANCE = 4;

    private InfernalFurnaceOutput() {
    }

    /**
     * Speed on one horizontal axis, given that axis's step of the outlet direction (-1, 0 or 1):
     * outward along the outlet with a random extra, or a small random drift across it.
     */
    public static float horizontalVelocity(int facingOffset, Random random, boolean experienceOrb) {
        float speed = facingOffset == 0
                ? (random.nextFloat() - random.nextFloat()) * DRIFT
                : facingOffset * (ITEM_SPEED + random.nextFloat() * ITEM_SPEED);
        return experienceOrb ? speed * ORB_SHARE : speed;
    }

    /**
     * Bonus items to throw with a result: the base count (1 for meat, which always gives a
     * nugget), plus one for each of 1 + bellows rolls that comes up one in four.
     */
    public static int bonusCount(int bonusBaseCount, int bellows, Random random) {
        int count = bonusBaseCount;
        for (int roll = 0; roll <= bellows; roll++) {
            if (random.nextInt(BONUS_CHANCE) == 0) count++;
        }
        return count;
    }

    /**
     * Experience for a result of resultCount items at the recipe's experience each, the vanilla
     * way: the whole part always, the fraction as one more point with that chance. random is in
     * [0, 1).
     */
    public static int experience(int resultCount, float recipeExperience, double random) {
        float total = resultCount * recipeExperience;
        int whole = (int) Math.floor(total);
        if (whole < total && random < total - whole) whole++;
        return Math.max(0, whole);
    }
}
