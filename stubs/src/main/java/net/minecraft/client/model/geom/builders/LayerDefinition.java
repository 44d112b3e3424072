// Stand-in for net.minecraft.client.model.geom.builders.LayerDefinition (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh with its texture size; baking makes a fresh part tree each time. */
public class LayerDefinition {
    public final MeshDefinition mesh;
    public final int texWidth;
    public final int texHeight;

    public LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) {
        this.mesh = mesh;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, texWidth, texHeight);
    }

    public ModelPart bakeRoot() {
        return mesh.getRoot().bake(texWidth, texHeight);
    }
}
