package thaumcraft.client.renderers.models.entities;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import thaumcraft.common.entities.monster.EntityTaintSpore;

/**
 * The spore pod: a cube-shaped body with a stub of stalk under it and lumps on its sides, on a
 * 64 x 64 texture. The renderer scales the model by a negative factor (0.12 x size), which
 * cancels the usual upside-down drawing of entity models, so this geometry is built y-up: the
 * body runs from y 24 (the entity's feet) to y 40.
 */
public class ModelTaintSpore extends HierarchicalModel<EntityTaintSpore> {
    private final ModelPart root;
    private final ModelPart lumps;

    public ModelTaintSpore(ModelPart root) {
        this.root = root;
        this.lumps = root.getChild("lumps");
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-8.0F, 24.0F, -8.0F, 16.0F, 16.0F, 16.0F)
                .texOffs(0, 32).addBox(-2.0F, 21.0F, -2.0F, 4.0F, 3.0F, 4.0F), PartPose.ZERO);
        // The lumps turn about the body's vertical axis, which passes through the origin.
        root.addOrReplaceChild("lumps", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-10.0F, 28.0F, -3.0F, 2.0F, 6.0F, 6.0F)
                .addBox(8.0F, 30.0F, -2.0F, 2.0F, 5.0F, 5.0F)
                .addBox(-3.0F, 27.0F, 8.0F, 5.0F, 5.0F, 2.0F)
                .addBox(-2.0F, 31.0F, -10.0F, 6.0F, 6.0F, 2.0F)
                .addBox(-3.0F, 40.0F, -3.0F, 6.0F, 2.0F, 6.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /** The lumps creep slowly round the body, a full turn in about 31 seconds. */
    @Override
    public void setupAnim(EntityTaintSpore entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        lumps.yRot = ageInTicks * 0.01F;
    }
}
