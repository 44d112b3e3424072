// Stand-in for net.minecraft.world.level.block.WeightedPressurePlateBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class WeightedPressurePlateBlock extends Block {
    public WeightedPressurePlateBlock(Properties properties) {
        super(properties);
    }
}
