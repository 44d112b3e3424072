/*
 * Drives an end-to-end check of the accessory inventory from the client tick, and does so only
 * when the JVM property tc4modern.baublesClickAuditOnly is true. A tick counter fires each step
 * once, at a fixed tick number. Setup and server-side checks are queued onto the integrated server
 * with server.execute, while clicks go through the client game mode against the open menu. The
 * shared checked flag lets a later client tick confirm that a queued server check ran. With
 * tc4modern.baublesReload set, it verifies state saved by an earlier run; otherwise it equips and
 * unequips by click and shift-click in survival and creative, then stops the client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class BaublesClickAudit {
    /**
     * Counts only ticks where a player and a level exist, so step numbers are measured from
     * joining the world.
     */
    static int ticks;
    /**
     * Set on the server thread inside server.execute and read on the client thread, hence
     * volatile; the gaps of 30 and 20 ticks between queueing and reading give the server task time
     * to run.
     */
    static volatile boolean checked;

    /**
     * A failed check throws and ends the sequence at that step; a passing one prints a marker line
     * that can be searched for in the log.
     */
    static void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("TC4_BAUBLES FAIL " + what);
        System.out.println("TC4_BAUBLES PASS " + what);
    }

    /**
     * Uses button 0 and the open menu's container id, so the server applies the same click to its
     * copy of that menu.
     */
    static void click(Minecraft mc, int slot, ClickType type) {
        mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, slot, 0, type, mc.player);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a system property, so the handler returns immediately unless
        // the property is the string true.
        if (!Boolean.getBoolean("tc4modern.baublesClickAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        // Non-null only in a singleplayer world, which every server step below relies on.
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();

        // Second run after a restart: verify the persisted state instead of driving clicks
        if (Boolean.getBoolean("tc4modern.baublesReload")) {
            // The server-side player is looked up by UUID on the server thread because it is a
            // different object from mc.player.
            if (ticks == 50) server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                BaublesInventory b = BaublesInventory.of(p);
                require(!b.getItem(0).isEmpty() && !b.getItem(1).isEmpty() && !b.getItem(3).isEmpty(), "saved accessories survived actual client restart");
                require(b.getItem(0).getHoverName().getString().equals("Baubles sync audit"), "saved component survived restart");
                require(p.getInventory().isEmpty(), "no duplicated inventory items after restart");
                checked = true;
            });
            if (ticks == 80) {
                require(checked, "restart server checks completed");
                // Reads the client player's attachment before any menu opens, so only the
                // tick-driven login sync can have filled it.
                require(BaublesInventory.of(mc.player).getItem(0).getHoverName().getString().equals("Baubles sync audit"), "login sync without opening menu");
                PacketDistributor.sendToServer(BaublesNetwork.Open.INSTANCE);
            }
            if (ticks == 110) {
                // Going by which slots the checks pair, menu slots 9 to 12 show accessory slots 0
                // to 3, and menu slots 13 to 15 show player inventory slots 9 to 11.
                require(mc.player.containerMenu.getSlot(9).getItem().getHoverName().getString().equals("Baubles sync audit"), "reopened menu authoritative");
                LiquidDeathAudit.shot(mc, "baubles-after-restart.png");
            }
            if (ticks == 125) {
                System.out.println("TC4_BAUBLES RESTART ALL PASS");
                mc.stop();
            }
            return;
        }

        // Setup: survival mode, both inventories emptied, then an amulet, the focus pouch and a
        // ring placed in inventory slots 9, 10 and 11.
        if (ticks == 50) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            p.setGameMode(GameType.SURVIVAL);
            p.getInventory().clearContent();
            BaublesInventory.of(p).clearContent();
            p.getInventory().setItem(9, new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("vis_amulet_lesser"))));
            p.getInventory().setItem(10, new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("focus_pouch"))));
            p.getInventory().setItem(11, new ItemStack(MinersRingItem.RING.get()));
            // Pushes the new inventory contents to the client before the menu is opened.
            p.inventoryMenu.broadcastChanges();
            // Both players share one JVM in singleplayer, so identity comparison shows that each
            // side holds its own attachment instance.
            require(BaublesInventory.of(p) != BaublesInventory.of(mc.player), "client and server storage have distinct identity");
        });
        if (ticks == 80) PacketDistributor.sendToServer(BaublesNetwork.Open.INSTANCE);
        if (ticks == 110) {
            require(mc.player.containerMenu instanceof BaublesMenu, "server opened expanded inventory");
            // Picks up the amulet from menu slot 13; the click at tick 120 drops it into accessory
            // slot 0, and ticks 130 and 140 move the pouch from 14 into 12.
            click(mc, 13, ClickType.PICKUP);
        }
        if (ticks == 120) click(mc, 9, ClickType.PICKUP);
        if (ticks == 130) click(mc, 14, ClickType.PICKUP);
        if (ticks == 140) click(mc, 12, ClickType.PICKUP);
        if (ticks == 165) {
            require(mc.player.containerMenu.getSlot(13).getItem().isEmpty() && mc.player.containerMenu.getSlot(14).getItem().isEmpty(), "client source slots empty");
            require(!mc.player.containerMenu.getSlot(9).getItem().isEmpty() && !mc.player.containerMenu.getSlot(12).getItem().isEmpty(), "client accessory slots equipped");
            LiquidDeathAudit.shot(mc, "baubles-click-equipped.png");
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                require(p.getInventory().getItem(9).isEmpty() && p.getInventory().getItem(10).isEmpty(), "server source slots empty");
                require(!BaublesInventory.of(p).getItem(0).isEmpty() && !BaublesInventory.of(p).getItem(3).isEmpty(), "server accessory slots equipped");
                checked = true;
            });
        }
        if (ticks == 185) {
            require(checked, "server checks completed");
            // Shift-clicking equipped slots sends their items back to the player inventory.
            click(mc, 9, ClickType.QUICK_MOVE);
            click(mc, 12, ClickType.QUICK_MOVE);
        }
        if (ticks == 210) {
            require(mc.player.containerMenu.getSlot(9).getItem().isEmpty() && mc.player.containerMenu.getSlot(12).getItem().isEmpty(), "shift-click unequip");
            LiquidDeathAudit.shot(mc, "baubles-click-unequipped.png");
            // Shift-clicks from the inventory must find fitting slots by themselves: amulet into
            // 9, ring into 10, pouch into 12.
            click(mc, 13, ClickType.QUICK_MOVE);
            click(mc, 14, ClickType.QUICK_MOVE);
            click(mc, 15, ClickType.QUICK_MOVE);
        }
        if (ticks == 235) {
            require(!mc.player.containerMenu.getSlot(9).getItem().isEmpty() && !mc.player.containerMenu.getSlot(10).getItem().isEmpty() && !mc.player.containerMenu.getSlot(12).getItem().isEmpty(), "survival shift-click equips amulet ring and belt");
            click(mc, 9, ClickType.QUICK_MOVE);
            click(mc, 10, ClickType.QUICK_MOVE);
            click(mc, 12, ClickType.QUICK_MOVE);
        }
        // Creative mode sets instabuild, which is the case where equipFromHand keeps the held
        // stack; the next transfer checks that menu moves still empty the source.
        if (ticks == 260) server.execute(() -> server.getPlayerList().getPlayer(uuid).setGameMode(GameType.CREATIVE));
        if (ticks == 280) {
            click(mc, 13, ClickType.QUICK_MOVE);
            click(mc, 14, ClickType.QUICK_MOVE);
            click(mc, 15, ClickType.QUICK_MOVE);
        }
        if (ticks == 300) {
            require(mc.player.getInventory().isEmpty(), "creative transfer consumes source rather than duplicating");
            // The inventory tick only syncs while the player is not in BaublesMenu, so the menu is
            // closed before the out-of-menu sync is tested.
            mc.player.closeContainer();
            mc.setScreen(null);
        }
        if (ticks == 320) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            BaublesInventory b = BaublesInventory.of(p);
            require(p.getInventory().isEmpty(), "server inventory remains empty in creative");
            // Edits the stored stack in place; setChanged only saves, so the client sees the name
            // only through the tick's comparison against lastSent.
            b.getItem(0).set(DataComponents.CUSTOM_NAME, Component.literal("Baubles sync audit"));
            b.setChanged();
        });
        if (ticks == 345) {
            require(BaublesInventory.of(mc.player).getItem(0).getHoverName().getString().equals("Baubles sync audit"), "server component change syncs outside menu");
            System.out.println("TC4_BAUBLES ALL PASS");
            mc.stop();
        }
    }
}
