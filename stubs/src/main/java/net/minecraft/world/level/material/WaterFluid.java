// Stand-in for net.minecraft.world.level.material.WaterFluid (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.material;

public class WaterFluid extends FlowingFluid {
    public WaterFluid() {
        super(Kind.WATER);
    }
}
