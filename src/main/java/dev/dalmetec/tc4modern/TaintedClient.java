package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * Client side of the tainted creatures: one renderer per species (chicken, cow, creeper, pig,
 * sheep, villager) with its own model and tainted skin, the aspect orb renderer and the purple
 * puff a tainted creature shows as it appears.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TaintedClient {
    private TaintedClient() {
    }

    /** Tainted creature skins looked up for drawing; only ever grows. */
    public static int rendered;
    /** Aspect orbs drawn; only ever grows. */
    public static int orbs;

    static final ResourceLocation PARTICLES = AlchemyContent.id("textures/misc/particles.png");

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (var entry : TaintedContent.TYPES.entrySet()) {
            String species = entry.getKey();
            event.registerEntityRenderer(entry.getValue().get(), context -> new Renderer(context, species));
        }
        event.registerEntityRenderer(TaintedContent.ORB.get(), OrbRenderer::new);
        // Installed only when this client registration runs.
        TaintedMob.spawnFx = TaintedClient::spawnFx;
    }

    /** The baked villager body, 64x64, shared by the tainted villager and the mod's villagers. */
    public static ModelPart villager() {
        return LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64).bakeRoot();
    }

    /** A few purple motes around a creature in its first client ticks. */
    static void spawnFx(TaintedMob mob) {
        RandomSource random = mob.getRandom();
        for (int i = 0; i < 3; i++) {
            FociFx.generic(mob.getX() + (random.nextFloat() - random.nextFloat()) * mob.getBbWidth(),
                    mob.getY() + random.nextFloat() * mob.getBbHeight(),
                    mob.getZ() + (random.nextFloat() - random.nextFloat()) * mob.getBbWidth(),
                    0, 0.02, 0, 0.6F, 0.2F, 0.7F, 0.8F, false, 112, 9, 1, 10 + random.nextInt(8), 0,
                    0.7F + random.nextFloat() * 0.4F);
        }
    }

    private static CubeListBuilder box(int u, int v, float x, float y, float z, int width, int height, int depth) {
        return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, width, height, depth);
    }

    /**
     * The shape of each animal species in entity-model space (pixels, y downward, feet at 24) on a
     * 64x32 skin: a head, a body and legs named leg0 to leg3 (two for the chicken, which also has
     * wings); the sheep has a wool coat over its body.
     */
    static LayerDefinition layer(String species) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float lying = Mth.HALF_PI;
        switch (species) {
            case "chicken" -> {
                root.addOrReplaceChild("head", box(0, 0, -2, -6, -2, 4, 6, 3), PartPose.offset(0, 15, -4));
                root.addOrReplaceChild("body", box(0, 9, -3, -4, -3, 6, 8, 6), PartPose.offsetAndRotation(0, 16, 0, lying, 0, 0));
                root.addOrReplaceChild("leg0", box(26, 0, -1, 0, -3, 3, 5, 3), PartPose.offset(-2, 19, 1));
                root.addOrReplaceChild("leg1", box(26, 0, -1, 0, -3, 3, 5, 3), PartPose.offset(1, 19, 1));
                root.addOrReplaceChild("right_wing", box(24, 13, 0, 0, -3, 1, 4, 6), PartPose.offset(-4, 13, 0));
                root.addOrReplaceChild("left_wing", box(24, 13, -1, 0, -3, 1, 4, 6), PartPose.offset(4, 13, 0));
            }
            case "creeper" -> {
                root.addOrReplaceChild("head", box(0, 0, -4, -8, -4, 8, 8, 8), PartPose.offset(0, 6, 0));
                root.addOrReplaceChild("body", box(16, 16, -4, 0, -2, 8, 12, 4), PartPose.offset(0, 6, 0));
                legs(root, 6, 2, 4, -4);
            }
            case "pig" -> {
                root.addOrReplaceChild("head", box(0, 0, -4, -4, -8, 8, 8, 8), PartPose.offset(0, 12, -6));
                root.addOrReplaceChild("body", box(28, 8, -5, -10, -7, 10, 16, 8), PartPose.offsetAndRotation(0, 11, 2, lying, 0, 0));
                legs(root, 6, 3, 7, -5);
            }
            case "sheep" -> {
                root.addOrReplaceChild("head", box(0, 0, -3, -4, -6, 6, 6, 8), PartPose.offset(0, 6, -8));
                root.addOrReplaceChild("body", box(28, 8, -4, -10, -7, 8, 16, 6), PartPose.offsetAndRotation(0, 5, 2, lying, 0, 0));
                root.addOrReplaceChild("wool", CubeListBuilder.create().texOffs(28, 8)
                        .addBox(-4, -10, -7, 8, 16, 6, new CubeDeformation(1.75F)), PartPose.offsetAndRotation(0, 5, 2, lying, 0, 0));
                legs(root, 12, 3, 7, -5);
            }
            default -> {
                root.addOrReplaceChild("head", box(0, 0, -4, -4, -6, 8, 8, 6), PartPose.offset(0, 4, -8));
                root.addOrReplaceChild("body", box(18, 4, -6, -10, -7, 12, 18, 10), PartPose.offsetAndRotation(0, 5, 2, lying, 0, 0));
                legs(root, 12, 4, 7, -6);
            }
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Four legs of the given height, at x = ±side and z = back or front, standing on the ground. */
    private static void legs(PartDefinition root, int height, float side, float back, float front) {
        float top = 24 - height;
        root.addOrReplaceChild("leg0", box(0, 16, -2, 0, -2, 4, height, 4), PartPose.offset(-side, top, back));
        root.addOrReplaceChild("leg1", box(0, 16, -2, 0, -2, 4, height, 4), PartPose.offset(side, top, back));
        root.addOrReplaceChild("leg2", box(0, 16, -2, 0, -2, 4, height, 4), PartPose.offset(-side, top, front));
        root.addOrReplaceChild("leg3", box(0, 16, -2, 0, -2, 4, height, 4), PartPose.offset(side, top, front));
    }

    /** The animal body of one species: looks where the creature looks and walks with its legs. */
    static final class Beast extends HierarchicalModel<TaintedMob> {
        private final ModelPart root, head;

        Beast(String species) {
            root = layer(species).bakeRoot();
            head = root.getChild("head");
        }

        @Override
        public ModelPart root() {
            return root;
        }

        @Override
        public void setupAnim(TaintedMob mob, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            // A grazing sheep lowers its head for the 40 ticks of its eating event.
            head.xRot = mob.sheepTimer > 0 ? 0.9F : headPitch * Mth.DEG_TO_RAD;
            float swing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
            // Diagonal pairs move together.
            for (int leg = 0; leg < 4; leg++) {
                if (!root.hasChild("leg" + leg)) continue;
                root.getChild("leg" + leg).xRot = leg == 0 || leg == 3 ? swing : -swing;
            }
            if (root.hasChild("right_wing")) {
                float partial = ageInTicks - mob.tickCount;
                float flap = Mth.lerp(partial, mob.flapO, mob.flap);
                float speed = Mth.lerp(partial, mob.flapSpeedO, mob.flapSpeed);
                float wing = (Mth.sin(flap) + 1.0F) * speed;
                root.getChild("right_wing").zRot = wing;
                root.getChild("left_wing").zRot = -wing;
            }
            if (root.hasChild("wool")) root.getChild("wool").visible = !mob.sheared();
        }
    }

    /** One species' renderer; the creeper swells with its fuse like a vanilla creeper. */
    static final class Renderer extends MobRenderer<TaintedMob, EntityModel<TaintedMob>> {
        private final ResourceLocation texture;
        private final String species;

        Renderer(EntityRendererProvider.Context context, String species) {
            super(context, species.equals("villager") ? new VillagerModel<>(villager()) : new Beast(species),
                    species.equals("chicken") ? 0.3F : 0.5F);
            this.species = species;
            texture = AlchemyContent.id("textures/models/taint_" + species + ".png");
        }

        @Override
        public ResourceLocation getTextureLocation(TaintedMob mob) {
            rendered++;
            return texture;
        }

        @Override
        protected void scale(TaintedMob mob, PoseStack pose, float partial) {
            if (species.equals("villager")) {
                pose.scale(0.9375F, 0.9375F, 0.9375F);
            } else if (species.equals("creeper")) {
                float swell = Mth.lerp(partial, mob.fuseO, mob.fuse()) / 30.0F;
                float wobble = 1.0F + Mth.sin(swell * 100.0F) * swell * 0.01F;
                swell = Mth.clamp(swell, 0.0F, 1.0F);
                swell = swell * swell * swell;
                float wide = (1.0F + swell * 0.4F) * wobble;
                pose.scale(wide, (1.0F + swell * 0.1F) / wobble, wide);
            }
        }
    }

    /**
     * An aspect orb: a glowing mote in its aspect's colour, facing the camera, larger for more vis
     * and pulsing slowly.
     */
    static final class OrbRenderer extends EntityRenderer<AspectOrb> {
        OrbRenderer(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 0.0F;
        }

        @Override
        public ResourceLocation getTextureLocation(AspectOrb orb) {
            return PARTICLES;
        }

        @Override
        public void render(AspectOrb orb, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
            orbs++;
            float size = (0.1F + 0.03F * Math.min(orb.value(), 10))
                    * (1.0F + 0.1F * Mth.sin((orb.tickCount + partial) / 4.0F));
            int color = 0xC0000000 | orb.aspect().getColor();
            // The mote frame is the first cell of the sheet's second row.
            float u0 = 0.0F, u1 = 0.0625F, v0 = 0.0625F, v1 = 0.125F;
            pose.pushPose();
            pose.translate(0.0F, 0.1F, 0.0F);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            VertexConsumer out = buffers.getBuffer(NodeRenderTypes.additive(PARTICLES));
            Matrix4f matrix = pose.last().pose();
            out.addVertex(matrix, -size, -size, 0.0F).setUv(u0, v1).setColor(color).setLight(LightTexture.FULL_BRIGHT);
            out.addVertex(matrix, size, -size, 0.0F).setUv(u1, v1).setColor(color).setLight(LightTexture.FULL_BRIGHT);
            out.addVertex(matrix, size, size, 0.0F).setUv(u1, v0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
            out.addVertex(matrix, -size, size, 0.0F).setUv(u0, v0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
            pose.popPose();
            super.render(orb, yaw, partial, pose, buffers, light);
        }
    }
}
