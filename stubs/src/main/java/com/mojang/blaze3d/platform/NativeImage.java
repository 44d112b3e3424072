// Stand-in for com.mojang.blaze3d.platform.NativeImage (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/** An image held as ABGR ints in memory (the game's byte order), written out as PNG. */
public class NativeImage implements AutoCloseable {
    public final int width;
    public final int height;
    public int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        // No bounds check here: an x past the width reads into the next row, where the real method
        // throws for coordinates outside the image.
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public void writeToFile(File file) throws IOException {
        writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[x + y * width];
                int argb = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
                image.setRGB(x, y, argb);
            }
        }
        if (path.getParent() != null) {
            java.nio.file.Files.createDirectories(path.getParent());
        }
        javax.imageio.ImageIO.write(image, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
