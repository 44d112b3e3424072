// Stand-in for net.minecraft.world.level.block.ButtonBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) {
        super(properties);
    }
}
