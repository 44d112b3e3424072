// Stand-in for net.minecraft.world.level.block.DiodeBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class DiodeBlock extends Block {
    public DiodeBlock(Properties properties) {
        super(properties);
    }
}
