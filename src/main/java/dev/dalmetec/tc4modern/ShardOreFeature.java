package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Random;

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

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.lib.vis.BiomeAura;

/**
 * Infused-stone shard ore: sixteen vanilla ore veins per chunk whose variant is
 * weighted by depth, Fire/Earth/Entropy deeper and Air/Water/Order higher. At
 * y >= 0 one column in three takes the local biome's aspect via
 * {@link BiomeAspectBridge} instead. Gated by {@link WorldgenConfig#infused}.
 */
public final class ShardOreFeature extends Feature<NoneFeatureConfiguration>
{
    static final int ATTEMPTS = 16;
    static final int[] DEEP = {1, 3, 5}, HIGH = {0, 2, 4};

    public ShardOreFeature()
    {
        super(NoneFeatureConfiguration.CODEC);
    }

    static int depthVariant(final RandomSource r, final double t)
    {
        var dw = 1 + 4 * (1 - t);
        var cw = 1 + 4 * t;
        var v = r.nextDouble() * (3 * dw + 3 * cw);
        if (v < 3 * dw) return DEEP[(int) (v / dw)];
        return HIGH[Math.min(2, (int) ((v - 3 * dw) / cw))];
    }

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context)
    {
        if (!WorldgenConfig.infused())
        {
            return false;
        }
        final WorldGenLevel level = context.level();
        final RandomSource r = context.random();
        final ChunkPos chunk = new ChunkPos(context.origin());
        // BiomeAura.tag wants a java.util.Random; delegate nextInt to the feature's source.
        Random pick = new Random()
        {
            @Override
            public int nextInt(final int bound)
            {
                return r.nextInt(bound);
            }
        };
        Aspect[] VARIANTS = {Aspect.AIR, Aspect.FIRE, Aspect.WATER, Aspect.EARTH, Aspect.ORDER, Aspect.ENTROPY};
        int bottom = level.getMinBuildHeight();
        var placed = false;
        for (int i = 0; i < ATTEMPTS; i++)
        {
            int cx = chunk.getMinBlockX() + r.nextInt(16);
            int cz = chunk.getMinBlockZ() + r.nextInt(16);
            // Clusters spawn underground, from the bottom of the world up to
            // 5 blocks under the local surface.
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, cx, cz);
            int cy = bottom + r.nextInt(Math.max(5, surface - 5 - bottom));
            double depth = Math.max(0, Math.min(1, (cy - bottom) / (double) Math.max(1, surface - bottom)));
            var variant = depthVariant(r, depth);
            // At y >= 0, one column in three takes the local biome's tag;
            // tag-less biomes keep the depth rule.
            if (cy >= 0 && r.nextInt(3) == 0)
            {
                var aura = BiomeAura.tag(
                    BiomeAspectBridge.types(level.getBiome(new BlockPos(cx, cy, cz))), pick);
                if (aura != null)
                {
                    for (int v = 0; v < VARIANTS.length; v++)
                    {
                        if (VARIANTS[v] == aura)
                        {
                            variant = v;
                        }
                    }
                }
            }
            var targets = List.of(
                OreConfiguration.target(new TagMatchTest(BlockTags.STONE_ORE_REPLACEABLES),
                    TC4Modern.SHARD_ORES.get(variant).get().defaultBlockState()),
                OreConfiguration.target(new TagMatchTest(BlockTags.DEEPSLATE_ORE_REPLACEABLES),
                    TC4Modern.DEEPSLATE_SHARD_ORES.get(variant).get().defaultBlockState()));
            var vein = new OreConfiguration(targets, 6);
            placed |= Feature.ORE.place(new FeaturePlaceContext<>(context.topFeature(), level, context.chunkGenerator(),
                r, new BlockPos(cx, cy, cz), vein));
        }
        return placed;
    }
}
