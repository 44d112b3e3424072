// Stand-in for net.minecraft.world.level.LightLayer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
