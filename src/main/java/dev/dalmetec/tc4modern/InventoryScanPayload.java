/*
 * Defines the client-to-server message for scanning an item by hovering over a slot while the
 * thaumometer is on the cursor, and runs the server side of that scan. A start message stores the
 * menu id, slot, target identity, game time and any creative stack in the player's persistent
 * data. A finish message only sets a finish flag if those values still match. complete then
 * re-resolves the target on each server player tick and awards the scan once 20 game ticks have
 * passed since the start, clearing the pending keys when the scan succeeds or anything no longer
 * matches.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "tc4modern")
public record InventoryScanPayload(int menuId, int slot, boolean finish, ItemStack creativeStack)
        implements CustomPacketPayload {
  /**
   * Messages without a creative stack make target read the item from the player's open menu
   * instead.
   */
  public InventoryScanPayload(int menuId, int slot, boolean finish) {
    this(menuId, slot, finish, ItemStack.EMPTY);
  }

  public static final CustomPacketPayload.Type<InventoryScanPayload> TYPE =
          new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tc4modern",
                  "inventory_scan"));
  /**
   * Wire order is menuId, slot, finish, then an optional stack that may be empty; it must match
   * the constructor's parameter order.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScanPayload> CODEC =
          StreamCodec.composite(ByteBufCodecs.VAR_INT, InventoryScanPayload::menuId,
                  ByteBufCodecs.VAR_INT, InventoryScanPayload::slot,
                  ByteBufCodecs.BOOL, InventoryScanPayload::finish,
                  ItemStack.OPTIONAL_STREAM_CODEC, InventoryScanPayload::creativeStack,
                  InventoryScanPayload::new);

  @Override
  public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  public static void handle(InventoryScanPayload payload, IPayloadContext context) {
    if (!(context.player() instanceof ServerPlayer player)) return;
    CompoundTag data = player.getPersistentData();
    // A negative slot is the cancel signal sent by the client, and it drops any pending scan.
    if (payload.slot < 0) {
      clear(player);
      return;
    }
    ScanTarget target = target(player, payload.menuId, payload.slot, payload.creativeStack);
    if (target == null) {
      clear(player);
      return;
    }
    // A start message replaces any earlier pending scan, restarts the clock and drops the finish
    // flag. The creative stack is stored so complete can rebuild the same target later.
    if (!payload.finish) {
      if (!payload.creativeStack.isEmpty()) {
        data.put("tc4_inventory_creative",
                payload.creativeStack.saveOptional(player.registryAccess()));
      } else data.remove("tc4_inventory_creative");
      data.putInt("tc4_inventory_menu", payload.menuId);
      data.putInt("tc4_inventory_slot", payload.slot);
      data.putString("tc4_inventory_target", target.identity());
      data.putLong("tc4_inventory_start", player.level().getGameTime());
      data.remove("tc4_inventory_finish");
      return;
    }
    // A finish that does not match the pending menu, slot and target identity is ignored without
    // clearing, so a stale finish cannot complete a different scan.
    if (!data.contains("tc4_inventory_start")
            || data.getInt("tc4_inventory_menu") != payload.menuId
            || data.getInt("tc4_inventory_slot") != payload.slot
            || !data.getString("tc4_inventory_target").equals(target.identity())) return;
    data.putBoolean("tc4_inventory_finish", true);
    // Completion is tried right away; if fewer than 20 game ticks have passed, the per-tick
    // handler finishes it later.
    complete(player);
  }

  /**
   * Returns null for any invalid request. A creative stack is accepted only from a creative player
   * in menu 0. Otherwise the open menu must have the given id and still be valid, the cursor must
   * hold the thaumometer, and the slot must be in range and non-empty.
   */
  private static ScanTarget target(ServerPlayer player, int id, int slot, ItemStack creativeStack) {
    if (!creativeStack.isEmpty()) {
      return player.isCreative() && id == 0 && slot >= 0
              ? ScanTarget.item(creativeStack, player.level()) : null;
    }
    AbstractContainerMenu menu = player.containerMenu;
    if (menu.containerId != id || !menu.stillValid(player)
            || !menu.getCarried().is(TC4Modern.THAUMOMETER.get())
            || slot < 0 || slot >= menu.slots.size()) return null;
    ItemStack stack = menu.getSlot(slot).getItem();
    return stack.isEmpty() ? null : ScanTarget.item(stack, player.level());
  }

  /**
   * The menu, slot and target keys are left in place; they have no effect because complete needs
   * the finish flag and a finish message needs the start key.
   */
  static void clear(ServerPlayer player) {
    CompoundTag data = player.getPersistentData();
    data.remove("tc4_inventory_start");
    data.remove("tc4_inventory_finish");
    data.remove("tc4_inventory_creative");
  }

  @SubscribeEvent
  public static void tick(PlayerTickEvent.Post event) {
    if (event.getEntity() instanceof ServerPlayer player) complete(player);
  }

  /**
   * Re-resolves the target from the stored keys, so moving the item, dropping the thaumometer or
   * closing the menu cancels the scan. A missing creative tag parses to an empty stack, which
   * selects the menu path.
   */
  private static void complete(ServerPlayer player) {
    CompoundTag data = player.getPersistentData();
    if (!data.getBoolean("tc4_inventory_finish")) return;
    ScanTarget target = target(player, data.getInt("tc4_inventory_menu"),
            data.getInt("tc4_inventory_slot"),
            ItemStack.parseOptional(player.registryAccess(),
                    data.getCompound("tc4_inventory_creative")));
    if (target == null || !data.getString("tc4_inventory_target").equals(target.identity())) {
      clear(player);
      return;
    }
    // For example, a start at 1000 waits through 1019 and completes at 1020. Keys are cleared
    // before scanning so the reward is granted once.
    if (player.level().getGameTime() - data.getLong("tc4_inventory_start") < 20) return;
    clear(player);
    ThaumometerItem.sync(player, ResearchKnowledge.scan(data, target.knowledgeKey(),
            target.aspects(), awarded -> {
      AspectGain.send(player, awarded);
      ResearchClues.revealClue(player, null, target.knowledgeKey(), awarded);
    }));
  }
}
