// Stand-in for net.minecraft.world.entity.MoverType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
