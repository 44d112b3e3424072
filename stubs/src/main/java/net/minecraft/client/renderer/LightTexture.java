// Stand-in for net.minecraft.client.renderer.LightTexture (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

/** Packs block and sky light into the int the vertex light element takes. */
public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
