// Stand-in for net.neoforged.neoforge.common.world.BiomeGenerationSettingsBuilder (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.world;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** A generation settings builder that starts from existing settings. */
public class BiomeGenerationSettingsBuilder extends BiomeGenerationSettings.PlainBuilder {
    public BiomeGenerationSettingsBuilder(BiomeGenerationSettings original) {
        List<HolderSet<PlacedFeature>> steps = original.features();
        for (int step = 0; step < steps.size(); step++) {
            int s = step;
            steps.get(step).stream().forEach(f -> addFeature(s, f));
            while (features.size() <= step) features.add(new java.util.ArrayList<>());
        }
    }
}
