// Stand-in for net.minecraft.world.level.block.piston.PistonBaseBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonBaseBlock extends Block {
    public PistonBaseBlock(Properties properties) {
        super(properties);
    }
}
