/*
 * Registers client-side drawing for the flux scrubber: a block entity renderer that draws two
 * parts of an OBJ mesh, and an item renderer that reuses it. The block renderer rotates the mesh
 * by the entity's facing, draws the cap, then pushes the tip outward along the facing by a sine
 * bob. The item renderer runs the same code on a placeholder entity it creates on first use.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
final class FluxScrubberClient {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(FluxScrubber.ENTITY.get(), Renderer::new);
    }

    @SubscribeEvent
    static void items(RegisterClientExtensionsEvent e) {
        // Each block item draws through this one ItemRenderer, created with the extension.
        e.registerItem(new IClientItemExtensions() {
            final ItemRenderer renderer = new ItemRenderer();

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, FluxScrubber.BLOCK.get().asItem());
    }

    static final class Renderer implements BlockEntityRenderer<FluxScrubber.ScrubberEntity> {
        /**
         * Each renderer loads its own copy of the mesh; render draws the parts named Cap and Tip.
         */
        final ObjParts mesh = new ObjParts(AlchemyContent.id("models/obelisk_cap.obj"));
        static final ResourceLocation TEX = AlchemyContent.id("textures/models/fluxscrubber.png");

        Renderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(FluxScrubber.ScrubberEntity tile, float partial, PoseStack pose, MultiBufferSource source,
                int light, int overlay) {
            pose.pushPose();
            pose.translate(.5, .5, .5);
            // NORTH falls to the default case and needs no rotation; the other facings turn the
            // mesh away from north.
            switch (tile.facing()) {
                case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(-90));
                case UP -> pose.mulPose(Axis.XP.rotationDegrees(90));
                case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
                case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90));
                case EAST -> pose.mulPose(Axis.YP.rotationDegrees(-90));
                default -> {
                }
            }
            // After rotation, negative Z points along the facing, so this moves to the block's
            // front face.
            pose.translate(0, 0, -0.5);
            mesh.render("Cap", TEX, pose, source, light, overlay, -1);
            var player = Minecraft.getInstance().player;
            // Player ticks plus the partial tick give a smooth clock, and tile.count offsets the
            // phase; with no player the clock starts at 0.
            float count = (player == null ? 0 : player.tickCount) + partial + tile.count;
            // z runs from 0 to 0.15 with a period of about 50 ticks; for example a count of 0
            // gives sin 0, so z is 0.075.
            float z = (float) Math.sin(count / 8F) * .075F + .075F;
            pose.translate(0, 0, -z);
            mesh.render("Tip", TEX, pose, source, light, overlay, -1);
            pose.popPose();
        }
    }

    static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        /**
         * A null context works because the Renderer constructor never reads it.
         */
        final Renderer renderer = new Renderer(null);
        FluxScrubber.ScrubberEntity tile;

        ItemRenderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                MultiBufferSource source, int light, int overlay) {
            // The placeholder is built once at BlockPos.ZERO from the default block state, then
            // drawn with a partial tick of 0.
            if (tile == null)
                tile = new FluxScrubber.ScrubberEntity(BlockPos.ZERO, FluxScrubber.BLOCK.get().defaultBlockState());
            renderer.render(tile, 0, pose, source, light, overlay);
        }
    }
}
