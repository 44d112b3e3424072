// Stand-in for net.minecraft.client.Screenshot (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

/** Reads the frame buffer; nothing is drawn, so the image is blank (opaque black) at the target's size. */
public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        java.util.Arrays.fill(image.pixels, 0xFF000000);
        return image;
    }
}
