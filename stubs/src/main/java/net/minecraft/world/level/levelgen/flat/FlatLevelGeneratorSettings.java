// Stand-in for net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A flat world: layers from the bottom of the world up, and the biome. The default is bedrock, two dirt and a grass
 * block; the stand-in's usual flat world (see {@link #standard}) is bedrock, stone, dirt and grass.
 */
public class FlatLevelGeneratorSettings {
    public static final Codec<FlatLevelGeneratorSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            FlatLayerInfo.CODEC.listOf().fieldOf("layers").forGetter(FlatLevelGeneratorSettings::getLayersInfo),
            Codec.BOOL.optionalFieldOf("lakes", false).forGetter(s -> s.addLakes),
            Codec.BOOL.optionalFieldOf("features", false).forGetter(s -> s.decoration),
            Biome.CODEC.optionalFieldOf("biome").forGetter(s -> Optional.ofNullable(s.biome))
    ).apply(i, FlatLevelGeneratorSettings::new));

    public final List<FlatLayerInfo> layersInfo = new ArrayList<>();
    public final List<BlockState> layers = new ArrayList<>();
    public boolean addLakes;
    public boolean decoration;
    public Holder<Biome> biome;

    public FlatLevelGeneratorSettings(List<FlatLayerInfo> layersInfo, boolean lakes, boolean features,
            Optional<Holder<Biome>> biome) {
        this.layersInfo.addAll(layersInfo);
        this.addLakes = lakes;
        this.decoration = features;
        this.biome = biome.orElse(null);
        updateLayers();
    }

    public FlatLevelGeneratorSettings(List<FlatLayerInfo> layersInfo, Holder<Biome> biome) {
        this(layersInfo, false, false, Optional.ofNullable(biome));
    }

    /** For a world from y -64: bedrock, stone up to y 59, dirt to 62 and grass at 63. */
    public static FlatLevelGeneratorSettings standard(Holder<Biome> biome) {
        return new FlatLevelGeneratorSettings(List.of(new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(123, Blocks.STONE),
                new FlatLayerInfo(3, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)), biome);
    }

    public void updateLayers() {
        layers.clear();
        for (FlatLayerInfo info : layersInfo) {
            for (int i = 0; i < info.getHeight(); i++) layers.add(info.getBlockState());
        }
    }

    public List<FlatLayerInfo> getLayersInfo() {
        return layersInfo;
    }

    /** One state per y from the bottom of the world (air entries for air layers). */
    public List<BlockState> getLayers() {
        return layers;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers, Holder<Biome> biome) {
        return new FlatLevelGeneratorSettings(layers, addLakes, decoration, Optional.ofNullable(biome));
    }
}
