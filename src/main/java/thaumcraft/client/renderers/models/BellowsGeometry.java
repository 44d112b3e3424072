package thaumcraft.client.renderers.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometry of the bellows, on a 128 x 128 texture. The renderer places the parts' origin half a
 * block below the block, so model y 8 is the block's bottom face, 16 its middle and 24 its top;
 * the nozzle points to +z, the facing the renderer turns to the bellows' orientation.
 */
public final class BellowsGeometry {
    /**
     * The wooden parts, as children of one root: "top" and "bottom", the two boards that lie on
     * the block's faces when the bag is full (the renderer slides both to the middle as it
     * empties); "middle", a frame round the bag's waist; and "nozzle".
     */
    public static ModelPart planks() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("top", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-8.0F, 8.0F, -8.0F, 16.0F, 2.0F, 16.0F), PartPose.ZERO);
        root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(64, 48)
                .addBox(-8.0F, 22.0F, -8.0F, 16.0F, 2.0F, 16.0F), PartPose.ZERO);
        root.addOrReplaceChild("middle", CubeListBuilder.create().texOffs(0, 70)
                .addBox(-7.0F, 15.5F, -7.0F, 14.0F, 1.0F, 1.0F)
                .addBox(-7.0F, 15.5F, 6.0F, 14.0F, 1.0F, 1.0F)
                .addBox(-7.0F, 15.5F, -6.0F, 1.0F, 1.0F, 12.0F)
                .addBox(6.0F, 15.5F, -6.0F, 1.0F, 1.0F, 12.0F), PartPose.ZERO);
        root.addOrReplaceChild("nozzle", CubeListBuilder.create().texOffs(64, 70)
                .addBox(-2.0F, 14.0F, 4.0F, 4.0F, 4.0F, 4.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }

    /**
     * The leather bag, centred on the origin. The renderer draws it at the block's middle scaled
     * by 0.5 across and by (inflation + 0.1) / 2 in height, which makes it 14 pixels wide and up
     * to 11 high, just inside the boards.
     */
    public static ModelPart bag() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("bag", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-14.0F, -10.0F, -14.0F, 28.0F, 20.0F, 28.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }

    private BellowsGeometry() {
    }
}
