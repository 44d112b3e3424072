/*
 * Handles the client side of hover scanning in container screens and draws its overlay. Each
 * client tick it requires an open container screen, the thaumometer on the cursor and a non-empty
 * slot under the mouse. When the menu, slot or item changes, it sends a start message and restarts
 * a counter, and on the 22nd tick over the same item it sends the finish message. If any of those
 * conditions fails, it sends a cancel message and resets the static hover state. After each screen
 * render it draws either the target's aspects, if client knowledge marks it scanned, or a progress
 * bar driven by the same counter, plus a timed status line.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
public final class InventoryScanning {
  @SubscribeEvent
  public static void recipes(RecipesUpdatedEvent event) {
    RecipeAspects.clear();
  }

  /**
   * A menu of -1 means nothing is being hovered; cancel only sends a message when this is set, so
   * idle ticks send nothing.
   */
  private static int menu = -1;
  private static int slot = -1;
  private static int ticks;
  private static ItemStack previous = ItemStack.EMPTY;

  /**
   * The cancel message uses slot -1, which the server treats as dropping its pending scan; it is
   * skipped when there is no server connection.
   */
  private static void cancel() {
    if (menu != -1 && Minecraft.getInstance().getConnection() != null) {
      PacketDistributor.sendToServer(new InventoryScanPayload(menu, -1, false));
    }
    menu = -1;
    slot = -1;
    ticks = 0;
    previous = ItemStack.EMPTY;
  }

  /**
   * Only creative screens pass the hovered stack itself; other screens leave the server to read
   * the slot from its own menu.
   */
  private static ItemStack creativeStack(AbstractContainerScreen<?> screen, ItemStack stack) {
    return screen instanceof CreativeModeInventoryScreen ? stack.copy() : ItemStack.EMPTY;
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null
            || !(mc.screen instanceof AbstractContainerScreen<?> screen)
            || !mc.player.containerMenu.getCarried().is(TC4Modern.THAUMOMETER.get())) {
      cancel();
      return;
    }
    Slot hovered = screen.getSlotUnderMouse();
    if (hovered == null || !hovered.hasItem()) {
      cancel();
      return;
    }
    int currentMenu = mc.player.containerMenu.containerId;
    // Comparing components as well as the item means a stack whose data changes in place restarts
    // the scan.
    if (menu != currentMenu || slot != hovered.index
            || !ItemStack.isSameItemSameComponents(previous, hovered.getItem())) {
      menu = currentMenu;
      slot = hovered.index;
      ticks = 0;
      previous = hovered.getItem().copy();
      PacketDistributor.sendToServer(new InventoryScanPayload(menu, slot, false,
              creativeStack(screen, previous)));
    }
    // Finish is sent exactly once, on the 22nd tick over one item, because later ticks count past
    // 22. The server still will not complete it until 20 game ticks have passed since the start.
    ticks++;
    if (ticks == 22)
      PacketDistributor.sendToServer(new InventoryScanPayload(menu, slot, true,
              creativeStack(screen, previous)));
  }

  @SubscribeEvent
  public static void render(ScreenEvent.Render.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null
            || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)
            || !mc.player.containerMenu.getCarried().is(TC4Modern.THAUMOMETER.get())) return;
    Slot hovered = screen.getSlotUnderMouse();
    if (hovered == null || !hovered.hasItem()) return;
    GuiGraphics gui = event.getGuiGraphics();
    int x = event.getMouseX() + 16;
    int y = event.getMouseY() + 20;
    ScanTarget target = ScanTarget.item(hovered.getItem(), mc.level);
    gui.pose().pushPose();
    // Raises the overlay to z 400 so it draws above the slot items.
    gui.pose().translate(0, 0, 400);
    int statusY = y + 20;
    if (ResearchKnowledge.isScanned(ClientKnowledge.knowledge, target.knowledgeKey())) {
      // Aspect cells are 28x20. Columns fit the screen width, clamped to between 1 and 8; for
      // example, a width of 100 gives 84/28 = 3 columns, and 10 aspects then need 4 rows. The
      // panel's start position is clamped to stay at least 8 pixels inside the screen.
      int columns = Math.max(1, Math.min(8, (screen.width - 16) / 28));
      int count = target.aspects().size();
      int rows = Math.max(1, (count + columns - 1) / columns);
      int startX = Math.max(8, Math.min(x, screen.width - Math.min(count, columns) * 28 - 8));
      int startY = Math.max(8, Math.min(y, screen.height - rows * 20 - 20));
      gui.fill(startX - 2, startY - 2, startX + Math.min(count, columns) * 28,
              startY + rows * 20 - 2, 0xCC241C35);
      statusY = startY + rows * 20;
      int index = 0;
      for (var entry : target.aspects().entrySet()) {
        x = startX + index % columns * 28;
        y = startY + index / columns * 20;
        index++;
        Aspect aspect = Aspect.getAspect(entry.getKey());
        int color = aspect.getColor();
        RenderSystem.setShaderColor(((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F,
                (color & 255) / 255F, 1F);
        gui.blit(ResourceLocation.fromNamespaceAndPath("tc4modern",
                        "textures/aspects/" + entry.getKey() + ".png"), x, y, 0F, 0F, 16, 16, 16, 16);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        gui.drawString(mc.font, Integer.toString(entry.getValue()), x + 17, y + 5, 0xFFFFFF);
      }
    } else {
      // A 42-pixel bar whose fill grows by 2 pixels per hover tick and stops at 40 pixels after 20
      // ticks.
      gui.fill(x, y, x + 42, y + 5, 0xCC241C35);
      gui.fill(x + 1, y + 1, x + 1 + Math.min(ticks, 20) * 2, y + 4, 0xFFB597E8);
    }
    // Status text shows until messageUntil on the nanoTime clock. A "missing:" status drops its
    // 8-character prefix and passes the rest as a translation argument; any other status is used
    // as the suffix of a hud.tc4modern translation key.
    if (!ClientKnowledge.status.isEmpty()
            && System.nanoTime() < ClientKnowledge.messageUntil) {
      MutableComponent status = ClientKnowledge.status.startsWith("missing:")
              ? Component.translatable("hud.tc4modern.missing",
              ClientKnowledge.status.substring(8))
              : Component.translatable("hud.tc4modern." + ClientKnowledge.status);
      // Clamped so the text stays within 8 pixels of the screen's right edge and at least 12
      // pixels above the bottom.
      int statusX = Math.max(8, Math.min(event.getMouseX() + 16,
              screen.width - mc.font.width(status) - 8));
      gui.drawString(mc.font, status, statusX, Math.min(statusY, screen.height - 12), 0xEADCB4);
    }
    gui.pose().popPose();
  }
}
