/*
 * Generates one chunk's cinnabar and amber ore by building an OreConfiguration for each ore and
 * handing each vein position to the vanilla ORE feature with the caller's level, generator and
 * random. Each ore runs only when WorldgenConfig enables it, and with both off the method returns
 * false at once. Positions are drawn inside the chunk that holds the origin, so any origin in that
 * chunk gives the same bounds.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest;

/**
 * Cinnabar and amber ore, once per chunk. Cinnabar veins lie anywhere from the bottom of the
 * world to y 64, in deepslate below and stone above; small amber veins lie in stone between y 0
 * and a few blocks under the surface. Each ore has its own generation switch.
 */
public final class CinnabarAmberFeature extends Feature<NoneFeatureConfiguration> {
    static final int CINNABAR_VEINS = 8, CINNABAR_SIZE = 8, CINNABAR_TOP = 64;
    static final int AMBER_VEINS = 4, AMBER_SIZE = 4;

    public CinnabarAmberFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        boolean cinnabar = WorldgenConfig.cinnabar();
        boolean amber = WorldgenConfig.amber();
        if (!cinnabar && !amber) return false;
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        ChunkPos chunk = new ChunkPos(context.origin());
        int bottom = level.getMinBuildHeight();
        boolean placed = false;
        if (cinnabar) {
            // Each target replaces only blocks in its tag, so a vein that crosses into deepslate
            // turns stone into cinnabar ore and deepslate into the deepslate variant.
            var vein = new OreConfiguration(List.of(
                    OreConfiguration.target(new TagMatchTest(BlockTags.STONE_ORE_REPLACEABLES),
                            AlchemyContent.CINNABAR_ORE.get().defaultBlockState()),
                    OreConfiguration.target(new TagMatchTest(BlockTags.DEEPSLATE_ORE_REPLACEABLES),
                            AlchemyContent.DEEPSLATE_CINNABAR_ORE.get().defaultBlockState())), CINNABAR_SIZE);
            for (int i = 0; i < CINNABAR_VEINS; i++) {
                // With bottom -64 this is -64 + nextInt(128), so y runs from -64 to 63. Math.max
                // keeps the bound at least 1 if bottom is 64 or higher, because nextInt rejects
                // bounds of 0 or less.
                BlockPos at = new BlockPos(chunk.getMinBlockX() + random.nextInt(16),
                        bottom + random.nextInt(Math.max(1, CINNABAR_TOP - bottom)), chunk.getMinBlockZ() + random.nextInt(16));
                // The results are OR-ed, so the feature reports true if any vein placed a block.
                placed |= Feature.ORE.place(new FeaturePlaceContext<>(context.topFeature(), level, context.chunkGenerator(),
                        random, at, vein));
            }
        }
        if (amber) {
            var vein = new OreConfiguration(List.of(OreConfiguration.target(new TagMatchTest(BlockTags.STONE_ORE_REPLACEABLES),
                    AlchemyContent.AMBER_ORE.get().defaultBlockState())), AMBER_SIZE);
            for (int i = 0; i < AMBER_VEINS; i++) {
                int x = chunk.getMinBlockX() + random.nextInt(16);
                int z = chunk.getMinBlockZ() + random.nextInt(16);
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // With a surface of 70 this is nextInt(65), so y runs from 0 to 64. At a surface
                // of 6 or lower the bound clamps to 1 and the vein sits at y 0.
                BlockPos at = new BlockPos(x, random.nextInt(Math.max(1, surface - 5)), z);
                placed |= Feature.ORE.place(new FeaturePlaceContext<>(context.topFeature(), level, context.chunkGenerator(),
                        random, at, vein));
            }
        }
        return placed;
    }
}
