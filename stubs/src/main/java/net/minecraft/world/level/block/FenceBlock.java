// Stand-in for net.minecraft.world.level.block.FenceBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties properties) {
        super(properties);
    }
}
