/*
 * Runs a scripted creative-mode gameplay check on the client tick, only when the system property
 * tc4modern.creativeGameplayAuditOnly is true. At tick 40 the client queues prepare on the
 * integrated server, which builds a stone test floor, places several block items and 128 seeded
 * aura nodes, equips the player and then sets ready. Later fixed ticks open the creative
 * inventory, move the real mouse through MouseHandler's private onMove, and verify the hover scan,
 * the server's debug command, the aspect tooltip and the Baubles screen. Errors in server-thread
 * tasks are stored in failure and rethrown on the next client tick, while check throws at once on
 * the client.
 */
package dev.dalmetec.tc4modern;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

// @formatter:off
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class CreativeGameplayAudit {
  /**
   * Counts client ticks only while a player and level exist; the gaps between the fixed tick
   * numbers below give server tasks and screen changes time to finish before the next check.
   */
  static int ticks;
  /**
   * ready and debugged are written on the server thread and read on the client thread, which is
   * why they are volatile.
   */
  static volatile boolean ready, debugged;
  /**
   * Holds the text of a Throwable caught in a server-thread task; once non-null, the next client
   * tick stops the game and throws it.
   */
  static volatile String failure;
  /**
   * Centre of the test area; prepare clears a 9 by 9 block column around it.
   */
  static final BlockPos POS = new BlockPos(35, 180, 35);

  /**
   * Throws to abort the current step on a false condition; otherwise prints a PASS line, so the
   * log shows how far the run got.
   */
  static void check(boolean ok, String text) {
    if (!ok) throw new IllegalStateException("TC4_CREATIVE_GAME FAIL " + text);
    System.out.println("TC4_CREATIVE_GAME PASS " + text);
  }

  /**
   * Must run on the server thread and must finish before client tick 100, which fails unless ready
   * was set at the end.
   */
  static void prepare(ServerPlayer player) {
    var level = player.serverLevel();
    player.closeContainer();
    player.removeAllEffects();
    player.setHealth(player.getMaxHealth());
    player.setInvulnerable(true);
    player.setGameMode(GameType.CREATIVE);
    level.setDayTime(6000);
    // Lays stone at y -1 and air from y 0 to 4 for x and z in -4..4, so POS.below() is always
    // stone and every useOn below targets its top face to place at POS; flag 2 sends the change to
    // clients without neighbour updates.
    for (int x = -4; x <= 4; x++)
      for (int z = -4; z <= 4; z++)
        for (int y = -1; y <= 4; y++)
          level.setBlock(
              POS.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
    // Puts the player four blocks toward negative z from the centre of POS with yaw 0, which faces
    // positive z and so looks at POS.
    player.connection.teleport(35.5, 180, 31.5, 0, 0);

    for (var id :
        List.of(
            "greatwood_leaves", "flux_goo", "flux_gas", "taint", "taint_soil", "taint_fibres", "taint_grass",
            "taint_plant", "taint_spore")) {
      // Empties POS before each placement so the block checked afterwards comes from this item
      // only.
      level.removeBlock(POS, false);
      var item = BuiltInRegistries.ITEM.get(AlchemyContent.id(id));
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
      var result = player.getMainHandItem()
          .useOn(new UseOnContext(
              player,
              InteractionHand.MAIN_HAND,
              new BlockHitResult(
                  POS.below().getCenter().add(0, 0.5, 0), Direction.UP, POS.below(), false)));
      // The cast to BlockItem requires each listed id to be a block item; any other item fails the
      // run with a ClassCastException.
      check(
          result.consumesAction() && level.getBlockState(POS).is(((BlockItem) item).getBlock()),
          "new creative block form places: " + id);
      if (item instanceof CreativeBlocks.Variant variant)
        check(
            level.getBlockState(POS).getValue(variant.property) == variant.value,
            "original block variant preserved: " + id);
      // Only taint_soil has its aspects checked, against exactly terra 1 and vitium 3.
      if (id.equals("taint_soil"))
        check(
            RecipeAspects.get(new ItemStack(item), level)
                .equals(Map.of("terra", 1, "vitium", 3)),
            "new tainted soil retains original aspects");
    }

    // Distinct aspect signatures, node types and modifiers seen across the 128 placements.
    var variants = new HashSet<String>();
    var types = new HashSet<String>();
    var modifiers = new HashSet<String>();
    for (int i = 0; i < 128; i++) {
      level.removeBlock(POS, false);
      // Seeding the level random makes each placement repeatable: i from 0 to 127 gives seeds 8300
      // to 8427.
      level.random.setSeed(8300 + i);
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TC4Modern.AURA_NODE_ITEM.get()));
      var result = player.getMainHandItem()
          .useOn(new UseOnContext(
              player,
              InteractionHand.MAIN_HAND,
              new BlockHitResult(
                  POS.below().getCenter().add(0, 0.5, 0), Direction.UP, POS.below(), false)));
      check(result.consumesAction() && level.getBlockEntity(POS) instanceof AuraNodeEntity, "creative BlockItem places node " + i);
      var node = (AuraNodeEntity) level.getBlockEntity(POS);
      var aspects = node.reservoir.aspects;
      check(aspects.size() > 0 && aspects.visSize() > 0, "generated node has aspects");
      check(
          Arrays.stream(aspects.getAspects())
              .allMatch(a -> aspects.getAmount(a) == node.reservoir.aspectsBase.getAmount(a)),
          "base reservoir initialized");
      // Sorting the tag=amount pairs before joining makes the signature independent of aspect
      // order, so two nodes with equal contents count once.
      variants.add(Arrays.stream(aspects.getAspects())
          .map(a -> a.getTag() + "=" + aspects.getAmount(a))
          .sorted()
          .collect(Collectors.joining(",")));
      types.add(node.nodeType.name());
      modifiers.add(String.valueOf(node.reservoir.modifier));
    }
    // Requires more than 80 of the 128 signatures to differ and at least two distinct node types
    // and two distinct modifiers.
    check(
        variants.size() > 80
            && types.size() > 1
            && modifiers.size() > 1,
        "128 placements vary aspects, node type and modifier: "
            + variants.size()
            + " / "
            + types
            + " / "
            + modifiers);

    level.removeBlock(POS, false);
    var stack = new ItemStack(TC4Modern.AURA_NODE_ITEM.get());
    // Writes an AspectList of 73 Air into the stack's custom data; the placed node must keep
    // exactly 73 Air instead of random aspects.
    CustomData.update(
        DataComponents.CUSTOM_DATA,
        stack,
        tag -> new AspectList().add(Aspect.AIR, 73).writeToNBT(tag));
    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    stack.useOn(new UseOnContext(
        player,
        InteractionHand.MAIN_HAND,
        new BlockHitResult(POS.below().getCenter().add(0, 0.5, 0), Direction.UP, POS.below(), false)));
    check(
        ((AuraNodeEntity) level.getBlockEntity(POS)).reservoir.aspects.getAmount(Aspect.AIR) == 73,
        "explicit node aspect component retained");
    level.removeBlock(POS, false);
    // Leaves a random node at POS for the tick 100 screenshot.
    AuraNodeFeature.createRandomNodeAt(level, POS, level.random, false, false, false);
    player.getInventory().clearContent();
    player.getInventory().setItem(0, new ItemStack(TC4Modern.THAUMOMETER.get()));
    player.getInventory().setItem(1, new ItemStack(TC4Modern.SHARD_ORE_ITEMS.get(0).get(), 64));
    player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TC4Modern.GOGGLES.get()));
    // Drops the stored knowledge before discoverAll, so the scan checked at tick 160 cannot come
    // from an earlier run.
    player.getPersistentData().remove("tc4modern_knowledge");
    ResearchKnowledge.discoverAll(player.getPersistentData());
    ThaumometerItem.sync(player, "");
    // The sync and broadcast push the rewritten knowledge and inventory to the client before the
    // screen steps begin.
    player.inventoryMenu.broadcastChanges();
    // Set last, so tick 100 sees ready only if every check above passed.
    ready = true;
  }

  /**
   * Moves the real cursor to a slot's centre: the creative screen is 195 by 136 GUI units and
   * centred, and +8 is half a 16-unit slot; the GUI point is scaled to window pixels and fed to
   * MouseHandler's private onMove. For a 480-unit-wide GUI in a 960-pixel window and slot x 9:
   * (480-195)/2 + 9 + 8 = 159.5, giving pixel 319.
   */
  static void hover(Minecraft mc, int slot) {
    var screen = (CreativeModeInventoryScreen) mc.screen;
    var target = screen.getMenu().getSlot(slot);
    double x = (screen.width - 195) / 2.0 + target.x + 8;
    double y = (screen.height - 136) / 2.0 + target.y + 8;
    try {
      var callback = MouseHandler.class.getDeclaredMethod("onMove", long.class, double.class, double.class);
      callback.setAccessible(true);
      callback.invoke(
          mc.mouseHandler,
          mc.getWindow().getWindow(),
          x * mc.getWindow().getScreenWidth() / screen.width,
          y * mc.getWindow().getScreenHeight() / screen.height);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    // Every other run skips this handler entirely.
    if (!Boolean.getBoolean("tc4modern.creativeGameplayAuditOnly")) return;
    var mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) return;
    if (failure != null) {
      mc.stop();
      throw new IllegalStateException(failure);
    }
    ticks++;
    var server = mc.getSingleplayerServer();
    var uuid = mc.player.getUUID();
    // The player is looked up by UUID on the server because the client player object is not the
    // ServerPlayer that prepare needs.
    if (ticks == 40)
      server.execute(() -> {
        try {
          prepare(server.getPlayerList().getPlayer(uuid));
        } catch (Throwable thrown) {
          failure = thrown.toString();
          thrown.printStackTrace();
        }
      });
    if (ticks == 100) {
      check(ready, "server fixture ready");
      LiquidDeathAudit.shot(mc, "creative-random-node.png");
      // Opens the creative screen and selects the Thaumcraft tab through its private selectTab,
      // then hovers slot 46 while the thaumometer is carried on the cursor.
      mc.setScreen(new CreativeModeInventoryScreen(
          mc.player, mc.player.connection.enabledFeatures(), false));
      var screen = (CreativeModeInventoryScreen) mc.screen;
      try {
        var select = CreativeModeInventoryScreen.class.getDeclaredMethod("selectTab", CreativeModeTab.class);
        select.setAccessible(true);
        select.invoke(screen, TC4Modern.THAUMCRAFT_TAB.get());
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
      mc.player.containerMenu.setCarried(new ItemStack(TC4Modern.THAUMOMETER.get()));
      hover(mc, 46);
    }
    if (ticks == 110) {
      var screen = (CreativeModeInventoryScreen) mc.screen;
      // Slot 46 must be under the mouse and the scanner still carried, so the scan checked at tick
      // 160 came from this hover.
      check(
          screen.getSlotUnderMouse() != null && screen.getSlotUnderMouse().index == 46,
          "real creative cursor hovers hotbar ore");
      check(
          mc.player.containerMenu.getCarried().is(TC4Modern.THAUMOMETER.get()),
          "creative client cursor holds scanner");
    }
    if (ticks == 160) {
      var ore = new ItemStack(TC4Modern.SHARD_ORE_ITEMS.get(0).get());
      check(
          ResearchKnowledge.isScanned(
              ClientKnowledge.knowledge,
              ScanTarget.item(ore, mc.level).knowledgeKey()),
          "creative scan completed through actual hover packets");
      LiquidDeathAudit.shot(mc, "creative-scanned-ore.png");
      // Confirms on the server thread that the scan was saved under the same knowledge key, then
      // runs tc debug all at permission level 4; the dispatcher must return 1.
      server.execute(() -> {
        try {
          var player = server.getPlayerList().getPlayer(uuid);
          check(
              player
                  .getPersistentData()
                  .getCompound("tc4modern_knowledge")
                  .getCompound("scanned")
                  .getBoolean(
                      ScanTarget.item(ore, player.level()).knowledgeKey()),
              "creative scan stored on server");
          check(
              server.getCommands()
                      .getDispatcher()
                      .execute("tc debug all", player.createCommandSourceStack().withPermission(4))
                  == 1,
              "actual debug command succeeds");
          debugged = true;
        } catch (Throwable thrown) {
          failure = thrown.toString();
          thrown.printStackTrace();
        }
      });
    }
    if (ticks == 200) {
      check(debugged, "debug command finished");
      // Every registered item except air, and every stack from the creative tab, must be scanned
      // after the debug command, while the made-up node and entity keys must stay unscanned.
      int covered = 0;
      for (var item : BuiltInRegistries.ITEM) {
        if (item == Items.AIR) continue;
        check(
            ResearchKnowledge.isScanned(
                ClientKnowledge.knowledge,
                ScanTarget.item(new ItemStack(item), mc.level).knowledgeKey()),
            "debug scanned " + BuiltInRegistries.ITEM.getKey(item));
        covered++;
      }
      for (var item : CheatSheetAudit.tab())
        check(
            ResearchKnowledge.isScanned(
                ClientKnowledge.knowledge,
                ScanTarget.item(item, mc.level).knowledgeKey()),
            "debug covers creative variants");
      check(
          !ItemAspectOverlay.tags(
                  new ItemStack(Items.DIAMOND), mc.level, ClientKnowledge.knowledge)
              .isEmpty(),
          "debug immediately exposes item aspect tags");
      check(
          !ResearchKnowledge.isScanned(ClientKnowledge.knowledge, "node:never-scanned")
              && !ResearchKnowledge.isScanned(ClientKnowledge.knowledge, "entity:never-scanned"),
          "debug item scan flag does not scan unseen nodes/entities");
      // Empties the cursor and turns on aspect display before hovering again, so the tooltip drawn
      // by tick 225 has aspect tags.
      mc.player.containerMenu.setCarried(ItemStack.EMPTY);
      WarpClientConfig.DISPLAY_ASPECTS.set(true);
      hover(mc, 46);
      System.out.println("TC4_CREATIVE_GAME debug covers " + covered + " registered items");
    }
    if (ticks == 225) {
      check(
          !ItemAspectOverlay.last.isEmpty()
              && ItemAspectOverlay.last.stream().allMatch(ItemAspectOverlay.Tag::known),
          "actual creative tooltip renders known aspects after debug");
      LiquidDeathAudit.shot(mc, "creative-debug-aspects.png");
      // Closes the inventory and asks the server to open the Baubles container.
      mc.player.closeContainer();
      mc.setScreen(null);
      PacketDistributor.sendToServer(BaublesNetwork.Open.INSTANCE);
    }
    if (ticks == 260) {
      check(mc.screen instanceof BaublesScreen, "actual Baubles screen opens");
      // subList(9, 13) covers container slots 9 to 12, the four accessory slots, which must all be
      // empty.
      check(
          mc.player.containerMenu.slots.subList(9, 13).stream()
              .allMatch(s -> s.getItem().isEmpty()),
          "four empty accessory slots visible");
      LiquidDeathAudit.shot(mc, "baubles-empty-icons.png");
      System.out.println("TC4_CREATIVE_GAME ALL PASS");
      mc.stop();
    }
  }
}
// @formatter:on
