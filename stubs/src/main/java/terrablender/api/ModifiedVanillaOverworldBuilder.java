// Stand-in for terrablender.api.ModifiedVanillaOverworldBuilder (TerraBlender): not the real class; only what tc4modern calls.
package terrablender.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.OverworldBiomeBuilder;

/** The vanilla overworld's parameter points, with some biomes replaced by others. */
public class ModifiedVanillaOverworldBuilder {
    public final Map<ResourceKey<Biome>, ResourceKey<Biome>> replacements = new HashMap<>();

    public void replaceBiome(ResourceKey<Biome> original, ResourceKey<Biome> replacement) {
        replacements.put(original, replacement);
    }

    public List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> build() {
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> out = new ArrayList<>();
        new OverworldBiomeBuilder().addBiomes(p -> out.add(Pair.of(p.getFirst(),
                replacements.getOrDefault(p.getSecond(), p.getSecond()))));
        return out;
    }
}
