// Stand-in for net.minecraft.world.level.biome.BiomeGenerationSettings (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The placed features a biome decorates with, one list per generation step (carvers are not kept). */
public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
    /**
     * Reads only "features", and lets it be absent, unlike Minecraft, where "features" and
     * "carvers" are both required fields.
     */
    public static final MapCodec<BiomeGenerationSettings> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            PlacedFeature.LIST_CODEC.listOf().optionalFieldOf("features", List.of())
                    .forGetter(s -> s.features().stream().map(set -> set.stream().toList()).toList())
    ).apply(i, BiomeGenerationSettings::new));
    public static final Codec<BiomeGenerationSettings> CODEC = MAP_CODEC.codec();

    public final List<HolderSet<PlacedFeature>> features;
    public Set<PlacedFeature> featureSet;

    public BiomeGenerationSettings(List<? extends List<Holder<PlacedFeature>>> features) {
        List<HolderSet<PlacedFeature>> sets = new ArrayList<>();
        for (List<Holder<PlacedFeature>> step : features) sets.add(HolderSet.direct(step));
        this.features = sets;
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }

    public boolean hasFeature(PlacedFeature feature) {
        if (featureSet == null) {
            featureSet = new HashSet<>();
            for (HolderSet<PlacedFeature> step : features) step.stream().forEach(h -> featureSet.add(h.value()));
        }
        return featureSet.contains(feature);
    }

    public static class PlainBuilder {
        public final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

        public PlainBuilder addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
            return addFeature(step.ordinal(), feature);
        }

        public PlainBuilder addFeature(int step, Holder<PlacedFeature> feature) {
            while (features.size() <= step) features.add(new ArrayList<>());
            features.get(step).add(feature);
            return this;
        }

        public List<Holder<PlacedFeature>> getFeatures(GenerationStep.Decoration step) {
            while (features.size() <= step.ordinal()) features.add(new ArrayList<>());
            return features.get(step.ordinal());
        }

        public BiomeGenerationSettings build() {
            return new BiomeGenerationSettings(features);
        }
    }
}
