/*
 * Builds and poses the golem's mesh. layer() defines seven parts on the root, and the constructor
 * fetches the six that move by the same names; the body, which never moves, is not kept. Each
 * frame, setupAnim reads only isHeadless from the golem, choosing between head and cannon. The
 * rest of the pose comes from the look angles, the walk and attackTime. renderToBuffer then draws
 * the root with every visible child.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The eldritch golem: a hunched stone body on short legs with long arms, a heavy head and, under
 * it, the neck cannon that shows once the head is gone. Drawn at 2.15 times by its renderer.
 */
public final class EldritchGolemModel extends EntityModel<EldritchGolem> {
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart cannon;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public EldritchGolemModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.cannon = root.getChild("cannon");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The parts on a 128 by 64 texture, in model pixels with y downward from the shoulders. */
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The head hangs forward of centre at z -2. Its box spans y -6 to 2 above that pivot.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -5.0F, 8.0F, 8.0F, 8.0F), PartPose.offset(0.0F, 2.0F, -2.0F));
        // The cannon shares the head's pivot, and its box (y -1 to 2) lies inside the head's
        // volume. It only appears once the head is hidden.
        root.addOrReplaceChild("cannon", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-2.0F, -3.0F, -3.0F, 4.0F, 3.0F, 4.0F), PartPose.offset(0.0F, 2.0F, -2.0F));
        // The 0.2 rad tilt about x leans the torso forward into the hunch. The second box is the
        // 4-pixel hip below the 12-pixel chest.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-8.0F, 0.0F, -5.0F, 16.0F, 12.0F, 10.0F)
                .texOffs(52, 16).addBox(-6.0F, 12.0F, -4.0F, 12.0F, 4.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 0.2F, 0.0F, 0.0F));
        // The shoulders pivot at the body's sides (x ±8). The 20-pixel arms hang to y 22, near the
        // ground.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(0, 38)
                .addBox(-5.0F, -2.0F, -3.0F, 5.0F, 20.0F, 6.0F), PartPose.offset(-8.0F, 4.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(22, 38).mirror()
                .addBox(0.0F, -2.0F, -3.0F, 5.0F, 20.0F, 6.0F), PartPose.offset(8.0F, 4.0F, 0.0F));
        // The legs pivot at y 18 and are 6 pixels tall, so their feet rest on the ground line at
        // 24.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(44, 38)
                .addBox(-3.0F, 0.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.offset(-4.0F, 18.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(68, 38).mirror()
                .addBox(-3.0F, 0.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.offset(4.0F, 18.0F, 0.0F));
        // The 128 by 64 size must match the texture file, or the UVs stretch.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(EldritchGolem golem, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Exactly one of head and cannon is drawn at any time.
        head.visible = !golem.isHeadless();
        cannon.visible = golem.isHeadless();
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // The cannon copies the head's turn so that, on the same pivot, it aims where the head
        // would look.
        cannon.yRot = head.yRot;
        cannon.xRot = head.xRot;
        // The legs stride and the arms swing against them, slowly, as befits the weight.
        float swing = Mth.cos(limbSwing * 0.4F) * limbSwingAmount;
        // A limbSwing factor of 0.4 lengthens the stride cycle. At full limbSwingAmount the legs
        // reach ±1 rad.
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        // Each arm moves opposite its own side's leg at 0.8 of the leg's angle. An idle sway of
        // ±0.05 rad rides on top, with a cycle of about 126 ticks.
        rightArm.xRot = -swing * 0.8F + Mth.sin(ageInTicks * 0.05F) * 0.05F;
        leftArm.xRot = swing * 0.8F - Mth.sin(ageInTicks * 0.05F) * 0.05F;
        // A swing of attackTime raises both arms for a two-handed blow.
        if (attackTime > 0.0F) {
            // With attackTime at 0.5, the lift peaks at 1.5 rad. Subtracting it swings both arms
            // forward and up together.
            float lift = Mth.sin(attackTime * Mth.PI) * 1.5F;
            rightArm.xRot -= lift;
            leftArm.xRot -= lift;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Hidden parts are skipped as the root draws its children.
        root.render(pose, buffer, light, overlay, color);
    }
}
