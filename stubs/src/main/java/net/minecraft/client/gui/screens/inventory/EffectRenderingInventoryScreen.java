// Stand-in for net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A container screen that lists the player's active effects beside it (drawn as nothing). */
public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    public boolean canSeeEffects() {
        return leftPos + imageWidth + 2 + 120 <= width;
    }
}
