package dev.dalmetec.tc4modern;

import net.minecraft.client.model.HumanoidModel;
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
 * The cult leader's armour. The chest model carries a crowned helm crest, broad pauldrons and a
 * cape that streams out behind the wearer as it walks ({@link #animate}); the other model covers
 * the head and legs only.
 */
public final class LeaderArmorModel extends HumanoidModel<LivingEntity> {
    private final ModelPart cape;

    public LeaderArmorModel(boolean chest) {
        this(root(chest));
    }

    private LeaderArmorModel(ModelPart root) {
        super(root);
        cape = body.hasChild("cape") ? body.getChild("cape") : null;
    }

    static ModelPart root(boolean chest) {
        CubeDeformation grow = new CubeDeformation(chest ? 1.0F : 0.5F);
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        if (chest) {
            root.getChild("head").addOrReplaceChild("crest", CubeListBuilder.create().texOffs(0, 32)
                    .addBox(-1.0F, -12.0F, -5.0F, 2.0F, 4.0F, 10.0F), PartPose.ZERO);
            root.getChild("right_arm").addOrReplaceChild("pauldron", CubeListBuilder.create().texOffs(24, 32)
                    .addBox(-5.0F, -4.0F, -3.5F, 6.0F, 5.0F, 7.0F, grow), PartPose.ZERO);
            root.getChild("left_arm").addOrReplaceChild("pauldron", CubeListBuilder.create().texOffs(24, 32).mirror()
                    .addBox(-1.0F, -4.0F, -3.5F, 6.0F, 5.0F, 7.0F, grow), PartPose.ZERO);
            // The cape hangs from the back of the shoulders.
            root.getChild("body").addOrReplaceChild("cape", CubeListBuilder.create().texOffs(0, 46)
                    .addBox(-5.0F, 0.0F, 0.0F, 10.0F, 20.0F, 1.0F), PartPose.offset(0.0F, 0.0F, 3.0F));
        }
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    /**
     * Poses the cape for the wearer's walk: it lifts with speed, up to about 70 degrees, and
     * sways with the stride.
     */
    public void animate(float walkPosition, float walkSpeed) {
        if (cape == null) return;
        cape.xRot = Math.min(1.2F, walkSpeed * 1.5F) + Mth.cos(walkPosition * 0.6662F) * 0.1F * walkSpeed;
    }
}
