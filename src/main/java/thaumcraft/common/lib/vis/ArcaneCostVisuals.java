package thaumcraft.common.lib.vis;

/**
 * Layout and fading of the vis cost icons on the arcane workbench screen. The six primal costs sit
 * on a hexagon round the crafting grid, one fixed place per primal, so a recipe's costs always
 * appear in the same spots.
 */
public final class ArcaneCostVisuals {
    /**
     * Centre of each primal's icon relative to the screen's corner, by primal index (air, fire,
     * water, earth, order, entropy): clockwise from the top, 52 px round the grid's centre at 72, 72.
     */
    public static final int[][] LOCATIONS = {{72, 20}, {117, 46}, {117, 98}, {72, 124}, {27, 98}, {27, 46}};

    private ArcaneCostVisuals() {
    }

    /**
     * Opacity of a cost icon: solid when the wand can pay that aspect, otherwise a faint pulse
     * between 0.1 and 0.6, offset per index so the six do not blink together.
     */
    public static float alpha(int tickCount, int index, boolean complete) {
        if (complete) return 1.0F;
        return 0.35F + 0.25F * (float) Math.sin((tickCount + index * 5) / 3.0);
    }
}
