// Stand-in for net.minecraft.world.level.block.TripWireBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public class TripWireBlock extends Block {
    public TripWireBlock(Properties properties) {
        super(properties);
    }
}
