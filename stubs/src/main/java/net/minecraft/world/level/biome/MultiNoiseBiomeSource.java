// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Biomes by climate: the nearest parameter point to the sampled climate wins. The overworld source also asks the
 * TerraBlender regions: each 128-block cell belongs to one region (vanilla or a registered one, picked by weight), and
 * the region's own parameter points decide there.
 */
public class MultiNoiseBiomeSource extends BiomeSource {
    /**
     * Decoding calls this supplier and so always throws, whereas the public codec reads either a
     * biomes list or a preset.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = MapCodec.unit(() -> {
        throw new UnsupportedOperationException("The stand-in builds multi-noise sources in code");
    });

    public final Climate.ParameterList<Holder<Biome>> parameters;
    public final Registry<Biome> biomes;
    public final boolean overworld;
    public List<Pair<Integer, Climate.ParameterList<Holder<Biome>>>> regionLists;

    public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters, Registry<Biome> biomes, boolean overworld) {
        this.parameters = parameters;
        this.biomes = biomes;
        this.overworld = overworld;
    }

    public static MultiNoiseBiomeSource createFromList(Climate.ParameterList<Holder<Biome>> parameters) {
        return new MultiNoiseBiomeSource(parameters, null, false);
    }

    /** The overworld: the vanilla layout of {@link OverworldBiomeBuilder}, plus the registered TerraBlender regions. */
    public static MultiNoiseBiomeSource overworld(Registry<Biome> biomes) {
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> list = new ArrayList<>();
        new OverworldBiomeBuilder().addBiomes(p -> list.add(Pair.of(p.getFirst(), biomes.getHolderOrThrow(p.getSecond()))));
        return new MultiNoiseBiomeSource(new Climate.ParameterList<>(list), biomes, true);
    }

    @Override
    public MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    public List<Pair<Integer, Climate.ParameterList<Holder<Biome>>>> regions() {
        if (regionLists == null) {
            List<Pair<Integer, Climate.ParameterList<Holder<Biome>>>> out = new ArrayList<>();
            out.add(Pair.of(terrablender.api.Regions.VANILLA_WEIGHT, parameters));
            if (overworld && biomes != null) {
                for (terrablender.api.Region region : terrablender.api.Regions.get(terrablender.api.RegionType.OVERWORLD)) {
                    List<Pair<Climate.ParameterPoint, Holder<Biome>>> points = new ArrayList<>();
                    region.addBiomes(biomes, p -> points.add(Pair.of(p.getFirst(), biomes.getHolderOrThrow(p.getSecond()))));
                    if (!points.isEmpty() && region.getWeight() > 0) {
                        out.add(Pair.of(region.getWeight(), new Climate.ParameterList<>(points)));
                    }
                }
            }
            regionLists = out;
        }
        return regionLists;
    }

    @Override
    public Stream<Holder<Biome>> collectPossibleBiomes() {
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        for (Pair<Integer, Climate.ParameterList<Holder<Biome>>> region : regions()) {
            for (Pair<Climate.ParameterPoint, Holder<Biome>> entry : region.getSecond().values()) all.add(entry.getSecond());
        }
        return all.stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return regionAt(x, z, sampler).findValue(sampler.sample(x, y, z));
    }

    /** The parameter list of the region that owns this quart column. */
    public Climate.ParameterList<Holder<Biome>> regionAt(int x, int z, Climate.Sampler sampler) {
        List<Pair<Integer, Climate.ParameterList<Holder<Biome>>>> regions = regions();
        if (regions.size() == 1) return regions.get(0).getSecond();
        int total = 0;
        for (Pair<Integer, Climate.ParameterList<Holder<Biome>>> r : regions) total += r.getFirst();
        // The public class has no region pick. The pick cell is 32 quarts (128 blocks). With cell
        // size 1, field returns that cell's corner value, which is mapped to [0, 1) and scaled by
        // the total weight. For example, with weights 10 and 5, a value of 0.2 gives pick 0.6 * 15
        // = 9. That pick goes negative after the first weight, so the first list wins.
        float pick = (sampler.field(Math.floorDiv(x, 32) * 32, Math.floorDiv(z, 32) * 32, 7, 1) + 1.0F) / 2.0F * total;
        for (Pair<Integer, Climate.ParameterList<Holder<Biome>>> r : regions) {
            pick -= r.getFirst();
            if (pick < 0) return r.getSecond();
        }
        return regions.get(regions.size() - 1).getSecond();
    }

}
