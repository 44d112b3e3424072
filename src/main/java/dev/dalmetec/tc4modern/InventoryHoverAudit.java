/*
 * Runs a scripted client-side audit, active only when the system property
 * tc4modern.inventoryHoverAuditOnly is true, that walks the game through a fixed schedule of tick
 * counts. The client tick handler counts ticks and, at set counts, queues setup and checks onto
 * the integrated server thread, opens the inventory, clicks slots and moves the real mouse. It
 * asserts results through check, which throws on failure and otherwise prints a pass line. Static
 * fields carry state across ticks, and the volatile flags are written by server-thread tasks and
 * read later by the client. The land handler pins the local player to the ground while hover
 * frames are sampled, and the run ends by stopping the client.
 */
package dev.dalmetec.tc4modern;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
public final class InventoryHoverAudit {
  /**
   * Client tick counter that drives the whole schedule; land also reads it to decide when to pin
   * the player.
   */
  static int ticks;
  static int samples;
  /**
   * Counts sampled frames in which the player reported being on the ground; the check at tick 110
   * needs more than 10.
   */
  static int grounded;
  static volatile boolean prepared;
  static volatile boolean delayed;
  static volatile boolean serverScan;
  /**
   * Centre of the test area: prepare lays a 7x7 stone floor one block below it and clears four
   * layers of air above that floor.
   */
  static final BlockPos POS = new BlockPos(35, 120, 35);

  /**
   * Throws on failure so the run stops at the first broken expectation; otherwise logs a PASS line
   * with the message.
   */
  static void check(boolean condition, String message) {
    if (!condition) throw new IllegalStateException("TC4_INV_HOVER FAIL " + message);
    System.out.println("TC4_INV_HOVER PASS " + message);
  }

