// Stand-in for net.minecraft.client.renderer.DimensionSpecialEffects (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

/** A dimension's sky and fog settings. */
public abstract class DimensionSpecialEffects {
    /** The effects registered for each effects id a dimension type names. */
    public static final java.util.Map<net.minecraft.resources.ResourceLocation, DimensionSpecialEffects> EFFECTS =
            new java.util.HashMap<>();

    public final float cloudLevel;
    public final boolean hasGround;
    public final SkyType skyType;
    public final boolean forceBrightLightmap;
    public final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public static DimensionSpecialEffects forType(net.minecraft.world.level.dimension.DimensionType type) {
        // An effects id with no entry gives null in this stub, while the game falls back to the
        // overworld effects.
        return EFFECTS.get(type.effectsLocation());
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public float getCloudHeight() {
        return cloudLevel;
    }

    public boolean hasGround() {
        return hasGround;
    }

    public SkyType skyType() {
        return skyType;
    }

    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }

    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }

    public static enum SkyType {
        NONE,
        NORMAL,
        END
    }
}
