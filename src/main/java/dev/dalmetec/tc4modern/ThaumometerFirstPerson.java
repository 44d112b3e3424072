/*
 * Replaces the vanilla first-person hand pass with a custom scene whenever a thaumometer is in the
 * main hand. A mirror-aware transform chain places the device, draws the player's arm twice around
 * it, renders the OBJ scanner body and a flickering screen quad, and then writes the looked-at
 * target's name and aspects onto that screen. Both hand passes are cancelled, and only the
 * main-hand pass draws. The public readoutVisible flag is written by the readout step each frame
 * and read by the HUD overlay, so the two never show the same aspects at once. Every pushPose is
 * matched by a popPose before render returns.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class ThaumometerFirstPerson {
    private static final ResourceLocation SCANNER_OBJ = ResourceLocation.fromNamespaceAndPath(
            "tc4modern", "models/scanner_original.obj");
    private static final ResourceLocation SCANNER = ResourceLocation.fromNamespaceAndPath(
            "tc4modern", "textures/models/scanner.png");
    private static final ResourceLocation SCREEN = ResourceLocation.fromNamespaceAndPath(
            "tc4modern", "textures/models/scanscreen.png");
    private static final ObjParts MODEL = new ObjParts(SCANNER_OBJ);
    /**
     * Reset to false at the start of each readout call and set true only once a scan target is
     * found in first person; on frames where readout is not reached (no thaumometer in the main
     * hand) it keeps its last value.
     */
    public static boolean readoutVisible;
    @SubscribeEvent
    public static void render(RenderHandEvent event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || !player.getMainHandItem().is(TC4Modern.THAUMOMETER.get())) {
            return;
        }
        // Cancelling both hand passes hides the vanilla main-hand item and any off-hand item; the
        // custom scene drawn below includes both arms itself.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // For a left-handed player the chain negates every x translation and every Y and Z
        // rotation, which mirrors the whole scene across the view's vertical plane.
        var c = new Chain(
                event.getPoseStack(),
                player.getMainArm() == HumanoidArm.LEFT);
        float tick = event.getPartialTick();
        float swing = event.getSwingProgress();
        float lower = event.getEquipProgress();
        // Outer push, popped at the very end of render, so none of these transforms leak into
        // later hand rendering.
        c.pose.pushPose();
        final float s = 0.8F;
        float swingDouble = Mth.sin(swing * Mth.PI);
        // The square root front-loads the swing: at swing 0.25, sqrt gives 0.5 and sin(0.5π) is 1,
        // so the x offset is already at its full -0.4 while the y term sin(π)·0.2 is 0.
        float swingSqrt = Mth.sin(Mth.sqrt(swing) * Mth.PI);
        c.translate(-swingSqrt * 0.4F, Mth.sin(Mth.sqrt(swing) * Mth.PI * 2.0F) * 0.2F, -swingDouble * 0.2F);
        // Equip progress lowers the device: at lower 1 the y offset gains an extra -0.6 here,
        // partly offset by the +1.5·lower applied further down.
        c.translate(0.7F * s, -0.65F * s - lower * 0.6F, -0.9F * s);
        c.rotY(45.0F);
        float swingSquared = Mth.sin(swing * swing * Mth.PI);
        c.rotY(-swingSquared * 20.0F);
        c.rotZ(-swingSqrt * 20.0F);
        c.rotX(-swingSqrt * 80.0F);
        c.pose.scale(0.4F, 0.4F, 0.4F);
        c.translate(-0.5F, -0.5F, -0.5F);
        float h = s;
        c.translate(1.0F, 0.75F, -1.0F);
        c.rotY(-135.0F);
        // Sway lag: the difference between the current view angles and the interpolated bob
        // angles, scaled by 0.1, tilts the device slightly while the player turns and settles back
        // once the bob catches up.
        float swingPitchO = Mth.lerp(tick, player.xBobO, player.xBob);
        float swingYawO = Mth.lerp(tick, player.yBobO, player.yBob);
        c.rotX((player.getViewXRot(tick) - swingPitchO) * 0.1F);
        c.rotY((player.getViewYRot(tick) - swingYawO) * 0.1F);
        c.translate(-0.7F * h, 0.65F * h + lower * 1.5F, 0.9F * h);
        c.rotY(90.0F);
        c.translate(0.0F, 0.0F, -0.9F * s);
        c.rotY(90.0F);
        var buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        if (!player.isInvisible()
                && mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
            c.pose.pushPose();
            // Scales up by 5 for the arms only; this is inside its own push, so the scanner model
            // below is unaffected.
            c.pose.scale(1.0F / 0.2F, 1.0F / 0.2F, 1.0F / 0.2F);
            for (int side = 0; side < 2; side++) {
                // side 0 gives flip -1 and side 1 gives flip +1, so the two arms sit at z ±1.1
                // with opposite X and Y rotations. Both passes call the same hand renderer (left
                // when mirrored, right otherwise), so the same arm model is drawn twice.
                int flip = side * 2 - 1;
                c.pose.pushPose();
                c.translate(0.0F, -0.6F, 1.1F * flip);
                c.rotX(-45 * flip);
                c.rotZ(-90.0F);
                c.rotZ(59.0F);
                c.rotY(-65 * flip);
                if (c.mirror) {
                    renderer.renderLeftHand(c.pose, buffers, light, player);
                } else {
                    renderer.renderRightHand(c.pose, buffers, light, player);
                }
                c.pose.popPose();
            }
            c.pose.popPose();
        }
        c.rotZ(90.0F);
        c.translate(0.4F, -0.4F, 0.0F);
        c.pose.scale(0.5F * 4.0F, 0.5F * 4.0F, 0.5F * 4.0F);
        // From here on the mirror is handled by a single x-scale of -1 on the model, so the
        // remaining steps call c.pose directly instead of going through the chain's sign flips.
        c.geometry();
        MODEL.render("scanner", SCANNER, c.pose, buffers, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        c.pose.pushPose();
        c.pose.translate(0.0F, 0.11F, 0.0F);
        c.pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        c.pose.mulPose(Axis.ZP.rotationDegrees(90.0F));
        // The flicker value is passed as the packed light, so the screen's brightness wobbles a
        // little from tick to tick.
        int glow = flicker(player, 0);
        c.pose.scale(0.5F * 5.0F, 0.5F * 5.0F, 0.5F * 5.0F);
        quad(c.pose, buffers.getBuffer(RenderType.entityTranslucent(SCREEN)), glow);
        if (c.mirror) {
            // The model flip at geometry() also mirrored the screen space; a second x-scale of -1
            // makes the readout text read correctly again. It is undone by the pop that follows
            // readout.
            c.pose.scale(-1.0F, 1.0F, 1.0F);
        }
        readout(mc, player, c.pose, buffers);
        c.pose.popPose();
        c.pose.popPose();
    }
    private static int flicker(AbstractClientPlayer player, int offset) {
        // 190 plus sin(...)·10 plus 10 gives a value between 190 and 210. The random 0 or 1
        // subtracted from the tick jitters the phase each call, and offset shifts the phase per
        // caller, for example per icon column.
        return (int) (190.0F + Mth.sin(offset + player.tickCount - RANDOM.nextInt(2)) * 10.0F + 10.0F);
    }
    /**
     * Emits one unit quad centred on the origin in the XY plane, with UVs running from 0 to 1,
     * white vertex colour, a +Z normal and the given packed light.
     */
    private static void quad(PoseStack pose, VertexConsumer out, int light) {
        var last = pose.last();
        for (float[] p : new float[][]{
                {-.5f, .5f, 0, 1}, {.5f, .5f, 1, 1}, {.5f, -.5f, 1, 0}, {-.5f, -.5f, 0, 0}}) {
            out.addVertex(last, p[0], p[1], 0).setColor(-1).setUv(p[2], p[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(last, 0, 0, 1);
        }
    }
    private static void readout(Minecraft mc, AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers) {
        readoutVisible = false;
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        var scan = ScanTarget.look(player);
        if (scan == null) {
            return;
        }
        readoutVisible = true;
        // Moves the text slightly off the screen quad's plane so the two do not fight for depth.
        pose.translate(0.0F, 0.0F, -0.01F);
        boolean known = ResearchKnowledge.isScanned(ClientKnowledge.knowledge, scan.knowledgeKey());
        String name = name(mc, player, scan);
        // Aspects stay null until the target's knowledge key is scanned, so an unscanned target
        // shows only its name.
        Map<String, Integer> aspects = known ? scan.aspects() : null;
        int glow = flicker(player, 0);
        var font = mc.font;
        // Only a scanned node target under the crosshair whose block entity is an AuraNodeEntity
        // gets the amber line above the icons: the node type name, followed by the modifier name
        // when one is set.
        if (known && scan.identity().startsWith("node:")
                && mc.hitResult instanceof BlockHitResult hit
                && player.level().getBlockEntity(hit.getBlockPos()) instanceof AuraNodeEntity node) {
            String previous = Component.translatable("nodetype." + node.nodeType + ".name").getString();
            if (node.reservoir.modifier != null) {
                previous += ", " + Component.translatable("nodemod." + node.reservoir.modifier + ".name").getString();
            }
            pose.pushPose();
            pose.scale(0.004F, 0.004F, 0.004F);
            font.drawInBatch(previous, -font.width(previous) / 2, -40.0F, 0xFFEEAE16, false,
                    pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, glow);
            pose.popPose();
        }
        if (aspects != null && !aspects.isEmpty()) {
            // Sorting by aspect tag keeps the icon order stable between frames.
            List<Map.Entry<String, Integer>> sorted = aspects.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList();
            int by = 0;
            int bx = 0;
            int remaining = sorted.size();
            // x is half the row width, since each slot is 16 units wide. For 7 aspects the first
            // row holds 5 icons with x = 40, spanning -40 to 24; the wrap then sets remaining to 2
            // and x to min(4, 2)·8 = 16, so the second row is centred at -16 and 0.
            int x = Math.min(5, remaining) * 8;
            // Icons fill rows that get one slot shorter each time.
            for (Map.Entry<String, Integer> a : sorted) {
                pose.pushPose();
                pose.scale(0.0075F, 0.0075F, 0.0075F);
                drawTag(font, pose, buffers, -x + bx * 16, -8 + by * 16,
                        a.getKey(), a.getValue(), flicker(player, bx));
                pose.popPose();
                bx++;
                if (bx >= 5 - by) {
                    bx = 0;
                    int row = 5 - by;
                    by++;
                    remaining -= row;
                    x = Math.min(5 - by, remaining) * 8;
                }
            }
        }
        if (name == null) {
            name = "?";
        }
        if (!name.isEmpty()) {
            pose.pushPose();
            pose.translate(0.0F, -0.25F, 0.0F);
            int width = font.width(name);
            float k = 0.005F;
            // Long names shrink by 0.000025 scale per pixel over 90; a 130-pixel name gets k =
            // 0.005 - 0.001 = 0.004.
            if (width > 90) {
                k -= 0.000025F * (width - 90);
            }
            pose.scale(k, k, k);
            font.drawInBatch(name, -width / 2, 0, 0xFFFFFFFF, false,
                    pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, glow);
            pose.popPose();
        }
    }
    /**
     * Draws one aspect icon as a 16-unit quad at (x, y) using an additive render type, tinted with
     * the aspect's colour (white when the tag is unknown) with alpha forced to full. A count above
     * zero is added at the icon's bottom-right corner.
     */
    private static void drawTag(Font font, PoseStack pose, MultiBufferSource buffers,
            int x, int y, String tag, int amount, int light) {
        var aspect = Aspect.getAspect(tag);
        int color = aspect == null ? 0xFFFFFF : aspect.getColor();
        var out = buffers.getBuffer(NodeRenderTypes.additive(
                ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/aspects/" + tag + ".png")));
        var m = pose.last().pose();
        final float icon = 0.5F * 32.0F;
        int rgb = 0xFF000000 | color;
        out.addVertex(m, x, y + icon, 0.01f).setUv(0, 1).setColor(rgb);
        out.addVertex(m, x + icon, y + icon, 0.01f).setUv(1, 1).setColor(rgb);
        out.addVertex(m, x + icon, y, 0.01f).setUv(1, 0).setColor(rgb);
        out.addVertex(m, x, y, 0.01f).setUv(0, 0).setColor(rgb);
        if (amount > 0) {
            pose.pushPose();
            pose.scale(0.5F, 0.5F, 0.5F);
            String text = Integer.toString(amount);
            int width = font.width(text);
            // The count is drawn at half scale, so the position is doubled: x·2 + 32 - width
            // right-aligns the text to the icon's right edge, and y·2 + 32 - lineHeight puts it on
            // the icon's bottom edge.
            font.drawInBatch(text, 32 - width + x * 2,
                    32 - font.lineHeight + y * 2,
                    0xFFFFFFFF, false, pose.last().pose(),
                    buffers, Font.DisplayMode.NORMAL, 0, light);
            pose.popPose();
        }
    }
    /**
     * Picks the display name from the identity prefix. For "entity:" the rest is a numeric entity
     * id. For "item:" it is a registry id, but an item entity under the crosshair supplies its own
     * stack's hover name. For "block:" the block's clone stack is used, falling back to the block
     * name when that stack is empty or in bucket form. For "node:" it is the name of the block
     * under the crosshair. Any other prefix, or any runtime exception such as a malformed number
     * or id, yields "?".
     */
    private static String name(Minecraft mc, AbstractClientPlayer player, ScanTarget scan) {
        String id = scan.identity();
        try {
            if (id.startsWith("entity:")) {
                var entity = player.level().getEntity(Integer.parseInt(id.substring(7)));
                return entity == null ? "?" : entity.getName().getString();
            }
            if (id.startsWith("item:")) {
                var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.substring(5)));
                if (mc.hitResult instanceof EntityHitResult hit
                        && hit.getEntity() instanceof ItemEntity entity) {
                    return entity.getItem().getHoverName().getString();
                }
                return new ItemStack(item).getHoverName().getString();
            }
            if (id.startsWith("block:")) {
                var pos = ScanTarget.blockPos(id);
                var state = player.level().getBlockState(pos);
                var stack = state.getCloneItemStack(
                        new BlockHitResult(pos.getCenter(), Direction.UP, pos, false),
                        player.level(), pos, player);
                return stack.isEmpty() || BlockAspectBridge.bucketForm(stack)
                        ? state.getBlock().getName().getString()
                        : stack.getHoverName().getString();
            }
            if (!id.startsWith("node:") || !(mc.hitResult instanceof BlockHitResult hit)) {
                return "?";
            }
            return player.level().getBlockState(hit.getBlockPos()).getBlock().getName().getString();
        } catch (RuntimeException ignored) {
            return "?";
        }
    }
    private ThaumometerFirstPerson() {
    }
    private static final Random RANDOM = new Random();
    /**
     * A thin wrapper over the pose stack: when mirror is set it negates x translations and Y/Z
     * rotation angles but leaves X rotations alone, which matches a reflection across the YZ
     * plane.
     */
    private static final class Chain {
        final PoseStack pose;
        final boolean mirror;
        Chain(PoseStack pose, boolean mirror) {
            this.pose = pose;
            this.mirror = mirror;
        }
        void translate(float x, float y, float z) {
            pose.translate(mirror ? -x : x, y, z);
        }
        void rotX(float degrees) {
            pose.mulPose(Axis.XP.rotationDegrees(degrees));
        }
        void rotY(float degrees) {
            pose.mulPose(Axis.YP.rotationDegrees(mirror ? -degrees : degrees));
        }
        void rotZ(float degrees) {
            pose.mulPose(Axis.ZP.rotationDegrees(mirror ? -degrees : degrees));
        }
        void geometry() {
            if (mirror) {
                pose.scale(-1.0F, 1.0F, 1.0F);
            }
        }
    }
}