  /**
   * Runs on the server thread (queued at tick 40) and resets the player to a known survival state.
   * Hotbar item 0 (the thaumometer) and item 1 (cobblestone) appear as slots 36 and 37 of the
   * player inventory menu, which the later click and hover calls target. Knowledge is removed and
   * then reinitialized, so cobblestone starts out unscanned.
   */
  static void prepare(ServerPlayer player) {
    player.removeAllEffects();
    player.setHealth(player.getMaxHealth());
    player.getFoodData().setFoodLevel(20);
    player.setGameMode(GameType.SURVIVAL);
    player.closeContainer();
    player.getInventory().clearContent();
    player.getInventory().setItem(0, new ItemStack(TC4Modern.THAUMOMETER.get()));
    player.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE));
    player.getPersistentData().remove("tc4modern_knowledge");
    ResearchKnowledge.initialize(player.getPersistentData());
    ThaumometerItem.sync(player, "");
    for (int x = -3; x <= 3; x++)
      for (int z = -3; z <= 3; z++)
        for (int y = -1; y <= 3; y++)
          player.serverLevel().setBlock(POS.offset(x, y, z),
                  (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
    // The harness is switched on only after the fueled chest item is equipped and the player is
    // teleported; prepared is set last, once every step has run.
    player.setItemSlot(EquipmentSlot.CHEST, HoverHarnessAudit.fueled(player, 20));
    player.getAbilities().mayfly = false;
    player.connection.teleport(POS.getX() + 0.5, POS.getY(), POS.getZ() + 0.5, 0, 0);
    HoverHarness.set(player, true);
    prepared = true;
  }

  /**
   * Left-button PICKUP on the open menu: on slot 36 the first call lifts the thaumometer onto the
   * cursor, and a second call puts it back.
   */
  static void click(Minecraft mc, int slot) {
    mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId,
            slot, 0, ClickType.PICKUP, mc.player);
  }

  /**
   * Puts the real cursor over a slot's centre. The inventory background is 176x166 and centred,
   * and slot positions mark a 16-pixel square, so +8 reaches its middle. For example, a screen
   * width of 480 and a target.x of 8 give (480-176)/2 + 8 + 8 = 168.
   */
  static void hover(Minecraft mc, int slot) {
    InventoryScreen screen = (InventoryScreen) mc.screen;
    Slot target = mc.player.containerMenu.getSlot(slot);
    double x = (screen.width - 176) / 2D + target.x + 8;
    double y = (screen.height - 166) / 2D + target.y + 8;
    // An open recipe book shifts the inventory layout, so the book is closed and the screen
    // rebuilt before the coordinates are recomputed.
    if (screen.getRecipeBookComponent().isVisible()) {
      screen.getRecipeBookComponent().toggleVisibility();
      mc.setScreen(new InventoryScreen(mc.player));
      screen = (InventoryScreen) mc.screen;
      x = (screen.width - 176) / 2D + target.x + 8;
      y = (screen.height - 166) / 2D + target.y + 8;
    }
    try {
      // GUI coordinates are scaled up to window pixels and passed to MouseHandler's private
      // onMove, so vanilla hover detection sees a real mouse position.
      Method move = MouseHandler.class.getDeclaredMethod("onMove", long.class, double.class, double.class);
      move.setAccessible(true);
      move.invoke(mc.mouseHandler, mc.getWindow().getWindow(),
              x * mc.getWindow().getScreenWidth() / (double) screen.width,
              y * mc.getWindow().getScreenHeight() / (double) screen.height);
    } catch (ReflectiveOperationException error) {
      throw new RuntimeException(error);
    }
  }

  /**
   * Only acts in audit mode, for the local player, from tick 63 through 105, which starts two
   * ticks before the sampling window. Each player tick it resets the position to the centre of
   * POS, applies a slight downward velocity and marks the player on ground.
   */
  @SubscribeEvent
  static void land(PlayerTickEvent.Pre tick) {
    if (!Boolean.getBoolean("tc4modern.inventoryHoverAuditOnly")
            || !(tick.getEntity() instanceof LocalPlayer player)
            || ticks < 63 || ticks > 105) return;
    player.setPos(POS.getX() + 0.5, POS.getY(), POS.getZ() + 0.5);
    player.setDeltaMovement(0, -0.01, 0);
    player.setOnGround(true);
  }

  /**
   * Called once per sampled tick. Flight must remain on while the player stands on the ground, and
   * the FOV modifier must hold at 1.1 within 0.001, so any oscillation between frames fails
   * immediately.
   */
  static void checkFrame(Minecraft mc) {
    if (mc.player.onGround()) grounded++;
    if (!mc.player.getAbilities().flying)
      throw new IllegalStateException("TC4_INV_HOVER FAIL landing disabled paid flight at tick " + ticks);
    float fov = mc.player.getFieldOfViewModifier();
    if (Math.abs(fov - 1.1F) > 0.001F)
      throw new IllegalStateException("TC4_INV_HOVER FAIL unstable FOV=" + fov);
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post pulse) {
    if (!Boolean.getBoolean("tc4modern.inventoryHoverAuditOnly")) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null) return;
    IntegratedServer server = mc.getSingleplayerServer();
    UUID id = mc.player.getUUID();
    ticks++;
    if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
    // The server player is looked up by UUID on the server thread, since prepare changes
    // server-side state.
    if (ticks == 40) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
    if (ticks == 65) System.out.println("TC4_INV_HOVER state alive=" + mc.player.isAlive()
            + " active=" + HoverHarness.active(mc.player)
            + " flying=" + mc.player.getAbilities().flying
            + " armor=" + HoverHarness.chest(mc.player)
            + " fuel=" + HoverHarness.fuel(HoverHarness.jar(HoverHarness.chest(mc.player), mc.player.registryAccess())));
    // Ticks 65 through 105 inclusive give exactly 41 samples, which is the count the check at tick
    // 110 expects.
    if (ticks >= 65 && ticks <= 105) {
      checkFrame(mc);
      samples++;
    }
    if (ticks == 110) {
      check(prepared && samples == 41 && grounded > 10,
              "paid hover stays flying on ground across41frames without FOV oscillation: prepared="
                      + prepared + " samples=" + samples + " grounded=" + grounded);
      mc.setScreen(new InventoryScreen(mc.player));
    }
    // With the thaumometer on the cursor, hovering slot 37 (cobblestone) lets InventoryScanning
    // send the start message on its next client tick.
    if (ticks == 120) {
      click(mc, 36);
      hover(mc, 37);
    }
    if (ticks == 126) hover(mc, 37);
    if (ticks == 128) {
      check(mc.player.containerMenu.getCarried().is(TC4Modern.THAUMOMETER.get()),
              "real inventory click holds thaumometer on cursor");
      check(((InventoryScreen) mc.screen).getSlotUnderMouse() != null
              && ((InventoryScreen) mc.screen).getSlotUnderMouse().index == 37,
              "real cursor hovers inventory target: hovered=" + (((InventoryScreen) mc.screen).getSlotUnderMouse() == null
                      ? "null" : ((InventoryScreen) mc.screen).getSlotUnderMouse().index)
                      + " mouse=" + mc.mouseHandler.xpos() + "," + mc.mouseHandler.ypos());
      // The start key proves the start message reached the server. Pushing the start time 15 ticks
      // into the future means the finish the client sends about 22 ticks after hovering is
      // accepted but cannot complete. The server's per-tick completion then awards the scan about
      // 35 ticks after this point, well before tick 180.
      server.execute(() -> {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        check(player.getPersistentData().contains("tc4_inventory_start"),
                "real hover sends start packet");
        player.getPersistentData().putLong("tc4_inventory_start", player.level().getGameTime() + 15);
        delayed = true;
      });
    }
    // The scan is confirmed twice: in the client's synced knowledge and, on the server thread, in
    // the player's persistent knowledge.
    if (ticks == 180) {
      String key = ScanTarget.item(new ItemStack(Items.COBBLESTONE), mc.level).knowledgeKey();
      check(delayed && ClientKnowledge.knowledge.getCompound("scanned")
                      .getBoolean(key),
              "early finish eventually scans and syncs aspects instead of stalling");
      LiquidDeathAudit.shot(mc, "inventory-scan-fixed.png");
      server.execute(() -> {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        check(player.getPersistentData().getCompound("tc4modern_knowledge")
                        .getCompound("scanned").getBoolean(key),
                "server records inventory scan");
        serverScan = true;
      });
    }
    // Clicking slot 36 again puts the thaumometer back into the hotbar before the screen closes,
    // and InventoryScanning then cancels its hover state.
    if (ticks == 190) {
      click(mc, 36);
      mc.player.closeContainer();
      mc.setScreen(null);
    }
    // Sets up a pending, already finished scan of a dirt stack in slot 37 that started 25 ticks
    // ago, which is past the 20-tick threshold. It then empties the cursor and runs the tick
    // handler directly. Without the thaumometer on the cursor, target resolves to null, so
    // complete clears the pending keys and records no scan.
    if (ticks == 200) {
      check(serverScan, "server scan check completed");
      server.execute(() -> {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        player.inventoryMenu.setCarried(new ItemStack(TC4Modern.THAUMOMETER.get()));
        player.inventoryMenu.getSlot(37).set(new ItemStack(Items.DIRT));
        CompoundTag data = player.getPersistentData();
        data.putInt("tc4_inventory_menu", 0);
        data.putInt("tc4_inventory_slot", 37);
        data.putString("tc4_inventory_target",
                ScanTarget.item(new ItemStack(Items.DIRT), player.level()).identity());
        data.putLong("tc4_inventory_start", player.level().getGameTime() - 25);
        data.putBoolean("tc4_inventory_finish", true);
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        InventoryScanPayload.tick(
                new PlayerTickEvent.Post(player));
        check(!data.contains("tc4_inventory_start") && !data.getCompound(
                        "tc4modern_knowledge").getCompound("scanned")
                        .getBoolean(ScanTarget.item(new ItemStack(Items.DIRT), player.level()).knowledgeKey()),
                "removing scanner cancels pending scan");
        HoverHarness.set(player, false);
      });
    }
    if (ticks == 225) {
      check(!HoverHarness.active(mc.player) && !mc.player.getAbilities().flying,
              "switching off harness restores grounded vanilla state");
      LiquidDeathAudit.shot(mc, "hover-landing-fixed.png");
    }
    // Puts a levitator in the selected hotbar slot and reads its baked model's transforms, which
    // must match the standard block scales of 0.4 in first person and 0.375 in third person.
    if (ticks == 230) {
      mc.player.getInventory().setItem(0, new ItemStack(Levitator.BLOCK.get()));
      mc.player.getInventory().selected = 0;
      BakedModel baked = mc.getItemRenderer().getModel(
              mc.player.getMainHandItem(), mc.level, mc.player, 0);
      var transforms = baked.getTransforms();
      check(Math.abs(transforms.firstPersonRightHand.scale.x() - 0.4F) < 0.001F
              && Math.abs(transforms.thirdPersonRightHand.scale.x() - 0.375F) < 0.001F,
              "levitator inherits standard first/third person block scale");
    }
    if (ticks == 245) LiquidDeathAudit.shot(mc, "levitator-hand-fixed.png");
    if (ticks == 255) {
      System.out.println("TC4_INV_HOVER ALL PASS");
      mc.stop();
    }
  }
}
