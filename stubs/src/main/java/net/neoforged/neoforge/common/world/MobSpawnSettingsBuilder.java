// Stand-in for net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.world;

import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** A spawn settings builder that starts from existing settings. */
public class MobSpawnSettingsBuilder extends MobSpawnSettings.Builder {
    public MobSpawnSettingsBuilder(MobSpawnSettings original) {
        creatureGenerationProbability(original.getCreatureProbability());
        for (MobCategory category : MobCategory.values()) {
            for (MobSpawnSettings.SpawnerData data : original.getMobs(category).unwrap()) addSpawn(category, data);
        }
    }
}
