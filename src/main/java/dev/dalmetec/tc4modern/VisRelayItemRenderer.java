/*
 * Draws the relay as an item by passing one lazily built, never-placed VisRelayEntity at the
 * origin through VisRelayRenderer, scaled up by half.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class VisRelayItemRenderer extends BlockEntityWithoutLevelRenderer {
    private final VisRelayRenderer renderer = new VisRelayRenderer(null);
    private VisRelayEntity tile;

    public VisRelayItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        // Built on first render and then reused; with no level, its parent() is null and valid()
        // is false.
        if (tile == null) {
            tile = new VisRelayEntity(TC4Modern.VIS_RELAY_ENTITY.get(), BlockPos.ZERO,
                    TC4Modern.VIS_RELAY.get().defaultBlockState());
        }
        poses.pushPose();
        // The net transform maps x from 0..1 to -0.25..1.25, still centered on 0.5, and maps y 0
        // to 0.125, so the enlarged model sits slightly raised.
        poses.translate(0.5, 0.5, 0.5);
        poses.scale(1.5F, 1.5F, 1.5F);
        poses.translate(-0.5, -0.25, -0.5);
        // A partial tick of 0 is passed, since there is no world time to interpolate.
        renderer.render(tile, 0.0F, poses, buffers, light, overlay);
        poses.popPose();
    }
}
