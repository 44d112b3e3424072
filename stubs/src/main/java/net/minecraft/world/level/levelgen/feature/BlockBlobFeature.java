// Stand-in for net.minecraft.world.level.levelgen.feature.BlockBlobFeature (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;

/** A forest rock: drops to the first dirt or stone below, then fills three small balls of the configured block. */
public class BlockBlobFeature extends Feature<BlockStateConfiguration> {
    public BlockBlobFeature(Codec<BlockStateConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<BlockStateConfiguration> context) {
        BlockPos pos = context.origin();
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        while (pos.getY() > level.getMinBuildHeight() + 3) {
            BlockState below = level.getBlockState(pos.below());
            // Stops on any non-air block that cannot be replaced, such as a log or planks; the
            // game stops only on dirt or stone and falls through other blocks.
            if (!below.isAir() && !below.canBeReplaced()) break;
            pos = pos.below();
        }
        if (pos.getY() <= level.getMinBuildHeight() + 3) return false;
        for (int i = 0; i < 3; i++) {
            int rx = random.nextInt(2), ry = random.nextInt(2), rz = random.nextInt(2);
            float r = (rx + ry + rz) * 0.333F + 0.5F;
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-rx, -ry, -rz), pos.offset(rx, ry, rz))) {
                if (p.distSqr(pos) <= (double) (r * r)) level.setBlock(p, context.config().state, 3);
            }
            pos = pos.offset(-1 + random.nextInt(2), -random.nextInt(2), -1 + random.nextInt(2));
        }
        return true;
    }
}
