/*
 * Draws the advanced furnace core on the client and spawns its particles. A handler on the mod
 * event bus registers Renderer for the core block entity type. The renderer draws named OBJ groups
 * and flat sprite quads, choosing textures and fill levels from the entity's heat and vis. bubbles
 * adds bubble particles and an occasional lava pop sound for a given position.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AdvancedFurnaceClient {
    /**
     * Loaded once and shared by every render call; the renderer uses its groups named Base and
     * Tank.
     */
    static final ObjParts MODEL = new ObjParts(AlchemyContent.id("models/adv_alch_furnace.obj"));

    @SubscribeEvent static void renderers(EntityRenderersEvent.RegisterRenderers event) { event.registerBlockEntityRenderer(AdvancedFurnace.CORE.get(), Renderer::new); }

    /**
     * Adds one bubble at a random spot over the block at y+1. With a 1 in 50 chance it also plays
     * a quiet lava pop. A second bubble goes at y+2 over one of four corner spots: x and z are
     * each 0 or 1, giving offsets of -0.6 to -0.4 or 1.4 to 1.6. Each bubble is 0.06 to 0.12 in
     * size.
     */
    static void bubbles(Level level, BlockPos pos, RandomSource random) {
        ParticleEngine engine = Minecraft.getInstance().particleEngine; engine.add(new SlimyBubbleParticle(pos.getX() + random.nextFloat(), pos.getY() + 1, pos.getZ() + random.nextFloat(), .06f + random.nextFloat() * .06f)); if (random.nextInt(50) == 0) level.playLocalSound(pos.getX() + random.nextFloat(), pos.getY() + 1, pos.getZ() + random.nextFloat(), SoundEvents.LAVA_POP, SoundSource.BLOCKS, .1f + random.nextFloat() * .1f, .9f + random.nextFloat() * .15f, false); int x = random.nextInt(2), z = random.nextInt(2); engine.add(new SlimyBubbleParticle(pos.getX() - .6 + random.nextFloat() * .2 + x * 2, pos.getY() + 2, pos.getZ() - .6 + random.nextFloat() * .2 + z * 2, .06f + random.nextFloat() * .06f));
    }
    /**
     * Draws one OBJ group with textures/models/<texture>.png in untinted white.
     */
    static void part(String group, String texture, PoseStack pose, MultiBufferSource buffers, int light, int overlay) { MODEL.render(group, RenderType.entityCutoutNoCull(AlchemyContent.id("textures/models/" + texture + ".png")), pose, buffers, light, overlay, 0xffffffff); }
    /**
     * Draws a unit quad on z=0 spanning x 0 to 1 and y from depth up to 1. The whole sprite is
     * squeezed into that height, so depth 0 is full and depth 0.6 shows only the top 0.4. U runs
     * reversed across x. Texture names containing a colon are parsed as full ids; others are
     * placed in the mod namespace.
     */
    static void quad(PoseStack pose, MultiBufferSource buffers, String texture, int light, float depth) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture.contains(":") ? ResourceLocation.parse(texture) : AlchemyContent.id(texture));
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)); PoseStack.Pose last = pose.last(); float[][] data = {{0,1,0,sprite.getU1(),sprite.getV1()},{1,1,0,sprite.getU0(),sprite.getV1()},{1,depth,0,sprite.getU0(),sprite.getV0()},{0,depth,0,sprite.getU1(),sprite.getV0()}};
        for (float[] vertex : data) vertices.addVertex(last,vertex[0],vertex[1],vertex[2]).setColor(0xffffffff).setUv(vertex[3],vertex[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last,0,0,1);
    }

    static final class Renderer implements BlockEntityRenderer<AdvancedFurnace.CoreEntity> {
        Renderer(BlockEntityRendererProvider.Context context) {}
        /**
         * Covers the whole 3x3 by 2 high structure around the core so the model is not culled
         * while the core block itself is off screen.
         */
        public AABB getRenderBoundingBox(AdvancedFurnace.CoreEntity entity) { return new AABB(Vec3.atLowerCornerOf(entity.getBlockPos().offset(-1,0,-1)), Vec3.atLowerCornerOf(entity.getBlockPos().offset(2,2,2))); }
        public void render(AdvancedFurnace.CoreEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // Centres on the block in x and z, then rotates -90 degrees about X so the model's +Z
            // axis points up; the later rotations about Z therefore turn around the vertical.
            pose.pushPose(); pose.translate(.5,0,.5); pose.mulPose(Axis.XN.rotationDegrees(90));
            // The base switches to its lit texture only when heat exceeds 100.
            part("Base", entity.heat <= 100 ? "alch_furnace" : "alch_furnace_on", pose, buffers, light, overlay);
            // One tank group is drawn four times, rotated 90 degrees apart around the vertical.
            for (int i = 0; i < 4; i++) { pose.pushPose(); pose.mulPose(Axis.ZP.rotationDegrees(i * 90)); part("Tank", entity.vis <= 0 ? "alch_furnace_tank" : "alch_furnace_tank_on", pose, buffers, light, overlay); pose.popPose(); }
            // Gauge fill is 1 - vis/500 used as depth. For example, vis 500 gives depth 0, a full
            // gauge, and vis 200 gives 0.6, so goo covers the top 0.4. Each side gets two mirrored
            // gauges, and each is a metal backing with goo offset by 0.01 so the two quads do not
            // z-fight.
            if (entity.vis > 0) { pose.pushPose(); pose.translate(.5,-.5,1.1); pose.mulPose(Axis.YP.rotationDegrees(180)); quad(pose, buffers, "blocks/fluxgoo", 190, 0); pose.popPose(); float amount = 1 - entity.vis / 500f; for (int i = 0; i < 4; i++) { pose.pushPose(); pose.mulPose(Axis.ZP.rotationDegrees(i * 90)); pose.mulPose(Axis.XN.rotationDegrees(90)); pose.translate(.85,-1.8,-1.4); pose.scale(.3f,.6f,1); quad(pose, buffers, "blocks/metalbase", 150, 0); pose.translate(0,0,-.01); quad(pose, buffers, "blocks/fluxgoo", 190, amount); pose.popPose(); pose.pushPose(); pose.mulPose(Axis.ZN.rotationDegrees(i * 90)); pose.mulPose(Axis.XP.rotationDegrees(90)); pose.translate(1.15,1.8,-1.4); pose.scale(-.3f,-.6f,-1); quad(pose, buffers, "blocks/metalbase", 150, 0); pose.translate(0,0,.01); quad(pose, buffers, "blocks/fluxgoo", 190, amount); pose.popPose(); } }
            // Fire depth is 1 - min(1, heat/500): heat 300 gives 0.4, and heat 500 or more gives a
            // full flame. Each flame is backed by a metal quad 0.05 behind it.
            if (entity.heat > 100) { pose.pushPose(); pose.translate(0,0,1); for (int i = 0; i < 4; i++) { pose.pushPose(); pose.mulPose(Axis.ZP.rotationDegrees(i * 90)); pose.mulPose(Axis.XP.rotationDegrees(135)); pose.mulPose(Axis.ZP.rotationDegrees(180)); pose.translate(-.5,0,-1); quad(pose, buffers, "minecraft:block/fire_0", 220, 1 - Math.min(1, entity.heat / 500f)); pose.translate(0,0,.05); quad(pose, buffers, "blocks/metalbase", 150, 0); pose.popPose(); } pose.popPose(); }
            // Matches the push at the start of render so the caller's pose stack is left
            // unchanged.
            pose.popPose();
        }
    }
}
