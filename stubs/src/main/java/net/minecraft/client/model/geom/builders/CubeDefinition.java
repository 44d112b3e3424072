// Stand-in for net.minecraft.client.model.geom.builders.CubeDefinition (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box before baking: origin, size, growth, mirroring and texture offset. */
public class CubeDefinition {
    public final String comment;
    public final float originX;
    public final float originY;
    public final float originZ;
    public final float dimX;
    public final float dimY;
    public final float dimZ;
    public final CubeDeformation grow;
    public final boolean mirror;
    public final int texU;
    public final int texV;

    public CubeDefinition(String comment, float texU, float texV, float originX, float originY, float originZ, float dimX,
            float dimY, float dimZ, CubeDeformation grow, boolean mirror) {
        this.comment = comment;
        this.texU = (int) texU;
        this.texV = (int) texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimX, dimY, dimZ, grow.growX, grow.growY,
                grow.growZ, mirror, texWidth, texHeight);
    }
}
