/*
 * Maps taint metadata to hardness, drop count and a flesh flag; metadata 2 is soft with 9 drops,
 * and values other than 0, 1 and 2 get hardness 2.0 and no drops.
 */
package thaumcraft.common.blocks;

public final class TaintBlockState {

    public static float hardness(int metadata) {
        return switch (metadata) {
            case 0 -> 1.75F;
            case 1 -> 1.5F;
            case 2 -> 0.2F;
            default -> 2.0F;
        };
    }

    public static int drops(int metadata) {
        if (metadata == 2) {
            return 9;
        }
        return metadata == 1 ? 1 : 0;
    }

    public static boolean flesh(int metadata) {
        return metadata == 2;
    }

    private TaintBlockState() {
    }
}
