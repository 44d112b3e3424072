// Stand-in for net.minecraft.client.renderer.FogRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

public class FogRenderer {
    public static enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
