package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client drawing for the crimson cult: the cultists themselves, with the chanting beam of a
 * ritualist cleric, and the glowing orbs thrown by the cult and by the shock focus.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CrimsonRenderers {
    private CrimsonRenderers() {
    }

    /** The plain humanoid body shared by the cultists and their leader. */
    public static final ModelLayerLocation CULTIST_LAYER = new ModelLayerLocation(AlchemyContent.id("cultist"), "main");

    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CULTIST_LAYER, () -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CrimsonContent.KNIGHT.get(), CultistRenderer::new);
        event.registerEntityRenderer(CrimsonContent.CLERIC.get(), CultistRenderer::new);
        event.registerEntityRenderer(CrimsonContent.GOLEM_ORB.get(), OrbRenderer::new);
    }

    /**
     * A cultist in its armour. A ritualist cleric also draws its beam: a wavering ribbon from its
     * chest to the block it chants toward, in half as many segments per block as the golem link
     * quality, and none when that setting turns the links off.
     */
    public static final class CultistRenderer extends HumanoidMobRenderer<CultistEntity, HumanoidModel<CultistEntity>> {
        static final ResourceLocation TEXTURE = AlchemyContent.id("textures/models/cultist.png");
        static final ResourceLocation BEAM = AlchemyContent.id("textures/misc/beamh.png");
        /** Beams drawn, never reset; audits compare it between frames. */
        public static long lineRenders;
        /** Segments per block of the last beam drawn. */
        public static float lastLineQuality;

        public CultistRenderer(EntityRendererProvider.Context context) {
            super(context, new HumanoidModel<>(context.bakeLayer(CULTIST_LAYER)), 0.5F);
            addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager()));
        }

        @Override
        public ResourceLocation getTextureLocation(CultistEntity cultist) {
            return TEXTURE;
        }

        @Override
        public void render(CultistEntity cultist, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            super.render(cultist, yaw, partialTick, pose, buffers, light);
            if (cultist instanceof CultistEntity.Cleric cleric && cleric.isRitualist()) beam(cleric, partialTick, pose, buffers);
        }

        static void beam(CultistEntity.Cleric cleric, float partialTick, PoseStack pose, MultiBufferSource buffers) {
            float quality = WarpClientConfig.golemLinkQuality() / 2.0F;
            if (quality <= 0.0F) return;
            double x = Mth.lerp(partialTick, cleric.xo, cleric.getX());
            double y = Mth.lerp(partialTick, cleric.yo, cleric.getY());
            double z = Mth.lerp(partialTick, cleric.zo, cleric.getZ());
            BlockPos focus = cleric.ritualFocus();
            // Relative to the cleric's feet, where the pose stack stands.
            Vec3 start = new Vec3(0.0D, cleric.getBbHeight() * 0.75D, 0.0D);
            Vec3 end = new Vec3(focus.getX() + 0.5D - x, focus.getY() + 0.5D - y, focus.getZ() + 0.5D - z);
            double length = end.subtract(start).length();
            int segments = Math.max(1, (int) Math.ceil(length * quality));
            float time = cleric.tickCount + partialTick;
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(BEAM));
            PoseStack.Pose last = pose.last();
            for (int i = 0; i < segments; i++) {
                Vec3 a = point(start, end, i, segments, time), b = point(start, end, i + 1, segments, time);
                float ua = (float) (i * length / segments - time * 0.05F), ub = (float) ((i + 1) * length / segments - time * 0.05F);
                // Each segment is a vertical strip a tenth of a block tall, fading in at the
                // cleric's end.
                int alpha = (int) (160 * Math.min(1.0F, (i + 1) / (float) Math.max(1, segments / 4)));
                vertex(out, last, a.add(0, -0.05, 0), ua, 1, alpha);
                vertex(out, last, a.add(0, 0.05, 0), ua, 0, alpha);
                vertex(out, last, b.add(0, 0.05, 0), ub, 0, alpha);
                vertex(out, last, b.add(0, -0.05, 0), ub, 1, alpha);
            }
            lineRenders++;
            lastLineQuality = quality;
        }

        /** Point i of n along the beam, swaying sideways most in the middle. */
        static Vec3 point(Vec3 start, Vec3 end, int i, int n, float time) {
            double f = (double) i / n;
            double envelope = Math.sin(f * Math.PI) * 0.25D;
            Vec3 sway = new Vec3(Math.sin(time * 0.15D + f * 9.0D), Math.sin(time * 0.11D + f * 7.0D), Math.cos(time * 0.13D + f * 8.0D)).scale(envelope);
            return start.add(end.subtract(start).scale(f)).add(sway);
        }

        static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 at, float u, float v, int alpha) {
            out.addVertex(pose, (float) at.x, (float) at.y, (float) at.z).setColor(220, 30, 40, alpha).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * A glowing orb that always faces the camera and pulses as it flies: red for the cult's
     * orbs, purple for the golem's, pale blue for the shock focus.
     */
    public static final class OrbRenderer<T extends Entity> extends EntityRenderer<T> {
        static final ResourceLocation TEXTURE = AlchemyContent.id("textures/misc/orb.png");

        public OrbRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(T entity) {
            return TEXTURE;
        }

        @Override
        public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            int color = entity instanceof GolemOrb orb ? (orb.red() ? 0xFF3020 : 0xA040FF) : 0x80C0FF;
            float size = 0.35F + Mth.sin((entity.tickCount + partialTick) * 0.5F) * 0.05F;
            pose.pushPose();
            pose.translate(0.0F, entity.getBbHeight() / 2.0F, 0.0F);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            pose.scale(size, size, size);
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
            PoseStack.Pose last = pose.last();
            float[][] corners = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
            for (float[] c : corners)
                out.addVertex(last, c[0], c[1], 0.0F).setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, 220)
                        .setUv(c[2], c[3]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(last, 0.0F, 0.0F, 1.0F);
            pose.popPose();
            super.render(entity, yaw, partialTick, pose, buffers, light);
        }
    }
}
