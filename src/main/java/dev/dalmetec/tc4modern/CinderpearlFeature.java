package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Scatters a patch of cinderpearls around the origin in hot, dry biomes (deserts, savannas,
 * badlands), on sand or soil above sea level. Part of the natural tree generation switch. How often
 * a chunk gets a patch is the placed feature's rarity filter.
 */
public final class CinderpearlFeature extends Feature<NoneFeatureConfiguration> {
    /** Spots tried per patch. */
    private static final int TRIES = 32;

    public CinderpearlFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /** Warm enough and without rain: a base temperature above 1 and no precipitation. */
    static boolean hot(Holder<Biome> biome) {
        return biome.value().getBaseTemperature() > 1.0F && !biome.value().hasPrecipitation();
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!WorldgenConfig.trees()) return false;
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        if (!hot(level.getBiome(origin))) return false;
        BlockState pearl = BasicsContent.CINDERPEARL.get().defaultBlockState();
        boolean placed = false;
        for (int i = 0; i < TRIES; i++) {
            // Offsets bunch toward the origin: -7..7 across, -3..3 up and down.
            BlockPos at = origin.offset(random.nextInt(8) - random.nextInt(8), random.nextInt(4) - random.nextInt(4),
                    random.nextInt(8) - random.nextInt(8));
            if (at.getY() > level.getSeaLevel() && level.isEmptyBlock(at) && pearl.canSurvive(level, at)
                    && hot(level.getBiome(at))) {
                level.setBlock(at, pearl, 2);
                placed = true;
            }
        }
        return placed;
    }
}
