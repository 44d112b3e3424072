// Stand-in for net.minecraft.world.inventory.StackedContentsCompatible (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.StackedContents;

/** A container that can count its stacks for the recipe book. */
public interface StackedContentsCompatible {
    void fillStackedContents(StackedContents contents);
}
