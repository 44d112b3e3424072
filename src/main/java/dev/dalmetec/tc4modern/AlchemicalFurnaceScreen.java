/*
 * Draws the furnace screen from one texture: the background, a flame gauge, a cook progress bar
 * and a vis bar, then a frame over the vis bar. Each bar grows upward because its screen y and
 * texture v are both offset by the missing height. Values come from the menu's synced data, and
 * the default labels are suppressed.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class AlchemicalFurnaceScreen extends AbstractContainerScreen<AlchemicalFurnaceMenu> {
    private static final ResourceLocation BACKGROUND = AlchemyContent.id("textures/gui/gui_alchemyfurnace.png");

    public AlchemicalFurnaceScreen(AlchemicalFurnaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partial, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        RenderSystem.enableBlend();
        gui.blit(BACKGROUND, left, top, 0, 0, imageWidth, imageHeight);
        if (menu.burnTime() > 0) {
            // The flame gauge scales the remaining burn to 20 pixels; for example, 800 ticks left
            // of 1600 draws 10.
            int burnHeight = menu.burnTime() * 20 / menu.itemBurnTime();
            gui.blit(BACKGROUND, left + 80, top + 26 + 20 - burnHeight, 176, 20 - burnHeight, 16, burnHeight);
        }
        // The cook bar fills 46 pixels in proportion to cookTime over smeltTime.
        int height = menu.cookTime() * 46 / menu.smeltTime();
        gui.blit(BACKGROUND, left + 106, top + 13 + 46 - height, 216, 46 - height, 9, height);
        // The vis bar treats 50 as full across 48 pixels, so a vis of 25 draws 24.
        height = menu.vis() * 48 / 50;
        gui.blit(BACKGROUND, left + 61, top + 12 + 48 - height, 200, 48 - height, 8, height);
        // The frame is drawn last so it overlays the vis bar.
        gui.blit(BACKGROUND, left + 60, top + 8, 232, 0, 10, 55);
        RenderSystem.disableBlend();
    }

    @Override
    protected void renderLabels(GuiGraphics gui, int x, int y) {
    }

    @Override
    public void render(GuiGraphics gui, int x, int y, float partial) {
        super.render(gui, x, y, partial);
        renderTooltip(gui, x, y);
    }
}
