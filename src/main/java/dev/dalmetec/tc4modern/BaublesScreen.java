/*
 * Client screen for BaublesMenu, plus the input wiring that opens and closes it. Pressing the key
 * (B by default) with no screen open, or clicking the small button added to the vanilla inventory
 * screen, sends Open to the server; the server opens the menu and the client shows the screen
 * registered in ClientSetup. The same key closes this screen, and its own toggle button returns to
 * the vanilla inventory. Both buttons draw their sprites from the same background texture.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BaublesScreen extends EffectRenderingInventoryScreen<BaublesMenu> {
    static final ResourceLocation BACKGROUND =
            AlchemyContent.id("textures/gui/baubles_expanded_inventory.png");

    public BaublesScreen(BaublesMenu menu, Inventory inventory, Component title) {
        // The title argument is ignored; the crafting label is always shown, placed above the 2x2
        // grid at 106,16.
        super(menu, inventory, Component.translatable("container.crafting"));
        titleLabelX = 106;
        titleLabelY = 16;
    }

    @Override
    protected void init() {
        super.init();
        // false: this button leads back to the normal inventory.
        addRenderableWidget(new ToggleButton(this, false));
    }

    @Override
    protected void renderLabels(GuiGraphics gui, int mouseX, int mouseY) {
        // Only the title is drawn; the player inventory gets no label.
        gui.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
        super.render(gui, mouseX, mouseY, partial);
        // Tooltips are drawn after everything else, so they sit above the slots and the player
        // model.
        renderTooltip(gui, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partial, int mouseX, int mouseY) {
        gui.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        // Draws the player model in the box from 26,8 to 75,78 relative to the screen, at scale
        // 30, turned toward the mouse.
        InventoryScreen.renderEntityInInventoryFollowsMouse(
                gui, leftPos + 26, topPos + 8, leftPos + 75, topPos + 78,
                30, 0.0625F, mouseX, mouseY, minecraft.player);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The opening key also closes the screen. It is checked before super, so super never
        // handles it.
        if (Client.KEY.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    static final class ToggleButton extends Button {
        private final AbstractContainerScreen<?> screen;

        /**
         * true sends Open from the vanilla inventory; false returns from this screen to the
         * vanilla inventory.
         */
        ToggleButton(AbstractContainerScreen<?> screen, boolean toBaubles) {
            super(
                    screen.getGuiLeft() + 66,
                    screen.getGuiTop() + 9,
                    10,
                    10,
                    Component.translatable(toBaubles ? "button.tc4modern.baubles" : "button.tc4modern.normal"),
                    button -> {
                        if (toBaubles) {
                            PacketDistributor.sendToServer(BaublesNetwork.Open.INSTANCE);
                        } else {
                            Client.backToInventory();
                        }
                    },
                    DEFAULT_NARRATION);
            this.screen = screen;
        }

        @Override
        protected void renderWidget(GuiGraphics gui, int mouseX, int mouseY, float partial) {
            // Follow the screen in case its position changed since construction.
            setX(screen.getGuiLeft() + 66);
            setY(screen.getGuiTop() + 9);
            RenderSystem.enableBlend();
            if (!isHovered()) {
                // Sprites are 10x10 at v 48: u 200 for the normal state and u 210 for hovered.
                gui.blit(BACKGROUND, getX(), getY(), 200, 48, 10, 10);
            } else {
                gui.blit(BACKGROUND, getX(), getY(), 210, 48, 10, 10);
                // On hover, the label is drawn centred just below the button.
                gui.drawCenteredString(
                        Minecraft.getInstance().font,
                        getMessage(),
                        getX() + 5,
                        getY() + height,
                        0xffffff);
            }
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class ClientSetup {
        @SubscribeEvent
        static void screens(RegisterMenuScreensEvent event) {
            event.register(BaublesMenu.TYPE.get(), BaublesScreen::new);
        }

        @SubscribeEvent
        static void keys(RegisterKeyMappingsEvent event) {
            event.register(Client.KEY);
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Client {
        static final KeyMapping KEY = new KeyMapping(
                "key.tc4modern.baubles",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_B,
                "key.categories.inventory");

        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            // Drains every queued press in one tick, so presses made while a screen is open are
            // consumed and have no effect.
            while (KEY.consumeClick()) {
                if (minecraft.player != null && minecraft.screen == null) {
                    PacketDistributor.sendToServer(BaublesNetwork.Open.INSTANCE);
                }
            }
        }

        @SubscribeEvent
        static void init(ScreenEvent.Init.Post event) {
            if (event.getScreen() instanceof InventoryScreen inventory) {
                // Adds the opening button to every vanilla inventory screen, at the same position
                // as the return button in this screen.
                event.addListener(new ToggleButton(inventory, true));
            }
        }

        static void backToInventory() {
            Minecraft minecraft = Minecraft.getInstance();
            // closeContainer ends the current menu on the server too; the vanilla inventory screen
            // then opens locally without a round trip.
            minecraft.player.closeContainer();
            minecraft.setScreen(new InventoryScreen(minecraft.player));
        }
    }
}
