// Stand-in for net.minecraft.world.level.levelgen.flat.FlatLayerInfo (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A layer of a flat world: {@code height} blocks of one block. */
public class FlatLayerInfo {
    public static final Codec<FlatLayerInfo> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 4064).fieldOf("height").forGetter(FlatLayerInfo::getHeight),
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(l -> l.block)
    ).apply(i, FlatLayerInfo::new));

    public final Block block;
    public final int height;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int getHeight() {
        return height;
    }

    public BlockState getBlockState() {
        return block.defaultBlockState();
    }

    @Override
    public String toString() {
        return (height != 1 ? height + "*" : "") + BuiltInRegistries.BLOCK.getKey(block);
    }
}
