/*
 * Renders the eldritch orb in two passes: additive rays, then a camera-facing core sprite. Both
 * passes are drawn through render types defined in the nested Types class. The core's shader is
 * loaded during RegisterShadersEvent and stored in coreShader. Types.CORE reads coreShader lazily,
 * so the core needs shader registration to have run first. The ray directions come from a Random
 * seeded with the entity id, so they stay the same each frame, and only the tick-driven spin and
 * growth change.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/**
 * Draws the eldritch orb: 12 additive rays in random orientations, seeded by
 * the entity id and growing over the first 10 ticks, and a billboarded core
 * sprite animated from the particle sheet.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EldritchOrbRenderer extends EntityRenderer<EldritchOrb> {

    private static final ResourceLocation PARTICLES = ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png");
    /**
     * Null until the RegisterShadersEvent callback in shaders stores the loaded instance.
     */
    static ShaderInstance coreShader;

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WarpEntities.ELDRITCH_ORB.get(), EldritchOrbRenderer::new);
    }

    @SubscribeEvent
    static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("tc4modern", "eldritch_orb"), DefaultVertexFormat.POSITION_TEX_COLOR),
                shader -> coreShader = shader);
    }

    public EldritchOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A radius of 0 removes the ground shadow.
        shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(EldritchOrb orb) {
        return PARTICLES;
    }

    @Override
    public void render(EldritchOrb orb, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // A fresh Random with the same seed each frame repeats the same sequence, so the rays do
        // not flicker.
        Random random = new Random(orb.getId());
        poseStack.pushPose();
        VertexConsumer sectors = buffer.getBuffer(Types.RAYS);
        for (int i = 0; i < 12; i++) {
            // The pose is not reset between rays, so each ray's six rotations compound on top of
            // all earlier rays' rotations.
            poseStack.mulPose(Axis.XP.rotationDegrees(random.nextFloat() * 360));
            poseStack.mulPose(Axis.YP.rotationDegrees(random.nextFloat() * 360));
            poseStack.mulPose(Axis.ZP.rotationDegrees(random.nextFloat() * 360));
            poseStack.mulPose(Axis.XP.rotationDegrees(random.nextFloat() * 360));
            poseStack.mulPose(Axis.YP.rotationDegrees(random.nextFloat() * 360));
            // The extra tickCount / 80 * 360 adds one full turn every 80 ticks. It uses whole
            // ticks only, without partialTick.
            poseStack.mulPose(Axis.ZP.rotationDegrees(random.nextFloat() * 360 + orb.tickCount / 80f * 360));
            float length = random.nextFloat() * 20 + 5;
            float width = random.nextFloat() * 2 + 1;
            // Zero at tick 0, and 1/30 from tick 10 on. For example, a ray length of 5 to 25
            // becomes about 0.17 to 0.83 blocks.
            float grow = Math.min(orb.tickCount, 10) / 300f;
            length *= grow;
            width *= grow;
            // the three corners of the ray's far end
            float[][] apexes = {{-0.866f * width, length, -0.5f * width},
                    {0.866f * width, length, -0.5f * width}, {0, length, width}};
            // The three triangles pair the corners 0-1, 1-2 and 2-0 to form the sides of a
            // pyramid. That gives 9 vertices per ray and 108 per orb.
            for (int sector = 0; sector < 3; sector++) {
                // one triangle: opaque center plus two corners with zero alpha
                sectors.addVertex(poseStack.last().pose(), 0, 0, 0).setColor(-1);
                for (int j = 0; j < 2; j++) {
                    float[] apex = apexes[(sector + j) % 3];
                    sectors.addVertex(poseStack.last().pose(), apex[0], apex[1], apex[2]).setColor(0xEECCFF);
                }
            }
        }
        poseStack.popPose();

        // core sprite facing the camera
        poseStack.pushPose();
        // Turning by the camera orientation keeps the quad facing the viewer.
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        // Cycles through 13 frames in 1/16-wide columns of row 3. For example, at tick 27, 27 % 13
        // = 1, so u = 0.0625.
        float u = orb.tickCount % 13 / 16f;
        float v = 3 / 16f;
        // Just under 1/16, so the sampled range stays inside one cell of the sheet.
        float width = 0.0624375f;
        VertexConsumer core = buffer.getBuffer(Types.CORE);
        Matrix4f matrix = poseStack.last().pose();
        // The quad spans one block centred on the orb. The larger v is at the bottom corners, so
        // the sprite is upright.
        core.addVertex(matrix, -.5f, -.5f, 0).setUv(u, v + width).setColor(-1);
        core.addVertex(matrix, .5f, -.5f, 0).setUv(u + width, v + width).setColor(-1);
        core.addVertex(matrix, .5f, .5f, 0).setUv(u + width, v).setColor(-1);
        core.addVertex(matrix, -.5f, .5f, 0).setUv(u, v).setColor(-1);
        poseStack.popPose();
    }

    // Render types for the additive rays and the translucent core.
    private abstract static class Types extends RenderType {
        /**
         * Only passes fixed values to RenderType. The nested subclass gives access to the
         * protected create method and state shards.
         */
        private Types() {
            super("eldritch_orb", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {});
        }

        /**
         * With the GL constants 770 (SRC_ALPHA) and 1 (ONE), each ray adds its color weighted by
         * alpha, so the zero-alpha ends fade out. Teardown disables blending and restores the
         * default blend function.
         */
        private static final TransparencyStateShard ADD = new TransparencyStateShard("eldritch_orb_add",
                () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(770, 1); },
                () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });

        /**
         * Culling is on, so vertex order decides which faces of each pyramid are visible.
         * COLOR_WRITE leaves depth unwritten, so the rays do not hide each other.
         */
        static final RenderType RAYS = create("tc4_eldritch_orb_rays", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.TRIANGLES, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(ADD)
                        .setCullState(CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));

        /**
         * Bound to coreShader through a lambda, so the shader is looked up at draw time.
         */
        static final RenderType CORE = create("tc4_eldritch_orb_core", DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> coreShader))
                        .setTextureState(new TextureStateShard(PARTICLES, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(false));
    }
}
