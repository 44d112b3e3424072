// Stand-in for net.minecraft.world.level.levelgen.feature.OreFeature (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * An ore vein: up to {@code size} blocks along a short random line through the origin, each replacing a block that one of
 * the targets accepts.
 */
public class OreFeature extends Feature<OreConfiguration> {
    public OreFeature(Codec<OreConfiguration> codec) {
        super(codec);
    }

    /**
     * Minecraft's ore feature also skips a block that touches air with the config's discard chance
     * on air exposure; this stub never reads that chance, so every accepted block is replaced.
     */
    @Override
    public boolean place(FeaturePlaceContext<OreConfiguration> context) {
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        WorldGenLevel level = context.level();
        OreConfiguration config = context.config();
        float angle = random.nextFloat() * (float) Math.PI;
        float spread = config.size / 8.0F;
        double x0 = origin.getX() + Math.sin(angle) * spread, x1 = origin.getX() - Math.sin(angle) * spread;
        double z0 = origin.getZ() + Math.cos(angle) * spread, z1 = origin.getZ() - Math.cos(angle) * spread;
        double y0 = origin.getY() + random.nextInt(3) - 2, y1 = origin.getY() + random.nextInt(3) - 2;
        int placed = 0;
        for (int i = 0; i < config.size; i++) {
            float t = (float) i / (float) config.size;
            double cx = x0 + (x1 - x0) * t, cy = y0 + (y1 - y0) * t, cz = z0 + (z1 - z0) * t;
            double radius = ((Math.sin(Math.PI * t) + 1.0) * random.nextDouble() * config.size / 16.0 + 1.0) / 2.0;
            for (int x = (int) Math.floor(cx - radius); x <= (int) Math.floor(cx + radius); x++) {
                for (int y = (int) Math.floor(cy - radius); y <= (int) Math.floor(cy + radius); y++) {
                    for (int z = (int) Math.floor(cz - radius); z <= (int) Math.floor(cz + radius); z++) {
                        double dx = (x + 0.5 - cx) / radius, dy = (y + 0.5 - cy) / radius, dz = (z + 0.5 - cz) / radius;
                        if (dx * dx + dy * dy + dz * dz >= 1.0) continue;
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!level.ensureCanWrite(pos)) continue;
                        BlockState current = level.getBlockState(pos);
                        for (OreConfiguration.TargetBlockState target : config.targetStates) {
                            if (current != target.state && target.target.test(current, random)) {
                                level.setBlock(pos, target.state, 2);
                                placed++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return placed > 0;
    }
}
