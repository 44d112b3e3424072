// Stand-in for net.minecraft.world.level.block.AbstractSkullBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public abstract class AbstractSkullBlock extends Block {
    public AbstractSkullBlock(Properties properties) {
        super(properties);
    }
}
