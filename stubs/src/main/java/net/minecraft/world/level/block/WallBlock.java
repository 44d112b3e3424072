// Stand-in for net.minecraft.world.level.block.WallBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class WallBlock extends Block {
    public WallBlock(Properties properties) {
        super(properties);
    }
}
