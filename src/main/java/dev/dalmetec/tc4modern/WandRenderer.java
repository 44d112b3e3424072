/*
 * Draws every wand variant on the client from four lazily baked one-cube model parts: a rod, top
 * cap, bottom cap and focus cube, plus runes and an optional focus depth cube. renderModel is the
 * single drawing path. It is reached from the FirstPerson hand-render handler and from
 * ItemRenderer, which Registration attaches to three wand items. Both callers first place the
 * model for their context, and hand poses then apply useAnimation's tilt and sway. The baked parts
 * are static and shared, and renderModel calls init itself, so no caller needs to prepare them
 * first.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Matrix4f;

public final class WandRenderer {
    /**
     * These four parts are assigned together in init, so init tests only cap to decide whether all
     * of them exist.
     */
    private static ModelPart cap;
    private static ModelPart capBottom;
    private static ModelPart rod;
    private static ModelPart focus;

    private WandRenderer() {
    }

    /**
     * Bakes a root holding one child cube on a 32x32 texture, with mirrored UVs; x, y, z and w, h,
     * d are the box corner and size, and px, py, pz the child's offset, all in model pixels.
     * Rendering the returned root draws that child.
     */
    private static ModelPart part(int u, int v, float x, float y, float z, int w, int h, int d, float px, float py, float pz) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("p", CubeListBuilder.create().texOffs(u, v).mirror()
                .addBox(x, y, z, w, h, d), PartPose.offset(px, py, pz));
        return LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    private static void init() {
        if (cap != null) {
            return;
        }
        // In pixel units: cap spans y -1..1, rod spans -1..17 shifted by 2, so 1..19, and
        // capBottom spans 19..21, so the three parts stack end to end. The focus spans y -6..0 and
        // is 6 pixels wide.
        cap = part(0, 0, -1.F, -1.F, -1.F, 2, 2, 2, 0.F, 0.F, 0.F);
        capBottom = part(0, 0, -1.F, -1.F, -1.F, 2, 2, 2, 0.F, 20.F, 0.F);
        rod = part(0, 8, -1.F, -1.F, -1.F, 2, 18, 2, 0.F, 2.F, 0.F);
        focus = part(0, 0, -3.F, -6.F, -3.F, 6, 6, 6, 0.F, 0.F, 0.F);
    }

    /**
     * For example, tex("wand") gives textures/models/wand.png through AlchemyContent.id.
     */
    static ResourceLocation tex(String path) {
        return AlchemyContent.id("textures/models/" + path + ".png");
    }

    /**
     * The texture name comes from the rod's baseTag, so if it returned "oak" this gives
     * wand_rod_oak and then textures/models/wand_rod_oak.png.
     */
    static String rodOf(ItemStack stack) {
        return "wand_rod_" + WandParts.rod(stack).baseTag();
    }

    static String capOf(ItemStack stack) {
        return "wand_cap_" + WandParts.cap(stack).tag();
    }

    /**
     * Draws the rod, then the caps, the focus, the sceptre ring runes and the rod runes, all
     * inside one outer push/pop so the caller's pose is unchanged afterwards. Animations use the
     * local player's tickCount, or 0 when there is no player.
     */
    static void renderModel(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        init();
        LocalPlayer player = Minecraft.getInstance().player;
        int ticks = player == null ? 0 : player.tickCount;
        pose.pushPose();
        boolean staff = WandParts.isStaff(stack);
        boolean sceptre = WandParts.isSceptre(stack);
        // Staffs lift the whole model by 0.2, including focus and runes.
        if (staff) {
            pose.translate(0.D, 0.2D, 0.D);
        }

        int rodLight = light;
        if (WandParts.rod(stack).glowing()) {
            // pulsing block light, keeping the sky light from the packed value
            int glow = (int) (200.F + Mth.sin(ticks) * 5.F + 5.F);
            // Sine keeps glow within 200..210, so glow % 0x10000 is glow and glow / 0x10000 is 0.
            // For example glow 210 (0xD2) with light 0x00F000F0 gives rodLight 0x00F000D2.
            rodLight = glow % 0x10000 | glow / 0x10000 << 16 | light & 0xffff0000;
        }

        pose.pushPose();
        // Staffs get a rod twice as long and 1.2 times as thick, lowered by 0.1; the pop at 98
        // keeps this stretch off the caps.
        if (staff) {
            pose.translate(0.D, -0.1D, 0.D);
            pose.scale(1.2F, 2.F, 1.2F);
        }
        rod.render(pose, buffers.getBuffer(RenderType.entityTranslucent(tex(rodOf(stack)))), rodLight, overlay);
        pose.popPose();

        pose.pushPose();
        // This scale stays pushed until 127, so every cap below, including capBottom and the
        // staff's shifts, is drawn in this scaled space.
        pose.scale(staff ? 1.3F : 1.2F, staff ? 1.1F : 1.F, staff ? 1.3F : 1.2F);
        VertexConsumer capBuffer = buffers.getBuffer(RenderType.entityTranslucent(tex(capOf(stack))));
        // Sceptres draw the top cap twice, once enlarged 1.3 times and once flattened to 0.66
        // height and moved 0.3 along y; both use the one capBuffer because they share the cap
        // texture.
        if (sceptre) {
            pose.pushPose();
            pose.scale(1.3F, 1.3F, 1.3F);
            cap.render(pose, capBuffer, light, overlay);
            pose.popPose();
            pose.pushPose();
            pose.translate(0.D, 0.3D, 0.D);
            pose.scale(1.F, 0.66F, 1.F);
            cap.render(pose, capBuffer, light, overlay);
            pose.popPose();
        } else {
            cap.render(pose, capBuffer, light, overlay);
        }

        // Staffs add a flattened middle cap 0.225 along y, then shift a further 0.65 without
        // pushing, so capBottom moves 0.875 in this scaled space beyond its own 20-pixel offset.
        if (staff) {
            pose.translate(0.D, 0.225D, 0.D);
            pose.pushPose();
            pose.scale(1.F, 0.66F, 1.F);
            cap.render(pose, capBuffer, light, overlay);
            pose.popPose();
            pose.translate(0.D, 0.65D, 0.D);
        }

        capBottom.render(pose, capBuffer, light, overlay);
        pose.popPose();

        ItemStack focusItem = FociContent.getFocusItem(stack);
        // Nothing focus-related is drawn unless the focus item is a FociContent.Focus; the depth
        // cube is only drawn when getDepthTexture returns a name.
        if (focusItem.getItem() instanceof FociContent.Focus wandFocus) {
            String depth = wandFocus.getDepthTexture(focusItem);
            if (depth != null) {
                pose.pushPose();
                pose.translate(0.D, staff ? -0.15D : -0.09D, 0.D);
                // The unit depth cube is shrunk to about 0.16 of a block, and a little larger and
                // taller for staffs.
                pose.scale(staff ? 0.165F : 0.16F, staff ? 0.1765F : 0.16F, staff ? 0.165F : 0.16F);
                depthCube(pose, buffers, AlchemyContent.id("textures/items/" + depth + ".png"), light, overlay);
                pose.popPose();
            }

            pose.pushPose();
            if (staff) {
                pose.translate(0.D, -0.0475D, 0.D);
                pose.scale(0.525F, 0.5525F, 0.525F);
            } else {
                pose.scale(0.5F, 0.5F, 0.5F);
            }
            int color = wandFocus.getFocusColor(focusItem);
            // Alpha is 0.95*255, giving 242 (0xF2), without a depth cube, and 0.6*255, giving 153
            // (0x99), with one, so the focus is more see-through when a depth cube sits inside it.
            // The focus colour keeps only its low 24 bits.
            int argb = (int) ((depth == null ? 0.95F : 0.6F) * 255.F) << 24 | color & 0xffffff;
            // Pulse stays within 195..215 and is packed as block light with zero sky light, so the
            // focus ignores the light passed in.
            int pulse = (int) (195.F + Mth.sin(ticks / 3.F) * 10.F + 10.F);
            focus.render(pose, buffers.getBuffer(RenderType.entityTranslucent(tex("wand"))), pulse % 0x10000 | pulse / 0x10000 << 16, overlay, argb);
            pose.popPose();
        }

        if (sceptre) {
            // Ten runes sit 36 degrees apart in a ring that turns one degree per tick; rot 0..9
            // also picks each rune's glyph.
            for (int rot = 0; rot < 10; rot++) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(36 * rot + ticks));
                rune(pose, buffers, 0.16D, -0.01D, -0.125D, rot, ticks);
                pose.popPose();
            }
        }

        if (WandParts.rod(stack).runes()) {
            pose.pushPose();
            // No push per column, so the 90-degree turns accumulate to 90, 180, 270 and 360
            // degrees, one column per face. Each column has 14 runes spaced 0.14 apart from 0.36,
            // and (step + rot*3) % 16 keeps glyph indices within 0..15.
            for (int rot = 0; rot < 4; rot++) {
                pose.mulPose(Axis.YP.rotationDegrees(90.F));
                for (int step = 0; step < 14; step++) {
                    rune(pose, buffers, 0.36D + step * 0.14D, -0.01D, -0.08D, (step + rot * 3) % 16, ticks);
                }
            }
            pose.popPose();
        }

        pose.popPose();
    }

    /**
     * Draws one additive textured quad for a glyph. The 90-degree Z turn comes before the
     * translate, so x is the distance along the model's y axis. The rune index shifts every sine
     * phase by rune*5 ticks, so runes flicker out of step.
     */
    static void rune(PoseStack pose, MultiBufferSource buffers, double x, double y, double z, int rune, int ticks) {
        // Red varies over 0.78..0.98 and green over 0.53..0.73 with blue fixed at 0.2. Alpha here
        // is within -0.2..0.2, so the drawn alpha alpha+0.6 stays in 0.4..0.8.
        float r = Mth.sin((ticks + rune * 5) / 5.F) * 0.1F + 0.88F;
        float g = Mth.sin((ticks + rune * 5) / 7.F) * 0.1F + 0.63F;
        float alpha = Mth.sin((ticks + rune * 5) / 10.F) * 0.2F;
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(90.F));
        pose.translate(x, y, z);
        // The half-size breathes by at most 0.005 around 0.06.
        float half = 0.06F + alpha / 40.F;
        // The script texture is split into 16 glyph columns 0.0625 wide, so rune must be 0..15 to
        // stay inside it.
        float u = rune * 0.0625F;
        VertexConsumer out = buffers.getBuffer(NodeRenderTypes.additive(AlchemyContent.id("textures/misc/script.png")));
        Matrix4f m = pose.last().pose();
        // The quad's UVs are turned a quarter turn: u changes with y and v with x.
        out.addVertex(m, -half, half, 0.F).setUv(u + 0.0625F, 1.F).setColor(r, g, 0.2F, alpha + 0.6F);
        out.addVertex(m, half, half, 0.F).setUv(u + 0.0625F, 0.F).setColor(r, g, 0.2F, alpha + 0.6F);
        out.addVertex(m, half, -half, 0.F).setUv(u, 0.F).setColor(r, g, 0.2F, alpha + 0.6F);
        out.addVertex(m, -half, -half, 0.F).setUv(u, 1.F).setColor(r, g, 0.2F, alpha + 0.6F);
        pose.popPose();
    }

    /**
     * Builds a unit cube centred on the origin. Each Direction rotation turns the same top face,
     * at y = 0.5, onto one of the six sides, and the up normal, transformed by the same pose, ends
     * up facing outward. Colour -1 is opaque white, so the texture shows unchanged.
     */
    static void depthCube(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, int light, int overlay) {
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(texture));
        for (Direction direction : Direction.values()) {
            pose.pushPose();
            pose.mulPose(direction.getRotation());
            PoseStack.Pose last = pose.last();
            float[][] corners = {
                    {-0.5F, 0.5F, -0.5F, 0.F, 0.F},
                    {-0.5F, 0.5F, 0.5F, 0.F, 1.F},
                    {0.5F, 0.5F, 0.5F, 1.F, 1.F},
                    {0.5F, 0.5F, -0.5F, 1.F, 0.F}
            };
            for (float[] p : corners) {
                out.addVertex(last, p[0], p[1], p[2]).setColor(-1)
                        .setUv(p[3], p[4]).setOverlay(overlay).setLight(light)
                        .setNormal(last, 0.F, 1.F, 0.F);
            }
            pose.popPose();
        }
    }

    static boolean using(Player player, ItemStack stack) {
        // The item must match. Then either this exact stack is the use stack, or this stack is the
        // one in the used hand, which also accepts a use stack that is a separate copy.
        return player != null && player.isUsingItem() && player.getUseItem().is(stack.getItem())
                && (player.getUseItem() == stack || player.getItemInHand(player.getUsedItemHand()) == stack);
    }

    /**
     * Does nothing unless using() holds. Rotations pivot about the point one unit up y, because of
     * the translate by +1 before them and -1 after.
     */
    static void useAnimation(PoseStack pose, Player player, ItemStack stack, float pt, boolean firstPerson) {
        if (!using(player, stack)) {
            return;
        }

        float used = player.getTicksUsingItem() + pt;
        // The forward tilt ramps over the first 3 use ticks: at 1.5 ticks t/3 is 0.5, giving 30 of
        // the 60 degrees.
        float t = Math.min(used, 3.F);
        pose.translate(0.F, 1.F, 0.F);
        if (!firstPerson) {
            pose.mulPose(Axis.ZP.rotationDegrees(33.F));
        } else {
            pose.mulPose(Axis.XP.rotationDegrees(10.F));
            pose.mulPose(Axis.ZP.rotationDegrees(10.F));
        }
        pose.mulPose(Axis.XN.rotationDegrees(60.F * (t / 3.F)));

        ItemStack focusItem = FociContent.getFocusItem(stack);
        FociContent.Focus wandFocus = focusItem.getItem() instanceof FociContent.Focus asFocus ? asFocus : null;
        // node is true when there is no focus or the player is not using it; then, or for a WAVE
        // focus, the wand sways slowly by up to 10 degrees. Otherwise it jitters quickly by at
        // most 1 degree.
        boolean node = wandFocus == null || !FociContent.usingFocus(player);
        if (node || wandFocus.getAnimation(focusItem) == FociContent.Animation.WAVE) {
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(used / 10.F) * 10.F));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(used / 15.F) * 10.F));
        } else {
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(used / 0.8F)));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(used / 0.7F)));
        }
        pose.translate(0.F, -1.F, 0.F);
    }

    @EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
    static final class FirstPerson {
        @SubscribeEvent
        static void render(RenderHandEvent event) {
            ItemStack stack = event.getItemStack();
            if (!WandData.isWand(stack)) {
                return;
            }
            event.setCanceled(true);

            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // right is true for the main hand with a right main arm, or the off hand with a left
            // main arm.
            boolean right = (event.getHand() == InteractionHand.MAIN_HAND)
                    == (player.getMainArm() == HumanoidArm.RIGHT);
            PoseStack pose = event.getPoseStack();

            float swing = event.getSwingProgress();
            float lowered = event.getEquipProgress();
            float pt = event.getPartialTick();
            pose.pushPose();
            if (!right) {
                // This mirror and the second one at 323 cancel out on the model itself, so only
                // the placement and turns between them are mirrored for the left side.
                pose.scale(-1.F, 1.F, 1.F);
            }

            float handScale = 0.8F;
            float swingSin = Mth.sin(swing * Mth.PI);
            float swingSqrtSin = Mth.sin(Mth.sqrt(swing) * Mth.PI);
            // Swing offsets follow sines of swing and its square root; at swing 0 every offset and
            // turn here is zero.
            pose.translate(-swingSqrtSin * 0.4F, Mth.sin(Mth.sqrt(swing) * (Mth.PI * 2.F)) * 0.2F, -swingSin * 0.2F);
            // Equip progress lowers the hand by 0.6 per unit.
            pose.translate(0.7F * handScale, -0.65F * handScale - lowered * 0.6F, -0.9F * handScale);
            pose.mulPose(Axis.YP.rotationDegrees(45.F));
            swingSin = Mth.sin(swing * swing * Mth.PI);
            pose.mulPose(Axis.YP.rotationDegrees(-swingSin * 20.F));
            pose.mulPose(Axis.ZP.rotationDegrees(-swingSqrtSin * 20.F));
            pose.mulPose(Axis.XP.rotationDegrees(-swingSqrtSin * 80.F));
            pose.scale(0.4F, 0.4F, 0.4F);

            if (WandRenderer.using(player, stack)) {
                pose.mulPose(Axis.ZP.rotationDegrees(-18.F));
                pose.mulPose(Axis.YP.rotationDegrees(-12.F));
                pose.mulPose(Axis.XP.rotationDegrees(-8.F));
                pose.translate(-0.9F, 0.2F, 0.F);

                // useTicks works out to ticks used + pt - 1, computed in double. For example, 20
                // ticks at pt 0 gives 19, charge 0.95, then (0.9025 + 1.9) / 3 ≈ 0.934, and 21
                // ticks reaches exactly 1.
                int count = Integer.MAX_VALUE - player.getTicksUsingItem();
                float useTicks = (float) ((double) Integer.MAX_VALUE - (count - (double) pt + 1.D));
                float charge = useTicks / 20.F;
                charge = (charge * charge + charge * 2.F) / 3.F;
                if (charge > 1.F) {
                    charge = 1.F;
                }

                // A small tremble of amplitude 0.01*(charge-0.1) starts only once charge passes
                // 0.1.
                if (charge > 0.1F) {
                    pose.translate(0.F, Mth.sin((useTicks - 0.1F) * 1.3F) * 0.01F * (charge - 0.1F), 0.F);
                }
                pose.translate(0.F, 0.F, charge * 0.1F);
                // The wand is stretched up to 1.2 times along z within a frame rotated by these
                // turns, about the point y = 0.5, and then the turns are undone.
                pose.mulPose(Axis.ZP.rotationDegrees(-335.F));
                pose.mulPose(Axis.YP.rotationDegrees(-50.F));
                pose.translate(0.F, 0.5F, 0.F);
                pose.scale(1.F, 1.F, 1.F + charge * 0.2F);
                pose.translate(0.F, -0.5F, 0.F);
                pose.mulPose(Axis.YP.rotationDegrees(50.F));
                pose.mulPose(Axis.ZP.rotationDegrees(335.F));
            }

            // The translates add up to one unit up y, or 1.5 for staffs, before the 180-degree
            // flip about X.
            pose.translate(-0.5F, -0.5F, -0.5F);
            if (WandParts.isStaff(stack)) {
                pose.translate(0.D, 0.5D, 0.D);
            }
            pose.translate(0.5F, 1.5F, 0.5F);
            pose.scale(1.F, 1.1F, 1.F);
            pose.mulPose(Axis.XP.rotationDegrees(180.F));
            WandRenderer.useAnimation(pose, player, stack, pt, true);
            if (!right) {
                pose.scale(-1.F, 1.F, 1.F);
            }
            // Uses the event's packed light with no overlay.
            renderModel(stack, pose, event.getMultiBufferSource(), event.getPackedLight(), OverlayTexture.NO_OVERLAY);

            pose.popPose();
        }
    }

    static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        ItemRenderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels());
        }

        /**
         * Each display context sets its own placement, then all contexts share renderModel inside
         * one push/pop. pt is read from the game timer for the use animation.
         */
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            LocalPlayer p = Minecraft.getInstance().player;
            float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
            pose.pushPose();

            switch (ctx) {
                case GUI -> {
                    LegacyInventoryTransforms.helper(pose);
                    if (WandParts.isStaff(stack)) {
                        pose.translate(0.D, 0.5D, 0.D);
                        pose.scale(0.8F, 0.8F, 0.8F);
                    }
                    pose.mulPose(Axis.ZP.rotationDegrees(66.F));
                    pose.translate(0.F, 0.6F, 0.F);
                    if (WandParts.isStaff(stack)) {
                        pose.translate(-0.7D, 0.6D, 0.D);
                    }
                    pose.mulPose(Axis.XP.rotationDegrees(180.F));
                }

                // Ground and framed wands are drawn at half size; the y shift of 2 in half scale
                // is one block for staffs, which are then shrunk to 0.9, and half a block for
                // other wands.
                case GROUND, FIXED -> {
                    pose.translate(0.5F, 0.25F, 0.5F);
                    pose.scale(0.5F, 0.5F, 0.5F);
                    if (WandParts.isStaff(stack)) {
                        pose.translate(0.F, 2.F, 0.F);
                        pose.scale(0.9F, 0.9F, 0.9F);
                    } else {
                        pose.translate(0.F, 1.F, 0.F);
                    }
                    pose.mulPose(Axis.XP.rotationDegrees(180.F));
                }

                case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                    boolean left = ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                    pose.translate(0.5F, 0.5F, 0.5F);
                    pose.translate(left ? 0.0625F : -0.0625F, -0.125F, 0.625F);
                    pose.mulPose(Axis.YP.rotationDegrees(-180.F));
                    pose.mulPose(Axis.XP.rotationDegrees(90.F));
                    // Left-hand poses use the same double mirror as FirstPerson, so the model
                    // itself is not flipped.
                    if (left) {
                        pose.scale(-1.F, 1.F, 1.F);
                    }
                    pose.translate(-0.0625F, 0.4375F, 0.0625F);
                    pose.translate(0.F, 0.1875F, 0.F);
                    pose.scale(0.625F, -0.625F, 0.625F);
                    pose.mulPose(Axis.XP.rotationDegrees(-100.F));
                    pose.mulPose(Axis.YP.rotationDegrees(45.F));
                    pose.translate(-0.5F, -0.5F, -0.5F);
                    if (WandParts.isStaff(stack)) {
                        pose.translate(0.D, 0.5D, 0.D);
                    }
                    pose.translate(0.5F, 1.5F, 0.5F);
                    pose.mulPose(Axis.XP.rotationDegrees(180.F));
                    WandRenderer.useAnimation(pose, p, stack, pt, false);
                    if (left) {
                        pose.scale(-1.F, 1.F, 1.F);
                    }
                }

                // Every other context, including first-person ones, gets only the base placement:
                // one unit up, then the flip.
                default -> {
                    pose.translate(0.5F, 1.5F, 0.5F);
                    pose.mulPose(Axis.XP.rotationDegrees(180.F));
                }
            }

            renderModel(stack, pose, buffers, light, overlay);
            pose.popPose();
        }
    }

    @EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void items(RegisterClientExtensionsEvent event) {
            // The ItemRenderer is created on the first getCustomRenderer call and then reused. It
            // is built from Minecraft's block-entity dispatcher and entity models at that moment,
            // not during registration.
            event.registerItem(new IClientItemExtensions() {
                private ItemRenderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (renderer == null) {
                        renderer = new ItemRenderer();
                    }
                    return renderer;
                }
            }, TC4Modern.BASIC_WAND.get(), TC4Modern.GOLD_GREATWOOD_WAND.get(), WandParts.WAND.get());
        }
    }
}
