// Stand-in for net.minecraft.world.entity.monster.Enemy (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.monster;


public interface Enemy {
}
