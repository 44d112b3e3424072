package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The spa's window: the salt slot, the tank gauge and the mix switch. Clicking the switch sends
 * menu button 1, and the server flips the spa between purifying and plain pouring.
 */
public final class SpaScreen extends AbstractContainerScreen<SpaMenu> {
    static final ResourceLocation TEXTURE = AlchemyContent.id("textures/gui/gui_spa.png");
    /** The mix switch, in panel coordinates. */
    static final int SWITCH_X = 88, SWITCH_Y = 30, SWITCH_SIZE = 16;
    /** The tank gauge: 10 wide, 48 tall, bottom at y 64. */
    static final int GAUGE_X = 107, GAUGE_BOTTOM = 64, GAUGE_HEIGHT = 48;

    public SpaScreen(SpaMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        // The switch sprite shows the lit half while mixing.
        graphics.blit(TEXTURE, leftPos + SWITCH_X, topPos + SWITCH_Y, menu.mix() ? 176 : 192, 0, SWITCH_SIZE, SWITCH_SIZE);
        // 5000 mB fill the gauge; 2500 fill half of it.
        int level = menu.amount() * GAUGE_HEIGHT / 5000;
        if (level > 0)
            graphics.blit(TEXTURE, leftPos + GAUGE_X, topPos + GAUGE_BOTTOM - level, 176, 16 + GAUGE_HEIGHT - level, 10, level);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        if (inside(mouseX, mouseY))
            graphics.renderComponentTooltip(font, List.of(Component.translatable(menu.mix() ? "text.spa.mix.true" : "text.spa.mix.false")),
                    mouseX, mouseY);
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= leftPos + SWITCH_X && mouseX < leftPos + SWITCH_X + SWITCH_SIZE
                && mouseY >= topPos + SWITCH_Y && mouseY < topPos + SWITCH_Y + SWITCH_SIZE;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (inside(mouseX, mouseY)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
