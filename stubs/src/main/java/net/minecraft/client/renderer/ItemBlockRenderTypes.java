// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import java.util.HashMap;
import java.util.Map;

/** The chunk layer each block and fluid draws in (solid unless set). */
public class ItemBlockRenderTypes {
    public static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();
    public static final Map<Fluid, RenderType> TYPE_BY_FLUID = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        TYPE_BY_BLOCK.put(block, type);
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        TYPE_BY_FLUID.put(fluid, type);
    }

    public static RenderType getRenderLayer(net.minecraft.world.level.material.FluidState state) {
        return TYPE_BY_FLUID.getOrDefault(state.getType(), RenderType.solid());
    }
}
