// Stand-in for net.minecraft.world.level.block.RenderShape (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
