// Stand-in for net.neoforged.neoforge.client.event.ViewportEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about the view of a frame. */
public abstract class ViewportEvent extends Event {
    /**
     * These fields and the RenderFog fields are public only in this stub. NeoForge keeps them
     * private. Here the fog distances and shape can even be assigned directly, bypassing the
     * setters.
     */
    public final Camera camera;
    public final double partialTick;

    public ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public double getPartialTick() {
        return partialTick;
    }

    /** Fog setup; a handler that changes the planes or shape must cancel the event for them to apply. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        public final FogRenderer.FogMode mode;
        public float farPlaneDistance;
        public float nearPlaneDistance;
        public FogShape fogShape;

        public RenderFog(FogRenderer.FogMode mode, Camera camera, float partialTicks, float nearPlaneDistance,
                float farPlaneDistance, FogShape fogShape) {
            super(camera, partialTicks);
            this.mode = mode;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
            this.fogShape = fogShape;
        }

        public FogRenderer.FogMode getMode() {
            return mode;
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public float getNearPlaneDistance() {
            return nearPlaneDistance;
        }

        public FogShape getFogShape() {
            return fogShape;
        }

        public void setFarPlaneDistance(float distance) {
            this.farPlaneDistance = distance;
        }

        public void setNearPlaneDistance(float distance) {
            this.nearPlaneDistance = distance;
        }

        public void setFogShape(FogShape shape) {
            this.fogShape = shape;
        }

        public void scaleFarPlaneDistance(float factor) {
            this.farPlaneDistance *= factor;
        }

        public void scaleNearPlaneDistance(float factor) {
            this.nearPlaneDistance *= factor;
        }
    }
}
