// Stand-in for net.minecraft.world.level.levelgen.feature.TreeFeature (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** A plain tree on dirt or grass: a straight trunk with a rounded crown of leaves around its top. */
public class TreeFeature extends Feature<TreeConfiguration> {
    public TreeFeature(Codec<TreeConfiguration> codec) {
        super(codec);
    }

    /**
     * The stub builds a fixed shape whose height is the base plus 0 to randomHeight inclusive (4
     * and 2 give 4 to 6); Minecraft's tree feature builds from the trunk placer, foliage placer
     * and decorators in its configuration.
     */
    @Override
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        TreeConfiguration config = context.config();
        int height = config.baseHeight + (config.randomHeight > 0 ? random.nextInt(config.randomHeight + 1) : 0);
        if (origin.getY() <= level.getMinBuildHeight() || origin.getY() + height + 2 > level.getMaxBuildHeight()) return false;
        BlockState ground = level.getBlockState(origin.below());
        if (!ground.is(net.minecraft.tags.BlockTags.DIRT) && !ground.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                && !ground.is(net.minecraft.world.level.block.Blocks.DIRT)) {
            return false;
        }
        for (int y = 0; y <= height; y++) {
            BlockState at = level.getBlockState(origin.above(y));
            if (!at.isAir() && !at.canBeReplaced() && !at.is(net.minecraft.tags.BlockTags.LEAVES)) return false;
        }
        for (int y = height - 3; y <= height; y++) {
            int r = y >= height - 1 ? 1 : config.foliageRadius;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && (y == height || random.nextInt(2) == 0)) continue;
                    BlockPos p = origin.offset(dx, y, dz);
                    if (level.getBlockState(p).isAir() || level.getBlockState(p).canBeReplaced()) {
                        level.setBlock(p, config.foliage, 19);
                    }
                }
            }
        }
        for (int y = 0; y < height; y++) level.setBlock(origin.above(y), config.trunk, 19);
        level.setBlock(origin.below(), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 19);
        return true;
    }
}
