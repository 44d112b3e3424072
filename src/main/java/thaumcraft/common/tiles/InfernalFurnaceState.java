package thaumcraft.common.tiles;

/**
 * The infernal furnace's timers. It needs no fuel: it smelts the first smeltable item in its queue
 * every cook cycle. Each active bellows (at most three) shortens the cycle, and fire vis drawn
 * from the vis network makes it "speedy", halving the cycle while it lasts.
 */
public final class InfernalFurnaceState {
    /** Ticks per smelt without bellows or vis. */
    public static final int BASE_COOK_TIME = 140;
    /** Ticks each active bellows takes off the cycle. */
    private static final int BELLOWS_SAVING = 20;
    /** Fire vis asked from the network whenever the speed-up has run out. */
    private static final int VIS_REQUEST = 5;
    /** Speedy ticks bought by each point of fire vis. */
    private static final int SPEEDY_PER_VIS = 20;

    /** Ticks spent on the current smelt; saved. */
    public int cookTime;
    /** Ticks of halved cycle left; saved. */
    public int speedyTime;
    /** Length of the current cycle, worked out again every tick; not saved. */
    public int maxCookTime;

    /** What the furnace needs from its block entity and the world. */
    public interface Host {
        /** Drains up to the amount of fire vis from the vis network; returns what it got. */
        int drainFireVis(int amount);

        int activeBellows();

        boolean hasSmeltableInput();

        void smeltFirstInput();
    }

    /**
     * One server tick. While something smeltable waits, the furnace draws fire vis once the
     * speed-up has run out, counts the cook time up and smelts one item each time it reaches the
     * cycle length; an empty queue resets the cook time.
     */
    public void tick(Host host) {
        if (!host.hasSmeltableInput()) {
            cookTime = 0;
            return;
        }
        if (speedyTime <= 0) speedyTime = Math.max(0, host.drainFireVis(VIS_REQUEST)) * SPEEDY_PER_VIS;
        int bellows = Math.clamp(host.activeBellows(), 0, 3);
        maxCookTime = BASE_COOK_TIME - bellows * BELLOWS_SAVING;
        if (speedyTime > 0) {
            speedyTime--;
            maxCookTime /= 2;
        }
        if (++cookTime >= maxCookTime) {
            cookTime = 0;
            host.smeltFirstInput();
        }
    }
}
