// Stand-in for net.minecraft.world.entity.EntityDimensions (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

/**
 * Unlike Minecraft's record, this stub keeps no attachment points, so scale only multiplies width,
 * height and eye height.
 */
public class EntityDimensions {
    public final float width;
    public final float height;
    public final float eyeHeight;
    public final boolean fixed;

    public EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fixed = fixed;
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) {
        return fixed || factor == 1.0F ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }
}
