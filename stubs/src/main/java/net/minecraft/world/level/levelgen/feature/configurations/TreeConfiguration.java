// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.state.BlockState;

/** A plain tree's blocks and size (the stand-in's own simple form: trunk, foliage, height, random height, crown radius). */
public class TreeConfiguration implements FeatureConfiguration {
    public static final Codec<TreeConfiguration> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockState.CODEC.fieldOf("trunk").forGetter(c -> c.trunk),
            BlockState.CODEC.fieldOf("foliage").forGetter(c -> c.foliage),
            Codec.INT.optionalFieldOf("base_height", 4).forGetter(c -> c.baseHeight),
            Codec.INT.optionalFieldOf("random_height", 2).forGetter(c -> c.randomHeight),
            Codec.INT.optionalFieldOf("foliage_radius", 2).forGetter(c -> c.foliageRadius)
    ).apply(i, TreeConfiguration::new));

    public final BlockState trunk;
    public final BlockState foliage;
    public final int baseHeight;
    public final int randomHeight;
    public final int foliageRadius;

    public TreeConfiguration(BlockState trunk, BlockState foliage, int baseHeight, int randomHeight, int foliageRadius) {
        this.trunk = trunk;
        this.foliage = foliage;
        this.baseHeight = baseHeight;
        this.randomHeight = randomHeight;
        this.foliageRadius = foliageRadius;
    }
}
