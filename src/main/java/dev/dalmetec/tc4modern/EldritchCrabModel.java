/*
 * Builds and poses the crab's mesh. layer() defines every part as a direct child of the root. The
 * constructor then looks each part up by the same names, so a renamed part breaks getChild here.
 * setupAnim runs before each render: the helm's visibility follows the crab, leg yaw follows the
 * walk, and claw yaw follows age and attackTime. The body is never animated, so no field holds it;
 * rendering the root draws it along with the rest.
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
 * The eldritch crab: a flat shell on six legs with two claws in front, and the cultist helm it
 * may wear on its back, shown only while it has one.
 */
public final class EldritchCrabModel extends EntityModel<EldritchCrab> {
    private final ModelPart root;
    private final ModelPart helm;
    private final ModelPart rightClaw;
    private final ModelPart leftClaw;
    private final ModelPart[] legs = new ModelPart[6];

    public EldritchCrabModel(ModelPart root) {
        this.root = root;
        this.helm = root.getChild("helm");
        this.rightClaw = root.getChild("right_claw");
        this.leftClaw = root.getChild("left_claw");
        // The names leg0 to leg5 must match those made by the loop in layer().
        for (int i = 0; i < legs.length; i++) legs[i] = root.getChild("leg" + i);
    }

    /** The parts on a 64 by 64 texture. */
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body box spans y 16 to 21 about its pivot at 19.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-6.0F, -3.0F, -5.0F, 12.0F, 5.0F, 10.0F), PartPose.offset(0.0F, 19.0F, 0.0F));
        // From its pivot at 17, the helm spans y 12 to 16. Its underside therefore meets the
        // shell's top at 16.
        root.addOrReplaceChild("helm", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-4.0F, -5.0F, -4.0F, 8.0F, 4.0F, 8.0F), PartPose.offset(0.0F, 17.0F, 0.0F));
        // The pivot sits at the shell's front face (z -5), and the box reaches on to z -7. Turning
        // in yaw therefore swings the claw about its joint.
        root.addOrReplaceChild("right_claw", CubeListBuilder.create().texOffs(32, 16)
                .addBox(-2.0F, -1.5F, -7.0F, 4.0F, 3.0F, 7.0F), PartPose.offset(-4.0F, 19.0F, -5.0F));
        // mirror() flips only the texture; the box is the same as the right claw's.
        root.addOrReplaceChild("left_claw", CubeListBuilder.create().texOffs(32, 16).mirror()
                .addBox(-2.0F, -1.5F, -7.0F, 4.0F, 3.0F, 7.0F), PartPose.offset(4.0F, 19.0F, -5.0F));
        // Three legs a side, splayed outward from under the shell.
        for (int i = 0; i < 6; i++) {
            boolean right = i < 3;
            // i % 3 places each side's legs at z -3, 0 and 3.
            float z = -3.0F + (i % 3) * 3.0F;
            // Each right leg runs from its pivot to x -8, and each left leg to x 8. The z turn of
            // ∓0.5 rad drops each outer tip about 3.8 pixels, from y 20 toward the ground line at
            // 24.
            root.addOrReplaceChild("leg" + i, CubeListBuilder.create().texOffs(0, 28)
                    .addBox(right ? -8.0F : 0.0F, -0.5F, -0.5F, 8.0F, 1.0F, 1.0F),
                    PartPose.offsetAndRotation(right ? -5.0F : 5.0F, 20.0F, z, 0.0F, 0.0F, right ? -0.5F : 0.5F));
        }
        // The 64 by 64 size must match the texture file, or the UVs stretch.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(EldritchCrab crab, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        helm.visible = crab.hasHelm();
        // The legs scuttle in alternating triples.
        for (int i = 0; i < legs.length; i++) {
            // Legs 0, 2, 3 and 5 end at phase 0 or 2π, which is the same thing. Legs 1 and 4 end
            // at π, so they swing against the other four.
            float phase = (i % 2 == 0 ? 0.0F : Mth.PI) + (i < 3 ? 0.0F : Mth.PI);
            // The swing is up to 0.6 rad times limbSwingAmount, so a standing crab's legs rest at
            // zero.
            legs[i].yRot = Mth.cos(limbSwing * 1.3F + phase) * 0.6F * limbSwingAmount;
        }
        // The claws snap idly, and hard when attacking.
        float snap = Mth.sin(ageInTicks * 0.2F) * 0.1F + Mth.sin(attackTime * Mth.PI) * 0.6F;
        // With attackTime at 0.5, snap reaches 0.6 plus up to ±0.1 of idle.
        rightClaw.yRot = snap;
        // Opposite signs turn the two claws mirror-wise.
        leftClaw.yRot = -snap;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Parts hidden through visible are skipped while the root draws its children.
        root.render(pose, buffer, light, overlay, color);
    }
}
