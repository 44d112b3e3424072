// Stand-in for net.minecraft.world.level.block.piston.MovingPistonBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class MovingPistonBlock extends Block {
    public MovingPistonBlock(Properties properties) {
        super(properties);
    }
}
