// Stand-in for net.minecraft.world.level.block.piston.PistonHeadBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonHeadBlock extends Block {
    public PistonHeadBlock(Properties properties) {
        super(properties);
    }
}
