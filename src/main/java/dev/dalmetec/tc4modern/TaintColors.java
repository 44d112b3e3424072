/*
 * Tints taint by averaging the grass colours of the nine biome columns around a position, read
 * from the client level rather than from the passed world.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Taint colour: average of the 3x3 biome grass colours around the position. */
public final class TaintColors {
    private TaintColors() {
    }

    public static int grass(BlockAndTintGetter world, BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        // Missing arguments or no client level give the fixed fallback colour.
        if (world == null || pos == null || level == null) return 0x6D4189;
        int r = 0;
        int g = 0;
        int b = 0;
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                BlockPos sampled = pos.offset(x, 0, z);
                int color = level.getBiome(sampled).value().getGrassColor(sampled.getX(), sampled.getZ());
                r += (color >> 16) & 0xFF;
                g += (color >> 8) & 0xFF;
                b += color & 0xFF;
            }
        }
        // Each channel sum is divided by 9 with truncation, so reds summing to 1000 give 111.
        return (r / 9) << 16 | (g / 9) << 8 | (b / 9);
    }
}
