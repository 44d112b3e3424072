/*
 * A scripted client-tick test that runs only when the tc4modern.workbenchWandAuditOnly property is
 * true. With workbenchWandReload also set, it only checks that the table still holds a wand after
 * a restart, takes a screenshot and exits. Otherwise it follows fixed tick steps: build a
 * platform, convert a table with a wand, take the wand out, put it back, and check the client
 * block entity's slot 9 after each step. Server-side actions are queued with server.execute, while
 * clicks run on the client. The 10–15 tick gaps give the block and menu changes time to reach the
 * client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Runtime check that a wand used on a table turns it into an arcane worktable, that the wand can be
 * taken out and put back, and that the client still sees it after a restart.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WorkbenchWandAudit {
    /**
     * TABLE is two blocks along +z from BASE, which is where the player faces after being
     * teleported to BASE.
     */
    static final BlockPos BASE = new BlockPos(-80, 120, -80);
    static final BlockPos TABLE = BASE.offset(0, 0, 2);

    static int ticks;
    /**
     * Counts failed checks across the whole run; the final summary reports this number.
     */
    static int failures;

    static void check(boolean ok, String what) {
        if (!ok) failures++;
        System.out.println("TC4_WORKBENCH " + (ok ? "PASS " : "FAIL ") + what);
    }

    /**
     * Reads the client-side copy of the table, so the result shows what was synced and not the
     * server state. It returns an empty stack when no ArcaneWorkbenchEntity is at TABLE.
     */
    static ItemStack clientWand(Minecraft mc) {
        return mc.level.getBlockEntity(TABLE) instanceof ArcaneWorkbenchEntity table
                ? table.inventory.getItem(9) : ItemStack.EMPTY;
    }

    /**
     * Simulates a right click on the table's top face, aiming half a block above its centre, which
     * is the top surface.
     */
    static void use(Minecraft mc) {
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(TABLE).add(0, 0.5, 0),
                        Direction.UP, TABLE, false));
    }

    /**
     * Moves the player 1.3 blocks to the -z side of the table, facing +z and pitched 40° down, so
     * screenshots frame the table. The player is looked up by UUID on the server thread.
     */
    static void view(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                TABLE.getX() + 0.5, TABLE.getY() + 0.4, TABLE.getZ() - 1.3, 0f, 40f));
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.workbenchWandAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();

        // Reload mode returns before any setup, so it depends on the world saved by an earlier
        // normal run.
        if (Boolean.getBoolean("tc4modern.workbenchWandReload")) {
            if (ticks == 40) view(mc);
            if (ticks == 70) {
                check(WandData.isWand(clientWand(mc)),
                        "after full restart the client knows the wand on the table");
                LiquidDeathAudit.shot(mc, "workbench-wand-reload.png");
            }
            if (ticks == 80) {
                System.out.println("TC4_WORKBENCH RELOAD "
                        + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
                mc.stop();
            }
            return;
        }

        if (ticks == 40) {
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                ServerLevel level = p.serverLevel();
                level.setDayTime(6000);
                // Clears x -3..3, z -2..5 around BASE, laying a stone floor at y -1 and air at y
                // 0..2. Flag 2 sends the changes to clients without neighbour updates.
                for (int x = -3; x <= 3; x++) {
                    for (int z = -2; z <= 5; z++) {
                        for (int y = -1; y < 3; y++) {
                            level.setBlock(BASE.offset(x, y, z),
                                    y < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
                // UPDATE_ALL is used here so the new table is fully updated for its neighbours and
                // clients.
                level.setBlock(TABLE, TC4Modern.TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
                // The player gets survival mode and an empty inventory except for a wand in hotbar
                // slot 0, which is selected so use() clicks with it.
                p.setGameMode(GameType.SURVIVAL);
                p.getInventory().clearContent();
                p.getInventory().setItem(0, FociClientAudit.wand(ItemStack.EMPTY));
                p.getInventory().selected = 0;
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0f, 45f);
            });
        }
        // Runs 20 ticks after setup is queued, giving the table and wand time to reach the client.
        if (ticks == 60) use(mc);
        if (ticks == 75) {
            check(mc.level.getBlockState(TABLE).is(TC4Modern.ARCANE_WORKBENCH.get()),
                    "wand on a table converts it into the arcane worktable");
            check(WandData.isWand(clientWand(mc)), "client block entity received the wand in slot 9");
            view(mc);
        }
        if (ticks == 90) LiquidDeathAudit.shot(mc, "workbench-wand-converted.png");

        if (ticks == 95) {
            server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                    BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0f, 45f));
        }
        if (ticks == 105) use(mc);
        if (ticks == 115) {
            check(mc.player.containerMenu instanceof ArcaneWorkbenchMenu, "worktable GUI opened");
            // Shift-click the wand slot of the worktable menu to take the wand out.
            mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, 1, 0,
                    ClickType.QUICK_MOVE, mc.player);
        }
        if (ticks == 125) mc.player.closeContainer();
        if (ticks == 135) {
            check(clientWand(mc).isEmpty(), "taking the wand out empties the table on the client");
            view(mc);
        }
        if (ticks == 150) LiquidDeathAudit.shot(mc, "workbench-wand-removed.png");

        // Reopen the worktable and shift-click the wand back from the player inventory.
        if (ticks == 155) {
            server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                    BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0f, 45f));
        }
        if (ticks == 165) use(mc);
        if (ticks == 175) {
            int slot = -1;
            var menu = mc.player.containerMenu;
            // Slots from 11 onward are searched for the player's items. The last wand found wins,
            // and -1 means none was found.
            for (int i = 11; i < menu.slots.size(); i++) {
                if (WandData.isWand(menu.getSlot(i).getItem())) slot = i;
            }
            check(slot > 0, "wand in player inventory");
            if (slot > 0) {
                mc.gameMode.handleInventoryMouseClick(menu.containerId, slot, 0,
                        ClickType.QUICK_MOVE, mc.player);
            }
        }
        if (ticks == 185) mc.player.closeContainer();
        if (ticks == 195) {
            check(WandData.isWand(clientWand(mc)), "shift-clicking the wand back shows it on the table");
            view(mc);
        }
        if (ticks == 210) LiquidDeathAudit.shot(mc, "workbench-wand-returned.png");
        // Prints one summary line and then stops the client whether or not any check failed.
        if (ticks == 220) {
            System.out.println("TC4_WORKBENCH " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            mc.stop();
        }
    }
}
