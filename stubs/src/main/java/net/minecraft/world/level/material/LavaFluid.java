// Stand-in for net.minecraft.world.level.material.LavaFluid (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.material;

public class LavaFluid extends FlowingFluid {
    public LavaFluid() {
        super(Kind.LAVA);
    }
}
