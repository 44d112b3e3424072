package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the pech as a squat humanoid with a hanging jaw that works while it mumbles, at three
 * quarters of player size, with one texture per variant.
 */
public final class PechRenderer extends HumanoidMobRenderer<PechEntity, PechRenderer.Model> {
    /** Forager, thaumaturge (wand) and stalker (bow), indexed by variant. */
    static final ResourceLocation[] TEXTURES = {
            AlchemyContent.id("textures/models/pech_forage.png"),
            AlchemyContent.id("textures/models/pech_thaum.png"),
            AlchemyContent.id("textures/models/pech_stalker.png")};

    public PechRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), 0.375F);
    }

    @Override
    public ResourceLocation getTextureLocation(PechEntity pech) {
        return TEXTURES[Mth.clamp(pech.variant(), 0, TEXTURES.length - 1)];
    }

    @Override
    protected void scale(PechEntity pech, PoseStack pose, float partialTick) {
        pose.scale(0.75F, 0.75F, 0.75F);
    }

    /** The vanilla humanoid parts with a jaw hung under the head. */
    static final class Model extends HumanoidModel<PechEntity> {
        final ModelPart jaw;

        Model() {
            this(root());
        }

        private Model(ModelPart root) {
            super(root);
            jaw = root.getChild("head").getChild("jaw");
        }

        static ModelPart root() {
            MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0);
            PartDefinition head = mesh.getRoot().getChild("head");
            // The jaw's pivot sits at the back of the chin, so opening it swings the front down.
            head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(32, 0)
                    .addBox(-3.0F, 0.0F, -5.0F, 6.0F, 2.0F, 5.0F), PartPose.offset(0.0F, 0.0F, 1.0F));
            return LayerDefinition.create(mesh, 64, 64).bakeRoot();
        }

        @Override
        public void setupAnim(PechEntity pech, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            super.setupAnim(pech, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // mumble decays each tick, so the jaw flaps fast at first and then settles shut.
            jaw.xRot = Math.abs(Mth.sin(pech.mumble)) * 0.4F;
        }
    }
}
