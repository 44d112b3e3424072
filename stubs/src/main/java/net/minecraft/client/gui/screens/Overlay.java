// Stand-in for net.minecraft.client.gui.screens.Overlay (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over everything while the game loads (none in the stand-in). */
public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
