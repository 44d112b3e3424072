// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom.builders;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/** Collects the cubes of one part; the texture offset and mirror flag apply to the boxes added after them. */
public class CubeListBuilder {
    public final List<CubeDefinition> cubes = new ArrayList<>();
    public int xTexOffs;
    public int yTexOffs;
    public boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int x, int y) {
        this.xTexOffs = x;
        this.yTexOffs = y;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int width, int height, int depth,
            CubeDeformation grow, int texU, int texV) {
        texOffs(texU, texV);
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, width, height, depth, grow, mirror));
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int width, int height, int depth, int texU,
            int texV) {
        return addBox(comment, x, y, z, width, height, depth, CubeDeformation.NONE, texU, texV);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float width, float height, float depth) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, width, height, depth, CubeDeformation.NONE, mirror));
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, width, height, depth, grow, mirror));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, boolean mirror) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, width, height, depth, CubeDeformation.NONE, mirror));
        return this;
    }

    /**
     * texScaleU and texScaleV are ignored, so the cube is baked with the default texture scale;
     * the game passes them on to the cube definition.
     */
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
            float texScaleU, float texScaleV) {
        return addBox(x, y, z, width, height, depth, grow);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, width, height, depth, grow, mirror));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return ImmutableList.copyOf(cubes);
    }
}
