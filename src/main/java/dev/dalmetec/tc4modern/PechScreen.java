package dev.dalmetec.tc4modern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The pech's trade window: payment slot on the left, four reward slots on the right and the dice
 * between them. Clicking the dice sends menu button 0.
 */
public final class PechScreen extends AbstractContainerScreen<PechMenu> {
    static final ResourceLocation TEXTURE = AlchemyContent.id("textures/gui/gui_pech.png");
    /** The dice, in panel coordinates. */
    static final int DICE_X = 67, DICE_Y = 24, DICE_SIZE = 24;

    public PechScreen(PechMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        // The dice light up while there is something in the payment slot.
        if (!menu.inventory.getItem(0).isEmpty())
            graphics.blit(TEXTURE, leftPos + DICE_X, topPos + DICE_Y, 176, 0, DICE_SIZE, DICE_SIZE);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseX >= leftPos + DICE_X && mouseX < leftPos + DICE_X + DICE_SIZE
                && mouseY >= topPos + DICE_Y && mouseY < topPos + DICE_Y + DICE_SIZE) {
            // The server rolls; returning true keeps the click away from the slots.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
