// Stand-in for net.minecraft.world.entity.SpawnGroupData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
