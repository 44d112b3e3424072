// Stand-in for net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory; while open it is the player's menu. Its menu shows the first 45 items of the selected tab
 * above the hotbar (menu slots 45..53); the cursor stack is the inventory menu's.
 */
public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public static final SimpleContainer CONTAINER = new SimpleContainer(45);
    public final FeatureFlagSet enabledFeatures;
    public final boolean displayOperatorCreativeTab;
    public CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        player.containerMenu = this.menu;
        this.enabledFeatures = enabledFeatures;
        this.displayOperatorCreativeTab = displayOperatorCreativeTab;
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    /** Shows the tab: builds its contents for the player's level and fills the item slots from the top. */
    public void selectTab(CreativeModeTab tab) {
        // Every tab is filled from its display items here, with no scrolling; in Minecraft the
        // survival inventory tab shows the player's own slots instead.
        selectedTab = tab;
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(enabledFeatures, displayOperatorCreativeTab,
                menu.player.level().registryAccess()));
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
        for (int i = 0; i < CONTAINER.getContainerSize(); i++) {
            CONTAINER.setItem(i, i < menu.items.size() ? menu.items.get(i).copy() : ItemStack.EMPTY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();
        public final AbstractContainerMenu inventoryMenu;
        public final Player player;

        public ItemPickerMenu(Player player) {
            super(null, 0);
            this.inventoryMenu = player.inventoryMenu;
            this.player = player;
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) {
                    addSlot(new Slot(CONTAINER, row * 9 + column, 9 + column * 18, 18 + row * 18));
                }
            }
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(player.getInventory(), column, 9 + column * 18, 112));
            }
        }

        @Override
        public ItemStack getCarried() {
            return inventoryMenu.getCarried();
        }

        @Override
        public void setCarried(ItemStack stack) {
            inventoryMenu.setCarried(stack);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Does nothing here; in Minecraft, shift-clicking one of the nine hotbar slots empties
            // it.
            return ItemStack.EMPTY;
        }
    }
}
