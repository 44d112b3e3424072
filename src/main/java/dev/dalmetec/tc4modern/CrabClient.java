/*
 * Registers client models and renderers for the eldritch crab and the inhabited zombie on the mod
 * event bus. layers() registers the mesh definitions for the two layer locations, which the
 * renderer constructors later bake. Each renderer adds one to a public static counter on every
 * render call, and the audit reads these to confirm the renderers were used.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CrabClient {
    static final ModelLayerLocation ZOMBIE = new ModelLayerLocation(AlchemyContent.id("inhabited_zombie"), "main");
    static final ModelLayerLocation CRAB = new ModelLayerLocation(AlchemyContent.id("eldritch_crab"), "main");

    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(CRAB, EldritchCrabModel::layer);
        // Starts from the standard humanoid mesh and replaces only the left limbs, keeping vanilla
        // part names so ZombieModel can find every part.
        e.registerLayerDefinition(ZOMBIE, () -> {
            MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0);
            PartDefinition root = mesh.getRoot();

            // Left limbs use mirrored right-limb texture areas on the 64x64 sheet
            root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4), PartPose.offset(5, 2, 0));
            // Mirrors the right-leg area at offset 1.9, the opposite side from the right leg.
            root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4), PartPose.offset(1.9f, 12, 0));
            // The texture sheet is declared as 64 by 64, matching the texture offsets used above.
            return LayerDefinition.create(mesh, 64, 64);
        });
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(CrabContent.CRAB.get(), CrabRenderer::new);
        e.registerEntityRenderer(CrabContent.ZOMBIE.get(), InhabitedRenderer::new);
    }

    static final class CrabRenderer extends MobRenderer<EldritchCrab, EldritchCrabModel> {
        CrabRenderer(EntityRendererProvider.Context c) {
            // Shadow radius 1 for the crab.
            super(c, new EldritchCrabModel(c.bakeLayer(CRAB)), 1);
            addLayer(new RenderLayer<>(this) {
                @Override
                public void render(PoseStack p, MultiBufferSource b, int light, EldritchCrab e, float walk, float speed, float partial, float age, float yaw, float pitch) {
                    // Draws the same posed model a second time with a translucent overlay texture
                    // on top of the base pass, and skips it when the crab is invisible.
                    if (!e.isInvisible()) getParentModel().renderToBuffer(p, b.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/models/craboverlay.png"))), 0xc8, OverlayTexture.NO_OVERLAY);
                }
            });
        }

        @Override
        public ResourceLocation getTextureLocation(EldritchCrab e) {
            return AlchemyContent.id("textures/models/crab.png");
        }

        @Override
        public void render(EldritchCrab e, float yaw, float partial, PoseStack p, MultiBufferSource b, int light) {
            // Counts each render call, which is once per frame for each crab drawn; the count is
            // never reset.
            ++crabs;
            super.render(e, yaw, partial, p, b, light);
        }
    }

    static final class InhabitedRenderer extends HumanoidMobRenderer<InhabitedZombie, ZombieModel<InhabitedZombie>> {
        InhabitedRenderer(EntityRendererProvider.Context c) {
            super(c, new ZombieModel<>(c.bakeLayer(ZOMBIE)), .5f);
            // Uses the vanilla zombie inner and outer armor layers, so equipped armor such as the
            // spawn helmet is drawn on the zombie.
            addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(c.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)), new HumanoidModel<>(c.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR)), c.getModelManager()));
        }

        @Override
        public ResourceLocation getTextureLocation(InhabitedZombie e) {
            return AlchemyContent.id("textures/models/czombie.png");
        }

        @Override
        public void render(InhabitedZombie e, float yaw, float partial, PoseStack p, MultiBufferSource b, int light) {
            ++zombies;
            super.render(e, yaw, partial, p, b, light);
        }
    }

    /**
     * Render-call totals read by CrabAudit; both grow with every frame an entity of that type is
     * drawn.
     */
    public static int crabs, zombies;
}
