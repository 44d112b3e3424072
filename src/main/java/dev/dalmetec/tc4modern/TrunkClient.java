/*
 * Registers the traveling trunk's mob renderer and its container screen on the client mod bus. The
 * renderer scales the entity and chooses a texture from its anger and upgrade. Before rendering it
 * hands the partial tick to the model, then the base renderer runs setupAnim and renderToBuffer on
 * that model. setupAnim eases the lid and knob open and remembers the entity, and renderToBuffer
 * uses it to draw an upgrade icon. The screen reads the same entity through the menu to draw a
 * health bar, upgrade band and stay indicator, and sends menu button 1 when the stay area is
 * clicked.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client wiring for the traveling trunk: the mob renderer with its 14x14x14
 * chest body and animated lid, plus the trunk GUI.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TrunkClient {
    @SubscribeEvent
    static void renderers(final EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(TravelingTrunk.ENTITY.get(), Renderer::new);
    }

    @SubscribeEvent
    static void screens(final RegisterMenuScreensEvent e) {
        e.register(TravelingTrunk.MENU.get(), Screen::new);
    }

    /**
     * Static counter shared by every Renderer instance, incremented once per render call.
     */
    static int rendered;

    static final ResourceLocation TEXTURE = AlchemyContent.id("textures/models/trunk.png");
    static final ResourceLocation ANGRY = AlchemyContent.id("textures/models/trunkangry.png");

    static final class Renderer extends MobRenderer<TravelingTrunk, Model> {
        Renderer(final EntityRendererProvider.Context ctx) {
            super(ctx, new Model(), 0.5F);
        }

        @Override
        public ResourceLocation getTextureLocation(final TravelingTrunk entity) {
            // Any positive anger switches to the angry texture; zero or negative keeps the normal
            // one.
            return entity.anger() > 0 ? ANGRY : TEXTURE;
        }

        @Override
        protected void scale(final TravelingTrunk entity, final PoseStack pose, final float pt) {
            // Base model scale times the size factor; upgrade 1 renders larger
            final float s = 0.71428573F * (entity.upgrade() == 1 ? 1.5037594F : 1.3333334F);
            // The Y factor differs from X/Z: for upgrade other than 1 the scale is about (0.952,
            // 0.933, 0.952), and for upgrade 1 about (1.074, 1.053, 1.074).
            pose.scale(s, 0.5F / 0.71428573F * (entity.upgrade() == 1 ? 1.5037594F : 1.3333334F),
                    s);
            // Shift the block-space model onto the entity origin
            pose.translate(-0.5F, 0.5F, -0.5F);
        }

        @Override
        public void render(final TravelingTrunk entity, final float yaw, final float pt,
                           final PoseStack pose, final MultiBufferSource buffers, final int light) {
            rendered++;
            // Must be set before super.render, because the base renderer calls setupAnim from
            // inside it and setupAnim reads this field.
            getModel().partial = pt;
            super.render(entity, yaw, pt, pose, buffers, light);
        }

        @Override
        protected float getFlipDegrees(final TravelingTrunk entity) {
            // Zero degrees keeps a dying trunk upright instead of applying the living-entity death
            // tilt.
            return 0.0F;
        }
    }

    /**
     * Trunk model: lid at (1,7,15) 14x5x14, knob (8,7,15) 2x4x1, body (1,6,1)
     * 14x10x14, on a 64x64 texture.
     */
    static final class Model extends EntityModel<TravelingTrunk> {
        final ModelPart root;
        final ModelPart lid;
        final ModelPart knob;
        final ModelPart below;
        /**
         * Set in setupAnim and read in renderToBuffer, so it is null until the first setupAnim
         * call; renderToBuffer checks for that.
         */
        TravelingTrunk trunk;
        float partial;

        Model() {
            super(RenderType::entityCutoutNoCull);
            final MeshDefinition mesh = new MeshDefinition();
            final PartDefinition root = mesh.getRoot();
            root.addOrReplaceChild("lid", CubeListBuilder.create()
                            .texOffs(0, 0).addBox(0.0F, -5.0F, -14.0F, 14.0F, 5.0F, 14.0F),
                    PartPose.offset(1.0F, 7.0F, 15.0F));
            root.addOrReplaceChild("knob", CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-1.0F, -2.0F, -15.0F, 2.0F, 4.0F, 1.0F),
                    PartPose.offset(8.0F, 7.0F, 15.0F));
            root.addOrReplaceChild("below", CubeListBuilder.create()
                            .texOffs(0, 19).addBox(0.0F, 0.0F, 0.0F, 14.0F, 10.0F, 14.0F),
                    PartPose.offset(1.0F, 6.0F, 1.0F));
            // The 64x64 sheet holds the lid and knob at offset (0,0) and the body at (0,19).
            this.root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
            this.lid = this.root.getChild("lid");
            this.knob = this.root.getChild("knob");
            this.below = this.root.getChild("below");
        }

        @Override
        public void setupAnim(final TravelingTrunk entity, final float s, final float a,
                              final float age, final float y, final float p) {
            this.trunk = entity;
            // Blends last tick's and this tick's lid value by the partial tick so the lid moves
            // smoothly between ticks.
            final float rot = Mth.lerp(partial, entity.lidrotO, entity.lidrot);
            float inv = 1.0F - rot;
            // Cubic ease-out: with rot 0.5, inv becomes 1 - 0.5^3 = 0.875, so the lid is at -0.875
            // * π/2 ≈ -1.37 rad; rot 0 gives a closed lid and rot 1 gives -π/2.
            inv = 1.0F - inv * inv * inv;
            this.lid.xRot = -(inv * (float) Math.PI / 2.0F); // eased lid angle in radians
            // The knob pivot shares the lid's Y and Z, so the same X rotation keeps it on the
            // lid's front as it swings.
            this.knob.xRot = this.lid.xRot;
        }

        @Override
        public void renderToBuffer(final PoseStack pose, final VertexConsumer buffer,
                                   final int light, final int overlay, final int color) {
            this.root.render(pose, buffer, light, overlay, color);
            // A negative upgrade means no icon is drawn; only the base model is rendered.
            if (this.trunk == null || this.trunk.upgrade() < 0) {
                return;
            }
            // The index selects an entry of Golemancy.UPGRADES; a negative index also skips the
            // icon.
            final int port = TravelingTrunk.portIndex(this.trunk.upgrade());
            if (port < 0) {
                return;
            }
            // Draw the upgrade icon as a flat quad on the knob
            pose.pushPose();
            // Part offsets are in pixels, so dividing by 16 gives block units; rotating by the
            // knob angle makes the icon follow the opening lid.
            pose.translate(this.knob.x / 16.0F, this.knob.y / 16.0F, this.knob.z / 16.0F);
            pose.mulPose(Axis.XP.rotation(this.knob.xRot));
            // Move onto the knob's front face
            pose.translate(-0.075F, -0.115F, -0.94301F);
            pose.scale(0.15F, 0.15F, 0.15F);
            // The icon uses its own texture, so it needs a separate buffer from the shared buffer
            // source rather than the model's buffer.
            final VertexConsumer items = Minecraft.getInstance().renderBuffers().bufferSource()
                    .getBuffer(RenderType.entityTranslucent(AlchemyContent.id(
                            "textures/items/golem_upgrade_" + Golemancy.UPGRADES[port] + ".png")));
            // Each row is x, y, u, v for one corner of a unit quad; v runs opposite to y, so
            // corner (1,0) samples texel (1,1). The normal points toward -Z, the knob's front.
            for (final float[] c : new float[][]{{0, 0, 0, 1}, {1, 0, 1, 1}, {1, 1, 1, 0}, {0, 1, 0, 0}}) {
                items.addVertex(pose.last().pose(), c[0], c[1], 0.0F)
                        .setColor(color).setUv(c[2], c[3]).setOverlay(overlay)
                        .setLight(light).setNormal(pose.last(), 0, 0, -1);
            }
            // Restores the pose so the icon's transforms do not leak into later rendering.
            pose.popPose();
        }
    }

    /** The trunk's inventory screen: background, health bar, upgrade row
     *  and the stay toggle. */
    static final class Screen extends AbstractContainerScreen<TravelingTrunk.Menu> {
        static final ResourceLocation BG = AlchemyContent.id("textures/gui/guitrunkbase.png");

        Screen(final TravelingTrunk.Menu menu, final Inventory inventory, final Component title) {
            super(menu, inventory, title);
            // A 200-pixel-tall panel taken from the top-left of a 256x256 sheet.
            imageWidth = 176;
            imageHeight = 200;
        }

        @Override
        protected void renderBg(final GuiGraphics g, final float pt, final int mouseX, final int mouseY) {
            final TravelingTrunk trunk = menu.trunk;
            if (trunk == null) {
                return;
            }
            // Closes the screen as soon as the trunk dies, before anything is drawn.
            if (!trunk.isAlive()) {
                onClose();
                return;
            }
            g.blit(BG, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);
            // Bar width is the health fraction of 39 pixels: 15 of 30 health gives round(19.5) =
            // 20 pixels.
            final int fill = Math.round(trunk.getHealth() / trunk.getMaxHealth() * 39.0F);
            g.blit(BG, leftPos + 134, topPos + 2, 176.0F, 16.0F, fill, 6, 256, 256);
            if (trunk.upgrade() == 1) {
                // For upgrade 1, a 27-pixel band from row 206 of the sheet is drawn over the panel
                // at y 80.
                g.blit(BG, leftPos, topPos + 80, 0.0F, 206.0F, imageWidth, 27, 256, 256);
            }
            // The stay toggle, right of the title
            if (trunk.stay()) {
                // This 10x10 rectangle matches the hit area tested in mouseClicked.
                g.blit(BG, leftPos + 112, topPos, 176.0F, 0.0F, 10, 10, 256, 256);
            }
        }

        @Override
        protected void renderLabels(final GuiGraphics g, final int mouseX, final int mouseY) {
            // Title drawn at half scale
            g.pose().pushPose();
            // Halves X and Y only, so the label at (8,4) lands at (4,2) within the panel and is
            // half-size.
            g.pose().scale(0.5F, 0.5F, 1.0F);
            // With no trunk the label is empty; otherwise the owner name is followed by the
            // translated suffix.
            g.drawString(font,
                    menu.trunk == null ? "" : menu.trunk.ownerName()
                            + Component.translatable("entity.tc4modern.traveling_trunk.guiname").getString(),
                    8, 4, 0xC0A0F0, false);
            g.pose().popPose();
        }

        @Override
        public boolean mouseClicked(final double mx, final double my, final int button) {
            final TravelingTrunk trunk = menu.trunk;
            // Same 10x10 area as the stay indicator drawn in renderBg.
            if (trunk != null && mx >= leftPos + 112 && mx < leftPos + 122
                    && my >= topPos && my < topPos + 10) {
                minecraft.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.3F,
                        0.6F + (trunk.stay() ? 0.0F : 0.2F));
                // Chosen from the flag before the click is handled, so a staying trunk reports the
                // move key and a moving one the stay key.
                minecraft.player.displayClientMessage(Component.translatable(trunk.stay()
                        ? "entity.tc4modern.traveling_trunk.move" : "entity.tc4modern.traveling_trunk.stay"), false);
                // Button id 1 goes to the server-side menu's button handler; the client does not
                // change the flag itself.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
                // Returning true consumes the click so slots behind the toggle do not receive it.
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }

        @Override
        public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float pt) {
            super.render(g, mouseX, mouseY, pt);
            // Drawn after super.render so hovered-slot tooltips appear on top.
            renderTooltip(g, mouseX, mouseY);
        }

        @Override
        public boolean isPauseScreen() {
            // Keeps the integrated server ticking while the screen is open.
            return false;
        }
    }
}
