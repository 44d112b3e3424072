package thaumcraft.common.tiles;

/**
 * Recognises the 3×3×3 structure a wand turns into an infernal furnace, and says which part of the
 * furnace each block becomes. Looking down with x to the east and z to the south, the layout is:
 * nether brick in the four corner columns; obsidian in the four edge middles, where the middle
 * layer may hold iron bars instead (the outlet); in the centre column obsidian at the bottom, lava
 * in the middle and air on top.
 */
public final class InfernalFurnaceStructure {
    /** Part index of the lava core, the block that holds the furnace's block entity. */
    public static final int CORE = 0;
    /** Part index of the iron-bar outlet. */
    public static final int OUTLET = 10;
    /** Part index returned for blocks that stay as they are. */
    public static final int UNCHANGED = -1;

    private InfernalFurnaceStructure() {
    }

    /** What a block in the structure is made of, as far as the pattern cares. */
    public enum Material {
        AIR, NETHER_BRICK, OBSIDIAN, LAVA, IRON_BARS, OTHER
    }

    /** Reads the material at world coordinates. */
    @FunctionalInterface
    public interface View {
        Material at(int x, int y, int z);
    }

    /** Whether the whole pattern stands with its lowest north-west corner at (x, y, z). */
    public static boolean fits(View view, int x, int y, int z) {
        for (int yy = 0; yy < 3; yy++)
            for (int zz = 0; zz < 3; zz++)
                for (int xx = 0; xx < 3; xx++) {
                    if (!allowed(view.at(x + xx, y + yy, z + zz), xx, yy, zz)) return false;
                }
        return true;
    }

    /**
     * The furnace part a block of this material at column (xx, zz) of the pattern becomes: 0 for
     * the lava core, 10 for an outlet, 1 to 9 for shell blocks by their cell in the 3×3 layer
     * (row zz, column xx, so 1 + xx + 3·zz; the bottom centre is 5), and -1 for the open top,
     * which stays air.
     */
    public static int convertedMetadata(Material material, int xx, int zz) {
        return switch (material) {
            case AIR -> UNCHANGED;
            case LAVA -> CORE;
            case IRON_BARS -> OUTLET;
            default -> 1 + xx + 3 * zz;
        };
    }

    private static boolean allowed(Material material, int xx, int yy, int zz) {
        boolean corner = xx != 1 && zz != 1;
        boolean centre = xx == 1 && zz == 1;
        if (corner) return material == Material.NETHER_BRICK;
        if (centre) {
            return switch (yy) {
                case 0 -> material == Material.OBSIDIAN;
                case 1 -> material == Material.LAVA;
                default -> material == Material.AIR;
            };
        }
        return material == Material.OBSIDIAN || yy == 1 && material == Material.IRON_BARS;
    }
}
