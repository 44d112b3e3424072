package dev.dalmetec.tc4modern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Screens of the pech reward items; registered by {@link ClientMenus}. */
public final class RewardScreens {
    private RewardScreens() {
    }

    /** The focus pouch: 18 focus slots in three rows of six above the player inventory. */
    public static final class Pouch extends AbstractContainerScreen<FocusPouchMenu> {
        static final ResourceLocation TEXTURE = AlchemyContent.id("textures/gui/gui_focuspouch.png");

        public Pouch(FocusPouchMenu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
            // The hotbar row of the menu starts at y 209.
            imageWidth = 176;
            imageHeight = 232;
        }

        @Override
        protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
            graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        }

        /** Empty: the background carries its own labels. */
        @Override
        protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            renderTooltip(graphics, mouseX, mouseY);
        }
    }
}
