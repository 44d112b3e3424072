package thaumcraft.common.blocks;

import thaumcraft.common.tiles.InfernalFurnaceStructure;
import thaumcraft.common.tiles.InfernalFurnaceStructure.Material;

/**
 * The undoing of an infernal furnace: which plain block each part goes back to, and whether a
 * furnace is still whole. Parts are the indices InfernalFurnaceStructure.convertedMetadata gave
 * them when the furnace was formed.
 */
public final class InfernalFurnaceRestoration {
    /** Answers whether the block at world coordinates is still a furnace block. */
    @FunctionalInterface
    public interface Tester {
        boolean furnace(int x, int y, int z);
    }

    private InfernalFurnaceRestoration() {
    }

    /**
     * The material a part returns to: corners (1, 3, 7, 9) nether brick, edge middles and the
     * bottom centre (2, 4, 5, 6, 8) obsidian, the outlet (10) iron bars, and the core (0) air,
     * since its lava is spent. Any other index gives OTHER, which callers reject.
     */
    public static Material restored(int part) {
        return switch (part) {
            case InfernalFurnaceStructure.CORE -> Material.AIR;
            case 1, 3, 7, 9 -> Material.NETHER_BRICK;
            case 2, 4, 5, 6, 8 -> Material.OBSIDIAN;
            case InfernalFurnaceStructure.OUTLET -> Material.IRON_BARS;
            default -> Material.OTHER;
        };
    }

    /**
     * Whether every block of the 3×3×3 furnace around the core at (cx, cy, cz) is still a furnace
     * block; the open cell above the core is the one exception.
     */
    public static boolean intact(Tester tester, int cx, int cy, int cz) {
        for (int y = -1; y <= 1; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && z == 0 && y == 1) continue;
                    if (!tester.furnace(cx + x, cy + y, cz + z)) return false;
                }
        return true;
    }
}
