/*
 * Draws the essentia reservoir on the client. The block entity renderer draws a cage model turned
 * toward the tile's facing, plus a translucent glowing box whose height follows the stored vis.
 * The item form draws the plain block state with the same cage facing down. Both paths share the
 * static cage helper and the one OBJ model in CAGE, and the two handlers register these renderers
 * on the mod bus.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EssentiaReservoirClient {
    /**
     * Shared OBJ model; cage draws only the part named Cylinder001 from it.
     */
    static final ObjParts CAGE = new ObjParts(AlchemyContent.id("models/reservoir.obj"));
    /**
     * Incremented once per call of the block entity renderer.
     */
    static int rendered;

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(EssentiaReservoir.ENTITY.get(), Renderer::new);
    }

    @SubscribeEvent
    static void items(RegisterClientExtensionsEvent e) {
        e.registerItem(new IClientItemExtensions() {
            // Built once with the extension object and returned for every stack of the reservoir
            // item.
            final BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()) {
                @Override
                public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
                    Minecraft.getInstance().getBlockRenderer().renderSingleBlock(EssentiaReservoir.BLOCK.get().defaultBlockState(), pose, buffers, light, overlay);
                    // Items carry no facing, so the cage is drawn as for DOWN.
                    cage(Direction.DOWN, pose, buffers, light, overlay);
                }
            };

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, EssentiaReservoir.ITEM.get());
    }

    /**
     * Pushes and pops its own pose, so the caller's transform is left as it was. It rotates about
     * the block centre, then steps half a block along local -Z, putting the model origin on the
     * middle of the facing face. For DOWN, the -90° turn about X maps (0,0,-0.5) to (0,-0.5,0),
     * which is the bottom face. NORTH needs no turn.
     */
    static void cage(Direction facing, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(-90));
            case UP -> pose.mulPose(Axis.XP.rotationDegrees(90));
            case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(-90));
            default -> {
            }
        }
        pose.translate(0, 0, -0.5);
        CAGE.render("Cylinder001", RenderType.entityCutoutNoCull(AlchemyContent.id("textures/models/reservoir.png")), pose, buffers, light, overlay, -1);
        pose.popPose();
    }

    static final class Renderer implements BlockEntityRenderer<EssentiaReservoir.ReservoirEntity> {
        Renderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(EssentiaReservoir.ReservoirEntity tile, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            rendered++;
            cage(tile.facing, pose, buffers, light, overlay);
            // The cage has already been drawn, so an empty or aspectless reservoir still shows it.
            if (tile.displayAspect == null || tile.essentia.visSize() == 0) {
                return;
            }
            // The fill fraction is vis size over 256, so 128 gives 0.5 and a box top at 3/16 +
            // 10/16 × 0.5 = 8/16.
            float level = tile.essentia.visSize() / 256F;
            float w3 = 3 / 16F;
            float w13 = 13 / 16F;
            float w10 = w13 - w3;
            // Packs ARGB with a fixed alpha of 229 and the tile's float colour parts mapped to
            // 0–255; for example, cr 0.5 becomes 127.
            int color = 229 << 24 | clamp(tile.cr) << 16 | clamp(tile.cg) << 8 | clamp(tile.cb);
            // keep the sky light, raise the block light to at least 200
            int bright = Math.max(200, light & 65535) | (light & ~65535);
            // The box spans 3/16 to 13/16 on X and Z, and rises from 3/16 by the fill fraction of
            // the 10/16 inner height.
            EssentiaRenderers.box(pose, buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)), EssentiaRenderers.sprite("blocks/animatedglow"), w3, w3, w3, w13, w3 + w10 * level, w13, color, bright);
        }

        /**
         * Scales a 0–1 component to a byte, truncating toward zero and holding results below 0 or
         * above 255 at the ends.
         */
        static int clamp(float v) {
            return Math.max(0, Math.min(255, (int) (v * 255)));
        }
    }
}
