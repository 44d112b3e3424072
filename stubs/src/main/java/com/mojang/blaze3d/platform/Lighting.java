// Stand-in for com.mojang.blaze3d.platform.Lighting (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.platform;

/** Item and entity lighting setup; draws nothing here. */
public class Lighting {
    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupForEntityInInventory() {
    }
}
