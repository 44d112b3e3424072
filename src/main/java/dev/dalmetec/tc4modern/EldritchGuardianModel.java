package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The hooded figure shared by the eldritch guardian and, scaled up, the warden: a deep hood over
 * a thin body, a long cloak that hangs to the ground and two lank arms. The hood's eyes are a part
 * of their own, "HoodEye", kept hidden here and drawn by the warden's glowing-eyes pass; it
 * follows the hood's pose. The model builds its own parts, so it needs no baked layer.
 */
public final class EldritchGuardianModel<T extends LivingEntity> extends EntityModel<T> {
    final ModelPart root;
    private final ModelPart hood;
    private final ModelPart eye;
    private final ModelPart cloak;
    private final ModelPart rightArm;
    private final ModelPart leftArm;

    public EldritchGuardianModel() {
        root = mesh();
        hood = root.getChild("Hood");
        eye = root.getChild("HoodEye");
        cloak = root.getChild("Cloak");
        rightArm = root.getChild("RightArm");
        leftArm = root.getChild("LeftArm");
        eye.visible = false;
    }

    static ModelPart mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("Hood", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.5F, -9.0F, -4.5F, 9.0F, 9.0F, 9.0F), PartPose.offset(0.0F, 0.0F, 0.0F));
        // The eyes sit just inside the front of the hood, slightly larger so they show through.
        root.addOrReplaceChild("HoodEye", CubeListBuilder.create().texOffs(36, 0)
                .addBox(-3.0F, -6.0F, -4.0F, 6.0F, 2.0F, 1.0F, new CubeDeformation(0.05F)), PartPose.offset(0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 18)
                .addBox(-4.0F, 0.0F, -2.5F, 8.0F, 14.0F, 5.0F), PartPose.offset(0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("Cloak", CubeListBuilder.create().texOffs(26, 18)
                .addBox(-5.0F, 0.0F, -3.0F, 10.0F, 24.0F, 6.0F), PartPose.offset(0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-3.0F, -1.0F, -1.5F, 3.0F, 14.0F, 3.0F), PartPose.offset(-4.5F, 1.0F, 0.0F));
        root.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(12, 48).mirror()
                .addBox(0.0F, -1.0F, -1.5F, 3.0F, 14.0F, 3.0F), PartPose.offset(4.5F, 1.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        hood.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        hood.xRot = headPitch * Mth.DEG_TO_RAD;
        eye.copyFrom(hood);
        // The figure glides: the cloak trails behind with speed, the arms drift.
        cloak.xRot = Math.min(0.6F, limbSwingAmount * 0.8F) + Mth.sin(ageInTicks * 0.07F) * 0.03F;
        rightArm.xRot = -0.2F + Mth.sin(ageInTicks * 0.09F) * 0.1F;
        leftArm.xRot = -0.2F - Mth.sin(ageInTicks * 0.09F) * 0.1F;
        rightArm.zRot = 0.1F;
        leftArm.zRot = -0.1F;
        if (attackTime > 0.0F) {
            float reach = Mth.sin(attackTime * Mth.PI) * 1.4F;
            rightArm.xRot -= reach;
            leftArm.xRot -= reach;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
