// Stand-in for net.minecraft.world.level.block.RedStoneWireBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock(Properties properties) {
        super(properties);
    }
}
