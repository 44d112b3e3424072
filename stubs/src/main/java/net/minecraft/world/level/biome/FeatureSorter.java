// Stand-in for net.minecraft.world.level.biome.FeatureSorter (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Orders the features of all biomes into one list per generation step, so each feature has one index in its step. */
public class FeatureSorter {
    /** Per step: every feature of every biome once, in the order first met (biome by biome, in each biome's order). */
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> biomes,
            Function<T, List<HolderSet<PlacedFeature>>> toFeatures, boolean tryReorder) {
        List<List<PlacedFeature>> steps = new ArrayList<>();
        for (T biome : biomes) {
            List<HolderSet<PlacedFeature>> lists = toFeatures.apply(biome);
            for (int step = 0; step < lists.size(); step++) {
                while (steps.size() <= step) steps.add(new ArrayList<>());
                List<PlacedFeature> into = steps.get(step);
                lists.get(step).stream().map(Holder::value).forEach(f -> {
                    if (!into.contains(f)) into.add(f);
                });
            }
        }
        List<StepFeatureData> out = new ArrayList<>();
        for (List<PlacedFeature> step : steps) {
            Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < step.size(); i++) index.put(step.get(i), i);
            out.add(new StepFeatureData(List.copyOf(step), f -> index.getOrDefault(f, -1)));
        }
        return out;
    }

    public static class StepFeatureData {
        public final List<PlacedFeature> features;
        public final ToIntFunction<PlacedFeature> indexMapping;

        public StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
            this.features = features;
            this.indexMapping = indexMapping;
        }

        public List<PlacedFeature> features() {
            return features;
        }

        public ToIntFunction<PlacedFeature> indexMapping() {
            return indexMapping;
        }
    }
}
