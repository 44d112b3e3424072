/*
 * Decides whether a natural greatwood tree grows at a feature origin. The chance comes from the
 * first matching biome tag tc4modern:greatwood/<type>, and the shared greatwood feature does the
 * actual growth.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class NaturalGreatwoodFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * TYPES and CHANCES are parallel arrays, and their order sets priority when a biome carries
     * several of these tags.
     */
    private static final String[] TYPES = {"coniferous", "forest", "savanna", "plains", "swamp", "lush", "magical"};
    private static final float[] CHANCES = {0.2F, 1.0F, 0.2F, 0.2F, 0.2F, 0.5F, 1.0F};

    public NaturalGreatwoodFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!WorldgenConfig.trees()) return false;
        Holder<Biome> biome = context.level().getBiome(context.origin());
        float chance = 0F;
        for (int i = 0; i < TYPES.length; i++) {
            if (biome.is(TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("tc4modern", "greatwood/" + TYPES[i])))) {
                chance = CHANCES[i];
                break;
            }
        }
        // A chance of 1.0 always passes because nextFloat is below 1, while an untagged biome
        // keeps 0 and never grows. grow runs only after the roll passes.
        return chance > context.random().nextFloat() && TC4Modern.GREATWOOD_FEATURE.get().grow(context, true);
    }
}
