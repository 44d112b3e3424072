// Stand-in for net.minecraft.client.renderer.block.model.ItemTransform (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** How an item model is placed in one display context: rotation (degrees), translation (blocks) and scale. */
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;
    public final Vector3f rightRotation;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this(rotation, translation, scale, new Vector3f());
    }

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale, Vector3f rightRotation) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Vector3f(rightRotation);
    }

    /**
     * rightRotation is stored but never applied here, and equals and hashCode ignore it, while
     * NeoForge's apply also turns the pose by it.
     */
    public void apply(boolean leftHand, PoseStack poseStack) {
        if (this == NO_TRANSFORM) {
            return;
        }
        float rx = rotation.x();
        float ry = leftHand ? -rotation.y() : rotation.y();
        float rz = leftHand ? -rotation.z() : rotation.z();
        int flip = leftHand ? -1 : 1;
        poseStack.translate(flip * translation.x(), translation.y(), translation.z());
        poseStack.mulPose(new Quaternionf().rotationXYZ(rx * ((float) Math.PI / 180F), ry * ((float) Math.PI / 180F),
                rz * ((float) Math.PI / 180F)));
        poseStack.scale(scale.x(), scale.y(), scale.z());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemTransform t && rotation.equals(t.rotation) && translation.equals(t.translation)
                && scale.equals(t.scale);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(rotation, translation, scale);
    }
}
