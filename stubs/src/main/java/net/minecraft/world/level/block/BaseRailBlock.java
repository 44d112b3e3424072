// Stand-in for net.minecraft.world.level.block.BaseRailBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class BaseRailBlock extends Block {
    public BaseRailBlock(Properties properties) {
        super(properties);
    }
}
