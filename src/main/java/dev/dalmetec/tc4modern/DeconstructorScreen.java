/*
 * Container screen for the deconstructor: draws the background, a vertical progress bar taken from
 * the menu's time value, and the current aspect icon. Hovering over the 16-by-16 icon area shows
 * the aspect's name and description, and clicking it sends button 1 to the menu and plays a sound.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;

import thaumcraft.api.aspects.Aspect;

public final class DeconstructorScreen extends AbstractContainerScreen<DeconstructorMenu> {

    public DeconstructorScreen(DeconstructorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(AlchemyContent.id("textures/gui/gui_decontable.png"), leftPos, topPos,
                0, 0, imageWidth, imageHeight);
        // The bar assumes time runs up to 40 and maps it onto 46 pixels; for example, 20 gives
        // 20·46/40 = 23.
        int progress = menu.time.get() * 46 / 40;
        // The bar grows upward from y 61 and shows the bottom part of the sprite at u 176.
        if (progress > 0)
            graphics.blit(AlchemyContent.id("textures/gui/gui_decontable.png"),
                    leftPos + 93, topPos + 61 - progress,
                    176, 46 - progress, 9, progress);
        Aspect aspect = menu.aspect();
        if (aspect != null)
            BasicsBookRecipes.aspect(graphics, aspect, 0, leftPos + 64, topPos + 48);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // This uses the same hit box as the icon drawn in renderBg; it is checked only while an
        // aspect is present.
        if (menu.aspect() != null && mouseX >= leftPos + 64 && mouseX < leftPos + 80
                && mouseY >= topPos + 48 && mouseY < topPos + 64)
            graphics.renderComponentTooltip(font,
                    List.of(Component.literal(menu.aspect().getName()),
                            Component.literal(menu.aspect().getLocalizedDescription())),
                    mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (menu.aspect() != null && mouseX >= leftPos + 64 && mouseX < leftPos + 80
                && mouseY >= topPos + 48 && mouseY < topPos + 64) {
            // The click on the icon is sent as button 1; returning true stops it from also
            // reaching the slots.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvent.createVariableRangeEvent(AlchemyContent.id("hhoff")), 1.0F, 0.2F));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
