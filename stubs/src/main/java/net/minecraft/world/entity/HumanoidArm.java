// Stand-in for net.minecraft.world.entity.HumanoidArm (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
