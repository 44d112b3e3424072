package dev.dalmetec.tc4modern;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Cult armour worn over the humanoid body. The plate set adds pauldrons on the shoulders and a
 * tabard over the chest; the robe set hangs a skirt from the waist. The inner layer (leggings)
 * sits closer to the body than the outer one, like vanilla armour. The wearer's pose is copied in
 * by {@link CultistArmorExtension}.
 */
public final class CultistArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public CultistArmorModel(boolean plate, boolean inner) {
        super(root(plate, inner));
    }

    static ModelPart root(boolean plate, boolean inner) {
        CubeDeformation grow = new CubeDeformation(inner ? 0.5F : 1.0F);
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        if (plate) {
            // Pauldrons stand a little proud of the upper arm.
            root.getChild("right_arm").addOrReplaceChild("pauldron", CubeListBuilder.create().texOffs(40, 32)
                    .addBox(-4.0F, -3.0F, -3.0F, 5.0F, 4.0F, 6.0F, grow), PartPose.ZERO);
            root.getChild("left_arm").addOrReplaceChild("pauldron", CubeListBuilder.create().texOffs(40, 32).mirror()
                    .addBox(-1.0F, -3.0F, -3.0F, 5.0F, 4.0F, 6.0F, grow), PartPose.ZERO);
            root.getChild("body").addOrReplaceChild("tabard", CubeListBuilder.create().texOffs(16, 32)
                    .addBox(-4.0F, 0.0F, -2.5F, 8.0F, 18.0F, 1.0F, grow), PartPose.ZERO);
        } else if (!inner) {
            // The robe's skirt falls from the waist over the legs.
            root.getChild("body").addOrReplaceChild("skirt", CubeListBuilder.create().texOffs(0, 32)
                    .addBox(-4.0F, 12.0F, -2.0F, 8.0F, 8.0F, 4.0F, grow.extend(0.25F)), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }
}
