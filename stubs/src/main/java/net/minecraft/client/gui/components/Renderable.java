// Stand-in for net.minecraft.client.gui.components.Renderable (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface Renderable {
    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
