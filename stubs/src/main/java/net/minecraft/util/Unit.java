// Stand-in for net.minecraft.util.Unit (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
