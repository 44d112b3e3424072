/*
 * Registers client-side rendering for the vis charge relay: a block entity renderer that draws
 * named parts of an OBJ mesh, and an item renderer that draws the same model through that
 * renderer. The block path and the item path both end in Renderer.render. The item path passes
 * partial 0 and a lazily created placeholder block entity. Rendering tints the crystal by the
 * relay's colour index and pulses its brightness, with a higher base when the relay has a parent.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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

import thaumcraft.common.tiles.VisRelayState;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VisChargeRelayClient {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Renderer::new fits the provider signature; the constructor ignores the context it is
        // given.
        e.registerBlockEntityRenderer(VisChargeRelay.ENTITY.get(), Renderer::new);
    }

    @SubscribeEvent
    static void items(RegisterClientExtensionsEvent e) {
        e.registerItem(new IClientItemExtensions() {
            // One ItemRenderer is built when this extension object is created and is returned for
            // every stack of the item.
            final ItemRenderer renderer = new ItemRenderer();

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, VisChargeRelay.ITEM.get());
    }

    static final class Renderer implements BlockEntityRenderer<VisChargeRelay.Entity> {
        /**
         * Each Renderer instance builds its own ObjParts, so the block renderer and the item
         * renderer each hold a separate mesh.
         */
        final ObjParts mesh = new ObjParts(AlchemyContent.id("models/vis_relay.obj"));
        static final ResourceLocation TEXTURE = AlchemyContent.id("textures/models/vis_relay.png");

        Renderer(BlockEntityRendererProvider.Context c) {
        }

        @Override
        public void render(VisChargeRelay.Entity tile, float partial, PoseStack p, MultiBufferSource b, int light, int overlay) {
            p.pushPose();
            // Rotations turn about the block centre: -90 then 180 about X nets +90 about X, then
            // 45 about Z.
            p.translate(0.5, 0.5, 0.5);
            p.mulPose(Axis.XP.rotationDegrees(-90));
            p.mulPose(Axis.XP.rotationDegrees(180));
            p.mulPose(Axis.ZP.rotationDegrees(45));

            mesh.render("RingFloat", TEXTURE, p, b, light, overlay, -1);
            p.pushPose();
            // The supports are flipped and pushed half a unit along local Z. Four copies are then
            // drawn, each turned another 90 degrees about Z. The inner push/pop keeps these
            // transforms from reaching the crystal.
            p.mulPose(Axis.XP.rotationDegrees(180));
            p.translate(0, 0, .5);
            for (var i = 0; i < 4; i++) {
                mesh.render("Support", TEXTURE, p, b, light, overlay, -1);
                p.mulPose(Axis.ZP.rotationDegrees(90));
            }
            p.popPose();
            // -1 (all bits set) means untinted white; only indices 0 to 5 look up COLORS.
            var color = -1;
            if (tile.relay.color >= 0 && tile.relay.color < 6) {
                var rgb = VisRelayState.COLORS[tile.relay.color];
                // Each channel is scaled by 255/200 with integer division and capped at 255, so
                // 200 becomes 255 and 100 becomes 127.
                var r = Math.min(255, ((rgb >> 16) & 0xFF) * 255 / 200);
                var g = Math.min(255, ((rgb >> 8) & 0xFF) * 255 / 200);
                var bl = Math.min(255, (rgb & 0xFF) * 255 / 200);
                // Alpha is forced to opaque.
                color = 0xFF000000 | r << 16 | g << 8 | bl;
            }
            LocalPlayer player = Minecraft.getInstance().player;
            // The local player's tick count serves as the animation clock; it is 0 when no player
            // exists.
            var ticks = (player == null ? 0 : player.tickCount) + partial;
            // The sine term spans 0.9 to 1.0, so the cast gives 135 to 150, plus 50 when a parent
            // is linked (185 to 200). This value replaces the world light for the crystal only.
            var brightness = (tile.parent() != null ? 50 : 0) + (int) (150 * ((float) Math.sin(ticks / 2f) * .05f + .95f));
            mesh.render("Crystal", TEXTURE, p, b, brightness, overlay, color);
            p.popPose();
        }
    }

    static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        /**
         * A null context is accepted because the Renderer constructor never reads it.
         */
        final Renderer renderer = new Renderer(null);
        VisChargeRelay.Entity tile;

        ItemRenderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext c, PoseStack p, MultiBufferSource b, int light, int overlay) {
            // The placeholder entity sits at BlockPos.ZERO with the block's default state; it is
            // made on the first render and reused afterwards.
            if (tile == null) {
                tile = new VisChargeRelay.Entity(BlockPos.ZERO, VisChargeRelay.BLOCK.get().defaultBlockState());
            }
            // Partial ticks are fixed at 0 for item rendering.
            renderer.render(tile, 0, p, b, light, overlay);
        }
    }
}
