package dev.dalmetec.tc4modern;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The arcane bore's models for {@link ArcaneBoreClient}, on the 64x32 sheet
 * textures/models/bore.png. Coordinates are in pixels with y upward, as the block entity
 * renderers draw them without flipping; the renderers pick the parts by name.
 */
final class ArcaneBoreModels {
    private ArcaneBoreModels() {
    }

    private static CubeListBuilder box(int u, int v, float x, float y, float z, int width, int height, int depth) {
        return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, width, height, depth);
    }

    private static ModelPart bake(MeshDefinition mesh) {
        return LayerDefinition.create(mesh, 64, 32).bakeRoot();
    }

    /**
     * The base block: two stacked plates, a centre column with four corner posts, and a nozzle
     * pointing east (the renderer turns it to the base's facing).
     */
    static ModelPart ModelBoreBase() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("Base1", box(0, 0, -8, 0, -8, 16, 2, 16), PartPose.ZERO);
        root.addOrReplaceChild("Base2", box(0, 0, -7, 14, -7, 14, 2, 14), PartPose.ZERO);
        root.addOrReplaceChild("PillarMid", box(0, 18, -3, 2, -3, 6, 12, 6), PartPose.ZERO);
        root.addOrReplaceChild("Pillar1", box(24, 18, -6, 2, -6, 2, 12, 2), PartPose.ZERO);
        root.addOrReplaceChild("Pillar2", box(24, 18, 4, 2, -6, 2, 12, 2), PartPose.ZERO);
        root.addOrReplaceChild("Pillar3", box(24, 18, 4, 2, 4, 2, 12, 2), PartPose.ZERO);
        root.addOrReplaceChild("Pillar4", box(24, 18, -6, 2, 4, 2, 12, 2), PartPose.ZERO);
        root.addOrReplaceChild("Nozzle1", box(32, 18, 3, 6, -2, 4, 4, 4), PartPose.ZERO);
        root.addOrReplaceChild("Nozzle2", box(48, 18, 7, 5, -3, 1, 6, 6), PartPose.ZERO);
        return bake(mesh);
    }

    /**
     * The turning head: a base plate with two side cheeks and a crossbar, and the nozzle (middle
     * and front) that the renderer tilts separately.
     */
    static ModelPart ModelBore() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("Base", box(0, 0, -6, 0, -6, 12, 2, 12), PartPose.ZERO);
        root.addOrReplaceChild("Side1", box(0, 14, -6, 2, -2, 2, 8, 4), PartPose.ZERO);
        root.addOrReplaceChild("Side2", box(0, 14, 4, 2, -2, 2, 8, 4), PartPose.ZERO);
        root.addOrReplaceChild("NozCrossbar", box(12, 14, -4, 7, -1, 8, 2, 2), PartPose.ZERO);
        root.addOrReplaceChild("NozMid", box(32, 14, -2, 4, -2, 4, 6, 4), PartPose.ZERO);
        root.addOrReplaceChild("NozFront", box(48, 14, -3, 10, -3, 6, 3, 6), PartPose.ZERO);
        return bake(mesh);
    }

    /**
     * The emitter on top of the head: a rod with three crossed vanes, and the knob shown when an
     * excavation focus is fitted.
     */
    static ModelPart ModelBoreEmit() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("Rod", box(0, 0, -1, 0, -1, 2, 8, 2), PartPose.ZERO);
        root.addOrReplaceChild("Cross1", box(8, 0, -4, 2, -1, 8, 1, 2), PartPose.ZERO);
        root.addOrReplaceChild("Cross2", box(8, 4, -1, 4, -4, 2, 1, 8), PartPose.ZERO);
        root.addOrReplaceChild("Cross3", box(28, 0, -3, 6, -3, 6, 1, 6), PartPose.ZERO);
        root.addOrReplaceChild("Knob", box(0, 12, -2, 8, -2, 4, 4, 4), PartPose.ZERO);
        return bake(mesh);
    }
}
