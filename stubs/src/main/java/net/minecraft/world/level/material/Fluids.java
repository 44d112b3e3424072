// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla fluids, registered in {@code BuiltInRegistries.FLUID} when this class loads. */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid WATER = register("water", new WaterFluid());
    public static final FlowingFluid LAVA = register("lava", new LavaFluid());

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
