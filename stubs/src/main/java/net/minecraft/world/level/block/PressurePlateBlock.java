// Stand-in for net.minecraft.world.level.block.PressurePlateBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends Block {
    public PressurePlateBlock(Properties properties) {
        super(properties);
    }
}
