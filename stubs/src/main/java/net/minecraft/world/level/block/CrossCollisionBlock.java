// Stand-in for net.minecraft.world.level.block.CrossCollisionBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class CrossCollisionBlock extends Block {
    public CrossCollisionBlock(Properties properties) {
        super(properties);
    }
}
