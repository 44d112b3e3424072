// Stand-in for net.minecraft.client.model.SpiderModel (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Head, two body parts and eight legs, the legs swung by the walk cycle. */
public class SpiderModel<T extends Entity> extends HierarchicalModel<T> {
    public static final String[] LEGS = {"right_hind_leg", "left_hind_leg", "right_middle_hind_leg",
        "left_middle_hind_leg", "right_middle_front_leg", "left_middle_front_leg", "right_front_leg", "left_front_leg"};
    public final ModelPart root;
    public final ModelPart head;
    public final ModelPart[] legs = new ModelPart[8];

    public SpiderModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        for (int i = 0; i < 8; i++) {
            legs[i] = root.getChild(LEGS[i]);
        }
    }

    public static LayerDefinition createSpiderBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(32, 4)
                .addBox(-4.0F, -4.0F, -8.0F, 8.0F, 8.0F, 8.0F), PartPose.offset(0.0F, 15.0F, -3.0F));
        root.addOrReplaceChild("body0", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.offset(0.0F, 15.0F, 0.0F));
        root.addOrReplaceChild("body1", CubeListBuilder.create().texOffs(0, 12)
                .addBox(-5.0F, -4.0F, -6.0F, 10.0F, 8.0F, 12.0F), PartPose.offset(0.0F, 15.0F, 9.0F));
        CubeListBuilder right = CubeListBuilder.create().texOffs(18, 0).addBox(-15.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F);
        CubeListBuilder left = CubeListBuilder.create().texOffs(18, 0).mirror().addBox(-1.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F);
        float z = 2.0F;
        for (int i = 0; i < 4; i++) {
            float yRot = (float) Math.PI / 4F - i * (float) Math.PI / 8F;
            root.addOrReplaceChild(LEGS[i * 2], right, PartPose.offsetAndRotation(-4.0F, 15.0F, z, 0.0F, yRot, -(float) Math.PI / 4F));
            root.addOrReplaceChild(LEGS[i * 2 + 1], left, PartPose.offsetAndRotation(4.0F, 15.0F, z, 0.0F, -yRot, (float) Math.PI / 4F));
            z -= 1.0F;
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Only swings each leg about y; the game's SpiderModel also lifts the legs through zRot as
     * they swing.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        for (int i = 0; i < 8; i++) {
            legs[i].resetPose();
            float swing = -(Mth.cos(limbSwing * 0.6662F * 2.0F + (i / 2) * (float) Math.PI / 2F) * 0.4F) * limbSwingAmount;
            legs[i].yRot += i % 2 == 0 ? swing : -swing;
        }
    }
}
