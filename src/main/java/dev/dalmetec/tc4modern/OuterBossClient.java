/*
 * Client-side setup and visual effects for the outer boss encounters. On the mod event bus it
 * registers the eldritch golem model layer and a renderer for each of the four boss entity types.
 * The renderers pick a texture and scale the model, and the golem and warden renderers draw their
 * models translucent. The static effect methods spawn particles and play sounds on the client for
 * a given block or entity. golemArc and golemEffects share the golem's arcing counter and
 * arcTarget: golemArc picks a target and starts the countdown, and each golemEffects call draws
 * one bolt and counts it down by one.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OuterBossClient {
    /**
     * The same location is registered in layers and baked in the GolemRenderer constructor, so a
     * definition must exist under it before the renderer is built.
     */
    static final ModelLayerLocation GOLEM =
            new ModelLayerLocation(AlchemyContent.id("eldritch_golem"), "main");

    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // EldritchGolemModel::layer supplies the mesh definition that is baked into parts when the
        // golem renderer is created.
        e.registerLayerDefinition(GOLEM, EldritchGolemModel::layer);
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each entity type is read through its registry holder, which only works once the entity
        // types have been registered.
        e.registerEntityRenderer(OuterBossContent.PORTAL.get(), CultistPortalRenderer::new);
        e.registerEntityRenderer(OuterBossContent.LEADER.get(), LeaderRenderer::new);
        e.registerEntityRenderer(OuterBossContent.GOLEM.get(), GolemRenderer::new);
        e.registerEntityRenderer(OuterBossContent.WARDEN.get(), WardenRenderer::new);
    }

    /**
     * Builds on the cultist model layer and adds a layer with the player's inner and outer armor
     * models, so armor the leader wears is drawn over it.
     */
    static final class LeaderRenderer extends HumanoidMobRenderer<CultistLeader, HumanoidModel<CultistLeader>> {
        LeaderRenderer(EntityRendererProvider.Context c) {
            super(c, new HumanoidModel<>(c.bakeLayer(CrimsonRenderers.CULTIST_LAYER)), 0.5f);
            addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(c.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidModel<>(c.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), c.getModelManager()));
        }

        @Override
        public ResourceLocation getTextureLocation(CultistLeader e) {
            return AlchemyContent.id("textures/models/cultist.png");
        }

        @Override
        protected void scale(CultistLeader e, PoseStack pose, float partial) {
            // A uniform factor of 1.25 makes the leader a quarter larger than a plain cultist
            // drawn with the same model.
            pose.scale(1.25f, 1.25f, 1.25f);
        }
    }

    static final class GolemRenderer extends MobRenderer<EldritchGolem, EldritchGolemModel> {
        GolemRenderer(EntityRendererProvider.Context c) {
            super(c, new EldritchGolemModel(c.bakeLayer(GOLEM)), 0.5f);
        }

        @Override
        public ResourceLocation getTextureLocation(EldritchGolem e) {
            return AlchemyContent.id("textures/models/eldritch_golem.png");
        }

        @Override
        protected void scale(EldritchGolem e, PoseStack p, float partial) {
            // The golem model is drawn at 2.15 times its modelled size.
            p.scale(2.15f, 2.15f, 2.15f);
        }

        @Override
        protected RenderType getRenderType(EldritchGolem e, boolean visible, boolean translucent, boolean glowing) {
            // When the golem is visible the model is drawn with a translucent render type, so
            // alpha in the texture blends. In every other case the decision goes back to the
            // default renderer.
            return visible ? RenderType.entityTranslucent(getTextureLocation(e))
                    : super.getRenderType(e, visible, translucent, glowing);
        }
    }

    static final class WardenRenderer extends MobRenderer<EldritchWarden, EldritchGuardianModel<EldritchWarden>> {
        WardenRenderer(EntityRendererProvider.Context c) {
            // The warden model is built directly rather than baked from a registered layer.
            super(c, new EldritchGuardianModel<>(), 0.5f);
            // An extra layer draws only the HoodEye part in the eyes render type, so the eye shows
            // over the body.
            addLayer(new RenderLayer<>(this) {
                @Override
                public void render(PoseStack pose, MultiBufferSource buffers, int light, EldritchWarden e,
                                   float walk, float amount, float partial, float age, float yaw, float pitch) {
                    ModelPart eye = getParentModel().root.getChild("HoodEye");
                    pose.pushPose();
                    // Scaling by 1.01 puts the eye slightly outside the body surface, which keeps
                    // it from flickering against the base model.
                    pose.scale(1.01f, 1.01f, 1.01f);
                    // The part is made visible only for this draw. Setting it back to false
                    // afterwards keeps the next frame's main model pass from drawing it, so the
                    // eye appears only through this layer.
                    eye.visible = true;
                    eye.render(pose, buffers.getBuffer(RenderType.eyes(getTextureLocation(e))),
                            (int) (210 + Math.sin(e.tickCount / 3f) * 15), OverlayTexture.NO_OVERLAY);
                    eye.visible = false;
                    pose.popPose();
                }
            });
        }

        @Override
        public ResourceLocation getTextureLocation(EldritchWarden e) {
            return AlchemyContent.id("textures/models/eldritch_warden.png");
        }

        @Override
        protected void scale(EldritchWarden e, PoseStack pose, float partial) {
            pose.scale(1.5f, 1.5f, 1.5f);
        }

        @Override
        public void render(EldritchWarden e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
            pose.pushPose();
            // Sinks the whole model by a share of the entity height that is proportional to
            // spawnTimer. With a height of 3.5 and a spawnTimer of 75 it is shifted down by 1.75;
            // at 0 there is no shift. The push and pop keep this offset from reaching anything
            // rendered afterwards.
            pose.translate(0, -e.getBbHeight() * e.spawnTimer() / 150f, 0);
            super.render(e, yaw, partial, pose, buffers, light);
            pose.popPose();
        }

        @Override
        protected RenderType getRenderType(EldritchWarden e, boolean visible, boolean translucent, boolean glowing) {
            // Uses the same translucent choice as the golem renderer.
            return visible ? RenderType.entityTranslucent(getTextureLocation(e))
                    : super.getRenderType(e, visible, translucent, glowing);
        }
    }

    /**
     * Spawns one spark at a random x and z inside the block. The height offset runs from 0.1515 to
     * about 0.3165 above the block's base, because h is below 0.33. In one call out of 50 on
     * average it also plays a sound at the block corner, at volume 0.5 and a pitch within 0.2 of
     * 1.0.
     */
    static void fieldEffects(Level level, BlockPos p) {
        RandomSource r = level.random;
        float h = r.nextFloat() * 0.33f;
        Minecraft.getInstance().particleEngine.add(new ChampionSpark(p.getX() + r.nextFloat(),
                p.getY() + 0.1515 + h / 2,
                p.getZ() + r.nextFloat(),
                0.3f - r.nextFloat() * 0.1f, 0, 0.5f + r.nextFloat() * 0.2f));
        if (r.nextInt(50) == 0)
            level.playLocalSound(p.getX(), p.getY(), p.getZ(), FociContent.sound("jacobs"), SoundSource.BLOCKS,
                    0.5f, 1.0f + (r.nextFloat() - r.nextFloat()) * 0.2f, false);
    }

    /**
     * Reads the random source from the client level, so a level must be loaded. The spark lands at
     * a random point inside the block, and its radius and opacity are overridden after it is
     * built.
     */
    static void lockEffects(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        RandomSource r = mc.level.random;
        ChampionSpark spark = new ChampionSpark(pos.getX() + r.nextFloat(),
                pos.getY() + r.nextFloat(), pos.getZ() + r.nextFloat(), 0.65f + r.nextFloat() * 0.1f, 1, 1);
        spark.radius = 0.5f;
        spark.opacity = 0.8f;
        mc.particleEngine.add(spark);
    }

    /**
     * While spawnTimer is above zero, 33 smoke spirals are centred on a column whose height is bb
     * height × (150 − spawnTimer) / 150, clamped to at least 1. With a height of 3.5 and a timer
     * of 75 that is 1.75; at a timer of 150 the clamp gives 1. One wisp is added on every call,
     * within 0.2 of the entity's x and z and at a quarter of its height.
     */
    static void wardenEffects(EldritchWarden e) {
        RandomSource r = e.getRandom();
        if (e.spawnTimer() > 0) {
            float height = Math.max(1, e.getBbHeight() * (150 - e.spawnTimer()) / 150f);
            for (int i = 0; i < 33; ++i)
                Minecraft.getInstance().particleEngine.add(new SmokeSpiralParticle((ClientLevel) e.level(),
                        e.getX(), e.getY() + height / 2, e.getZ(), height, r.nextInt(360),
                        Mth.floor(e.getY()) - 1, 2232623));
        }
        Minecraft.getInstance().particleEngine.add(new GuardianClient.Wisp(e,
                e.getX() + (r.nextFloat() - r.nextFloat()) * 0.2,
                e.getY() + e.getBbHeight() * 0.25,
                e.getZ() + (r.nextFloat() - r.nextFloat()) * 0.2));
    }

    /**
     * Does nothing while an earlier arc is still counting down. It picks a point 2 to 4 blocks
     * away in a random whole-degree direction, at the golem's y.
     */
    static void golemArc(EldritchGolem golem) {
        if (golem.arcing > 0)
            return;
        RandomSource r = golem.getRandom();
        float radius = 2 + r.nextFloat() * 2;
        double angle = Math.toRadians(r.nextInt(360));
        BlockPos p = BlockPos.containing(golem.getX() + radius * Math.cos(angle), golem.getY(),
                golem.getZ() + radius * Math.sin(angle));
        // drop up to five blocks until something solid is found
        for (int count = 0; count++ < 5 && golem.level().isEmptyBlock(p); p = p.below())
            ;
        // The target is accepted only if it is a non-empty block with air directly above it.
        // Otherwise no arc starts, and a later call can try again.
        if (golem.level().isEmptyBlock(p.above()) && !golem.level().isEmptyBlock(p)) {
            golem.arcTarget = p;
            // Sets 8 to 12 golemEffects calls, and one bolt is drawn on each of them.
            golem.arcing = 8 + r.nextInt(5);
            golem.playSound(FociContent.sound("jacobs"), 0.8f, 1 + (r.nextFloat() - r.nextFloat()) * 0.05f);
        }
    }

    static void golemEffects(EldritchGolem golem) {
        ClientLevel level = (ClientLevel) golem.level();
        RandomSource r = golem.getRandom();
        // Turns the body yaw into a horizontal forward vector. With yBodyRot 0 the angle is −π, so
        // look is (0, 0, 1), which points toward +z.
        float angle = -golem.yBodyRot * Mth.PI / 180f - Mth.PI;
        Vec3 look = new Vec3(-Math.sin(angle), 0, -Math.cos(angle));
        // About one call in 20 adds a sparkle one block in front of the golem, just below eye
        // height and jittered by up to half a block.
        if (r.nextInt(20) == 0)
            FociFx.sparkle(golem.getX() + look.x + (r.nextFloat() - r.nextFloat()) / 2,
                    golem.getY() + golem.getEyeHeight() - 0.25,
                    golem.getZ() + look.z + (r.nextFloat() - r.nextFloat()) / 2,
                    0.3f, 0, 0);
        // A smoke puff is added on every call, 0.66 blocks ahead and 0.75 below eye height, with a
        // slight upward drift.
        level.addParticle(ParticleTypes.SMOKE, golem.getX() + look.x * 0.66,
                golem.getY() + golem.getEyeHeight() - 0.75, golem.getZ() + look.z * 0.66, 0, 0.001, 0);
        if (golem.arcing > 0 && golem.arcTarget != null) {
            // The bolt runs from the golem's mid-height to the centre of the target block's top
            // face, then the counter drops by one.
            NodeBoltParticle.spawn(level, golem.getX(), golem.getY() + golem.getBbHeight() / 2, golem.getZ(),
                    golem.arcTarget.getX() + 0.5, golem.arcTarget.getY() + 1, golem.arcTarget.getZ() + 0.5);
            golem.arcing--;
        }
    }
}
