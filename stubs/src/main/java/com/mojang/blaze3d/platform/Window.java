// Stand-in for com.mojang.blaze3d.platform.Window (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.platform;

/** The game window: a size and a GUI scale, no real window. */
public class Window {
    public int width = 854;
    public int height = 480;
    public double guiScale = 2.0;
    public long window = 0L;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public long getWindow() {
        return window;
    }
}
