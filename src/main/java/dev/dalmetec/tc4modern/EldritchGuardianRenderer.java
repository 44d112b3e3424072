/*
 * Registers and draws the Eldritch Guardian model through a single translucent render type,
 * scaling the model's vertex alpha by a distance-based opacity. Each frame, render works out an
 * opacity from the dimension, the camera entity and the difficulty. It then passes the parent
 * renderer a buffer source that wraps only Body.TYPE in MindSpiderRenderer.AlphaConsumer. Because
 * getRenderType always returns Body.TYPE, the main model always goes through that wrapper.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws the Eldritch Guardian with the body shader
 * (MindSpiderRenderer.bodyShader) in a translucent render type. Outside the
 * outer dimension the guardian is drawn at most 60% opaque and fades out
 * with distance from the camera.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EldritchGuardianRenderer extends MobRenderer<EldritchGuardian, EldritchGuardianModel<EldritchGuardian>> {

    /**
     * Shared by getTextureLocation and the texture state of Body.TYPE, so both bind the same
     * image.
     */
    static final ResourceLocation TEXTURE = AlchemyContent.id("textures/models/eldritch_guardian.png");
    static int rendered;

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers e) {
        // Runs on the mod event bus on the client only.
        e.registerEntityRenderer(WarpEntities.ELDRITCH_GUARDIAN.get(), EldritchGuardianRenderer::new);
    }

    public EldritchGuardianRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius.
        super(context, new EldritchGuardianModel<>(), 0.5F);
    }

    /**
     * 60% opacity within 16 blocks, then fading out linearly until it is
     * gone at 24 blocks on hard difficulty, 32 blocks otherwise.
     */
    static float opacity(double distanceSqr, boolean hardDifficulty) {
        // Distances are compared squared, so 256 is 16 blocks.
        if (distanceSqr < 256.0 * 1.0) return 0.6F;
        int range = hardDifficulty ? 24 * 24 : 32 * 32;
        // The fade is linear in squared distance, and the min clamps it to zero past the range.
        // For example, at 20 blocks on normal difficulty, (400 - 256) / (1024 - 256) = 0.1875,
        // which gives 0.6 * 0.8125 = 0.4875. On hard difficulty, a squared distance of 416 gives
        // 0.6 * (1 - 160/320) = 0.3.
        return 0.6F * (float)(1.0 - Math.min(range - 256, distanceSqr - 256.0) / (range - 256));
    }

    @Override
    public void render(EldritchGuardian entity, float entityYaw, float partialTick,
                       com.mojang.blaze3d.vertex.PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Only the body type gets its alpha scaled; other layers render unchanged.
        Entity viewport = Minecraft.getInstance().getCameraEntity();
        // The dimension is checked first, so the guardian is fully opaque in the outer dimension
        // even with no camera entity. Without a camera entity elsewhere, it falls back to the 0.6
        // cap.
        float opacity = entity.level().dimension() == OuterDimension.KEY ? 1.0F
                : viewport == null ? 0.6F
                : opacity(entity.distanceToSqr(viewport), entity.level().getDifficulty() == Difficulty.HARD);
        rendered++; // counts guardian draws
        super.render(entity, entityYaw, partialTick, poseStack,
                type -> type == Body.TYPE
                        ? new MindSpiderRenderer.AlphaConsumer(buffer.getBuffer(type), opacity)
                        : buffer.getBuffer(type),
                packedLight);
    }

    @Override
    protected RenderType getRenderType(EldritchGuardian entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // The visibility, translucency and glow flags are ignored, so the model always uses the
        // type that render wraps for alpha.
        return Body.TYPE;
    }

    @Override
    public ResourceLocation getTextureLocation(EldritchGuardian entity) {
        return TEXTURE;
    }

    /**
     * Translucent entity render type that uses the body shader, without
     * culling and with lightmap and overlay.
     */
    abstract static class Body extends RenderType {
        /**
         * Only passes fixed values to RenderType. The nested subclass gives access to RenderType's
         * protected create method and state shards.
         */
        Body() {
            super("guardian", DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
        }

        /**
         * The first boolean (false) turns off crumbling overlay support. The second (true) sorts
         * quads on upload, which translucent blending needs. The shader is read through a lambda
         * at draw time, so it picks up whatever MindSpiderRenderer.bodyShader holds after shader
         * loading.
         */
        static final RenderType TYPE = create("tc4_guardian",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> MindSpiderRenderer.bodyShader))
                        .setTextureState(new TextureStateShard(TEXTURE, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(false));
    }
}
