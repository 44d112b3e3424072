package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the bellows item with the block's model, fully inflated and in its default facing. */
public final class BellowsItemRenderer extends BlockEntityWithoutLevelRenderer {
    /** Orientation 3 (south) is the model's own facing, so the item needs no turn. */
    private static final int ORIENTATION = 3;

    private final BellowsModelRenderer model = new BellowsModelRenderer();

    public BellowsItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay) {
        model.render(1.0F, ORIENTATION, poses, buffers, light, overlay);
    }
}
