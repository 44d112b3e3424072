package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** Client side of the focal manipulator: its screen. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FocalManipulatorClient {
    private FocalManipulatorClient() {
    }

    static final net.minecraft.resources.ResourceLocation TEXTURE = AlchemyContent.id("textures/gui/gui_wandtable.png");

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent event) {
        event.register(FocalManipulator.MENU.get(), Screen::new);
    }

    /**
     * The manipulator screen, 192 by 233 pixels. The upgrades the inserted focus is offered at its
     * next rank stand in a row of 16-pixel icons from (48, 104); clicking one selects it and shows
     * its vis and experience cost, and the button at (88, 84) below the focus slot starts the
     * upgrade by sending the upgrade id as a menu button. While an upgrade runs, a bar shows how
     * much of its vis has been paid.
     */
    public static final class Screen extends AbstractContainerScreen<FocalManipulator.Menu> {
        static final int ICONS_X = 48, ICONS_Y = 104, BUTTON_X = 88, BUTTON_Y = 84;
        /** The selected upgrade id, or -1. */
        private int selected = -1;

        public Screen(FocalManipulator.Menu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
            imageWidth = 192;
            imageHeight = 233;
        }

        /** The rank the focus would take its next upgrade at: its first empty slot, 6 when full. */
        static int nextRank(FociContent.Focus focus, ItemStack stack) {
            short[] applied = focus.getAppliedUpgrades(stack);
            int rank = 1;
            while (rank <= 5 && applied[rank - 1] != -1) rank++;
            return rank;
        }

        /** Upgrade ids offered for the focus in the slot, empty without a focus or while one runs. */
        int[] offered() {
            FocalManipulator.TableEntity table = menu.table;
            if (table == null || table.size > 0 || !(table.getItem(0).getItem() instanceof FociContent.Focus focus)) {
                return new int[0];
            }
            int[] ids = focus.getPossibleUpgradesByRank(table.getItem(0), nextRank(focus, table.getItem(0)));
            return ids == null ? new int[0] : ids;
        }

        @Override
        protected void containerTick() {
            super.containerTick();
            // A new focus in the slot clears the selection.
            if (menu.table != null && menu.table.reset) {
                menu.table.reset = false;
                selected = -1;
            }
        }

        @Override
        protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
            graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
            FocalManipulator.TableEntity table = menu.table;
            if (table == null) return;
            if (table.size > 0) {
                // Paid share of the running upgrade, 0 to 96 pixels wide.
                int paid = (int) (96.0F * (table.size - table.aspects.visSize()) / table.size);
                graphics.fill(leftPos + 48, topPos + 130, leftPos + 48 + paid, topPos + 134, 0xFFB080FF);
                return;
            }
            int[] ids = offered();
            for (int i = 0; i < ids.length; i++) {
                FociContent.UpgradeType type = FociContent.upgradeType(ids[i]);
                if (type == null) continue;
                int x = leftPos + ICONS_X + 16 * i, y = topPos + ICONS_Y;
                if (ids[i] == selected) graphics.fill(x - 1, y - 1, x + 17, y + 17, 0x80FFFFFF);
                graphics.blit(type.icon(), x, y, 0, 0, 16, 16, 16, 16);
            }
            if (selected >= 0) {
                graphics.blit(TEXTURE, leftPos + BUTTON_X, topPos + BUTTON_Y, 192, 0, 16, 16, 256, 256);
            }
        }

        @Override
        protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
            FocalManipulator.TableEntity table = menu.table;
            if (table == null || selected < 0 || table.size > 0
                    || !(table.getItem(0).getItem() instanceof FociContent.Focus focus)) return;
            int rank = nextRank(focus, table.getItem(0));
            AspectList cost = FocalManipulator.cost(selected, rank);
            int row = 0;
            for (Aspect aspect : cost.getAspectsSorted()) {
                graphics.drawString(font, aspect.getName() + " " + cost.getAmount(aspect) / 100, 8, 8 + 10 * row++, 0xFFFFFF, false);
            }
            graphics.drawString(font, (rank * FocalManipulator.XP_MULT) + " levels", 8, 8 + 10 * row, 0x80FF20, false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            renderTooltip(graphics, mouseX, mouseY);
            int[] ids = offered();
            for (int i = 0; i < ids.length; i++) {
                FociContent.UpgradeType type = FociContent.upgradeType(ids[i]);
                int x = leftPos + ICONS_X + 16 * i, y = topPos + ICONS_Y;
                if (type != null && mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                    graphics.renderComponentTooltip(font, List.of(Component.translatable(type.nameKey()),
                            Component.translatable(type.textKey())), mouseX, mouseY);
                }
            }
        }

        /** An icon click selects that upgrade; the button starts the selected one. */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            int[] ids = offered();
            for (int i = 0; i < ids.length; i++) {
                int x = leftPos + ICONS_X + 16 * i, y = topPos + ICONS_Y;
                if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                    selected = ids[i];
                    return true;
                }
            }
            if (selected >= 0 && mouseX >= leftPos + BUTTON_X && mouseX < leftPos + BUTTON_X + 16
                    && mouseY >= topPos + BUTTON_Y && mouseY < topPos + BUTTON_Y + 16) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, selected);
                selected = -1;
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
    }
}
