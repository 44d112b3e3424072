// Stand-in for net.minecraft.client.color.block.BlockColor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.color.block;

@FunctionalInterface
public interface BlockColor {
    int getColor(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos, int tintIndex);
}
