/*
 * Registers the client side of the foci: one key mapping, plus renderers for a block entity and
 * four projectile entity types, all hooked up through mod-bus events in ModEvents that subscribe
 * only on the client. EmberRenderer and ExplosiveOrbRenderer each draw one camera-facing quad cut
 * from a sprite sheet laid out as a grid of 1/16-wide cells. FrostShardRenderer draws a named part
 * of an OBJ mesh, turned to match the entity's rotation. Each render method pushes a pose before
 * transforming and pops it at the end, so its transforms never leak into whatever is drawn next.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.joml.Matrix4f;

/**
 * 焦点的客户端表现：切换焦点的按键与各投射物的渲染器。
 */
public final class FociClient {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FociClient() {
    }

    // 切换焦点的按键，默认 F。
    public static final KeyMapping KEY_F = new KeyMapping("key.tc4modern.change_focus",
            InputConstants.Type.KEYSYM, InputConstants.KEY_F, "key.categories.misc");

    /**
     * Both handlers listen on the mod event bus and only in a client distribution, so these
     * registrations happen only on the client.
     */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class ModEvents {
        @SubscribeEvent
        static void keys(RegisterKeyMappingsEvent e) {
            // KEY_F works as a binding only after this registration; the audit code also presses
            // it directly through setDown.
            e.register(KEY_F);
        }

        @SubscribeEvent
        static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // Each call pairs a registered type with a renderer factory; the constructor reference
            // receives the context the game passes when it builds renderers.
            e.registerBlockEntityRenderer(FociWorld.HOLE_ENTITY.get(), PortableHoleRenderer::new);
            e.registerEntityRenderer(FociContent.EMBER.get(), EmberRenderer::new);
            e.registerEntityRenderer(FociContent.FROST_SHARD.get(), FrostShardRenderer::new);
            e.registerEntityRenderer(FocusProjectiles.EXPLOSIVE_ORB.get(), ExplosiveOrbRenderer::new);
            e.registerEntityRenderer(FocusProjectiles.SHOCK_ORB.get(), CrimsonRenderers.OrbRenderer::new);
        }
    }

    /**
     * Shared sprite sheet where each cell spans 0.0625 in both U and V.
     */
    static final ResourceLocation PARTICLES = AlchemyContent.id("textures/misc/particles.png");

    /**
     * 烬星：取 particles.png 中随寿命推进的帧，朝向相机绘制，尺寸随进度增大。
     */
    public static final class EmberRenderer extends EntityRenderer<FociEntities.Ember> {
        public EmberRenderer(EntityRendererProvider.Context c) {
            super(c);
            // No shadow is drawn under the sprite.
            shadowRadius = 0.0F;
        }

        @Override
        public ResourceLocation getTextureLocation(FociEntities.Ember e) {
            return PARTICLES;
        }

        @Override
        public void render(FociEntities.Ember e, float yaw, float partial,
                PoseStack p, MultiBufferSource buffers, int light) {
            // 帧号与尺寸都按 tickCount/duration 计算，不插值 partial。
            int frame = (int) (8.0F * (e.tickCount / (float) e.duration));
            float u0 = (7 + frame) / 16.0F, u1 = u0 + 0.0625F;
            float v0 = 0.5625F, v1 = v0 + 0.0625F;
            float progress = e.tickCount / (float) e.duration;
            float scale = 0.25F + progress;

            p.pushPose();
            // The scale is uniform, so applying it before the camera rotation gives the same
            // result as applying it after.
            p.scale(scale, scale, scale);
            // Rotating by the camera orientation makes the quad in the local XY plane face the
            // viewer.
            p.mulPose(entityRenderDispatcher.cameraOrientation());
            VertexConsumer out = buffers.getBuffer(NodeRenderTypes.additive(PARTICLES));
            Matrix4f m = p.last().pose();
            int color = 0xE5FFFFFF;

            // Corners go counter-clockwise from bottom-left; the bottom row takes v1 because
            // texture V grows downward, so the sprite stays upright.
            out.addVertex(m, -0.5F, -0.5F, 0.0F).setUv(u0, v1).setColor(color);
            out.addVertex(m, 0.5F, -0.5F, 0.0F).setUv(u1, v1).setColor(color);
            out.addVertex(m, 0.5F, 0.5F, 0.0F).setUv(u1, v0).setColor(color);
            out.addVertex(m, -0.5F, 0.5F, 0.0F).setUv(u0, v0).setColor(color);
            p.popPose();
        }
    }

    static final ResourceLocation PARTICLES2 = AlchemyContent.id("textures/misc/particles2.png");

    /**
     * 爆裂球：particles2.png 中四帧循环的面片，朝向相机绘制。
     */
    public static final class ExplosiveOrbRenderer extends EntityRenderer<FocusProjectiles.ExplosiveOrb> {
        public ExplosiveOrbRenderer(EntityRendererProvider.Context c) {
            super(c);
            shadowRadius = 0.0F;
        }

        @Override
        public ResourceLocation getTextureLocation(FocusProjectiles.ExplosiveOrb e) {
            return PARTICLES2;
        }

        @Override
        public void render(FocusProjectiles.ExplosiveOrb e, float yaw, float partial,
                PoseStack p, MultiBufferSource buffers, int light) {
            // Four-frame loop: tickCount 0, 1, 2, 3 give u0 = 0, 1/16, 2/16, 3/16, then it wraps;
            // the row starts at v 0.8125.
            float u0 = (e.tickCount % 4) / 16.0F, u1 = u0 + 0.0625F;
            float v0 = 0.8125F, v1 = v0 + 0.0625F;
            p.pushPose();
            p.mulPose(entityRenderDispatcher.cameraOrientation());
            p.scale(0.7F, 0.7F, 0.7F);
            // entityTranslucent uses the full entity vertex format, so each vertex also gets
            // overlay, light and normal.
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(PARTICLES2));
            PoseStack.Pose last = p.last();
            // 固定亮度，不随环境光变化。
            int packedLight = 0xDC00DC;
            out.addVertex(last, -0.5F, -0.5F, 0.0F)
                    .setColor(0xCCFFFFFF).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                    .setNormal(last, 0.0F, 1.0F, 0.0F);
            out.addVertex(last, 0.5F, -0.5F, 0.0F)
                    .setColor(0xCCFFFFFF).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                    .setNormal(last, 0.0F, 1.0F, 0.0F);
            out.addVertex(last, 0.5F, 0.5F, 0.0F)
                    .setColor(0xCCFFFFFF).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                    .setNormal(last, 0.0F, 1.0F, 0.0F);
            out.addVertex(last, -0.5F, 0.5F, 0.0F)
                    .setColor(0xCCFFFFFF).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                    .setNormal(last, 0.0F, 1.0F, 0.0F);
            p.popPose();
        }
    }

    /**
     * The mesh is loaded from orb.obj and drawn by part name in FrostShardRenderer.
     */
    static final ObjParts ORB = new ObjParts(AlchemyContent.id("models/orb.obj"));
    static final ResourceLocation FROST = AlchemyContent.id("textures/blocks/frostshard.png");

    /** 霜棱：orb.obj 模型按飞行朝向旋转，随伤害缩放并带少许随机变形。 */
    public static final class FrostShardRenderer extends EntityRenderer<FociEntities.FrostShard> {
        public FrostShardRenderer(EntityRendererProvider.Context c) {
            super(c);
        }

        @Override
        public ResourceLocation getTextureLocation(FociEntities.FrostShard e) {
            return FROST;
        }

        @Override
        public void render(FociEntities.FrostShard e, float yaw, float partial,
                PoseStack p, MultiBufferSource buffers, int light) {
            // Seeding with the entity id gives the same three jitter values every frame for a
            // given shard, so its uneven shape stays steady instead of flickering.
            Random rnd = new Random(e.getId());
            p.pushPose();
            // Yaw and pitch are interpolated from the previous tick's values by partial for smooth
            // motion between ticks; pitch is applied about Z after yaw.
            p.mulPose(Axis.YP.rotationDegrees(
                    e.yRotO + (e.getYRot() - e.yRotO) * partial));
            p.mulPose(Axis.ZP.rotationDegrees(
                    e.xRotO + (e.getXRot() - e.xRotO) * partial));
            // Each axis scale is damage × 0.1 plus up to 0.1, e.g. damage 5 gives 0.5 to 0.6 per
            // axis.
            float base = e.getDamage() * 0.1F;
            p.scale(base + rnd.nextFloat() * 0.1F, base + rnd.nextFloat() * 0.1F,
                    base + rnd.nextFloat() * 0.1F);
            // Draws only the part named orb, with an opaque white tint and no overlay.
            ORB.render("orb", FROST, p, buffers, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            p.popPose();
        }
    }
}
