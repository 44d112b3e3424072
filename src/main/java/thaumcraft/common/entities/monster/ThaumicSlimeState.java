/*
 * Pure static formulas that turn a thaumic slime's size into its dimensions, rewards, sounds,
 * merging, splitting and attack reach; they share no state, so callers may use them in any order.
 */
package thaumcraft.common.entities.monster;

/**
 * Size-based formulas for the thaumic slime.
 */
public final class ThaumicSlimeState {

    private ThaumicSlimeState() {}

    public static float serverWidth(int size) {
        return 0.25f * (float) Math.sqrt(size) + 0.25f;
    }

    public static float clientWidth(int size) {
        return 0.6f * (float) Math.sqrt(size);
    }

    public static int experience(int size) {
        return (int) Math.sqrt(size);
    }

    public static int attack(int size) {
        return size;
    }

    public static float volume(int size) {
        return 0.1f * (float) Math.sqrt(size);
    }

    public static boolean jumpSound(int size) {
        return size > 3;
    }

    public static boolean landSound(int size) {
        return size > 5;
    }

    /**
     * Merged size is capped at 100, e.g. 60 and 50 give 100.
     */
    public static int merge(int receiver, int donor) {
        return Math.min(100, receiver + donor);
    }

    /**
     * Size 3 floors to one child, which yields 0; size 9 yields 3.
     */
    public static int deathChildren(int size) {
        int children = (int) Math.sqrt(size);
        return children > 1 ? children : 0;
    }

    /**
     * Even indices land at -0.5 and odd at +0.5, scaled by the floored square root over four.
     */
    public static float childX(int index, int size) {
        return (index % 2 - 0.5F) * (int) Math.sqrt(size) / 4.0f;
    }

    public static float childZ(int index, int size) {
        return (index / 2 - 0.5F) * (int) Math.sqrt(size) / 4.0f;
    }

    /** A launched slime of diameter 2 reaches as far as one of diameter 3. */
    public static double attackDistanceSquared(int size, int launchAttempts) {
        // Size 0 still gives diameter 1; size 4 with a launch attempt becomes 3, so reach is 5.76.
        int diameter = (int) java.lang.Math.max(1.0, java.lang.Math.sqrt(size));
        if (launchAttempts > 0 && diameter == 2) {
            diameter = 3;
        }
        return 0.8 * diameter * 0.8 * diameter;
    }
}
