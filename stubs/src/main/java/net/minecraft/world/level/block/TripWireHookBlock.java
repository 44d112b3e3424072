// Stand-in for net.minecraft.world.level.block.TripWireHookBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class TripWireHookBlock extends Block {
    public TripWireHookBlock(Properties properties) {
        super(properties);
    }
}
