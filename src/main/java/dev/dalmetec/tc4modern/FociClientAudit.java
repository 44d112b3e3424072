/*
 * Runs a scripted end-to-end check of several foci when the JVM system property
 * tc4modern.fociAudit is true; otherwise each handler returns at once. On login, the server-side
 * handler builds a stone test arena at BASE, clears the inventory and hands the player a fully
 * charged wand. The nested Client handler counts client ticks and, at fixed tick numbers, queues
 * work on the integrated server through execute, presses a key, moves the mouse and saves
 * screenshots into foci-audit. Results print as lines prefixed TC4_FOCI_AUDIT, and the game stops
 * itself at tick 1000. Later steps depend on state left by earlier ones, such as the item in slot
 * 0 and the player's position.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.vis.VisStorage;

/** 焦点机制自动化巡游：逐个展开、触发并截图，检查完自动退出。 */
@EventBusSubscriber(modid = "tc4modern")
public final class FociClientAudit {
    static boolean enabled() {
        // Boolean.getBoolean reads a system property and returns true only if it equals true
        // ignoring case, so the audit stays off unless the JVM is started with it.
        return Boolean.getBoolean("tc4modern.fociAudit");
    }

    /**
     * Arena origin; every position in the audit is an offset from here.
     */
    static final BlockPos BASE = new BlockPos(0, 120, 0);

    /**
     * Builds a thaumium-capped silverwood wand, fills each primal aspect to the wand's capacity,
     * then mounts the given focus, so each focus under test starts with full vis.
     */
    static ItemStack wand(ItemStack focus) {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
        for (Aspect aspect : Aspect.getPrimalAspects())
            WandData.add(wand, aspect, WandData.capacity(wand), true);
        FociContent.setFocus(wand, focus);
        return wand;
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player entities pass, so the arena is built on the integrated server's
        // copy of the player.
        if (!enabled() || !(event.getEntity() instanceof ServerPlayer player)) return;

        ServerLevel level = player.serverLevel();
        // Fixed noon with the daylight cycle and mob spawning turned off keeps lighting and the
        // scene unchanged between screenshots.
        player.setGameMode(GameType.SURVIVAL);
        level.setDayTime(6000L);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());

        // Fills 17 × 17 columns, 9 blocks high: cells with y ≥ 0 and z < 4 become air and the rest
        // stone, which leaves a floor at y = -1 and a solid wall from z = 4 in front of the
        // player; flag 3 updates neighbours and sends the change to clients.
        for (int x = -8; x <= 8; x++)
            for (int z = -4; z <= 12; z++)
                for (int y = -1; y < 8; y++)
                    level.setBlock(BASE.offset(x, y, z), y >= 0 && z < 4 ? Blocks.AIR.defaultBlockState() : Blocks.STONE.defaultBlockState(), 3);
        player.getInventory().clearContent();
        // Slot 0 holds the excavation wand; the 64 glass in slot 1 is what the trade focus spends
        // later.
        player.getInventory().setItem(0, wand(new ItemStack(FociWorld.EXCAVATION.get())));
        player.getInventory().setItem(1, new ItemStack(Blocks.GLASS, 64));
        player.getInventory().selected = 0;
        // Stands at the centre of the base block; yaw 0 faces +z toward the wall and pitch 10
        // looks slightly down.
        player.connection.teleport(BASE.getX() + 0.5D, BASE.getY(), BASE.getZ() + 0.5D, 0.0F, 10.0F);
        System.out.println("TC4_FOCI_AUDIT ready");
    }

    /**
     * 客户端一侧：截图、按下 F 与摆放鼠标只能在客户端做；施法与结果检查交给集成服务器执行。
     */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Client {
        private static void log(String fact) {
            System.out.println("TC4_FOCI_AUDIT " + fact);
        }

        /**
         * Counts client ticks since both a player and a level existed; every step below is timed
         * from this count, not from world time.
         */
        private static int ticks;

        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            if (!enabled()) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;
            ticks++;
            // Resetting the selected slot to 0 every tick keeps the wand in hand throughout the
            // script.
            mc.player.getInventory().selected = 0;
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            Path out = Path.of("foci-audit");
            try {
                // createDirectories also succeeds when the folder already exists, so it can run
                // every tick.
                Files.createDirectories(out);
                // 挖掘：客户端与服务端同时按住施放。
                if (ticks >= 100 && ticks < 180) {
                    // The client call passes the tick counter as the use count, while the server
                    // call passes 0; the client-side beam started here is cleared by
                    // FociFx.stopBeam at tick 184.
                    ItemStack held = mc.player.getInventory().getItem(0);
                    if (FociContent.getFocus(held) != null)
                        FociContent.getFocus(held).onUsingFocusTick(held, mc.player, ticks);
                    // execute runs the lambda on the integrated server thread, where the player is
                    // looked up again by UUID instead of using the client player.
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayer(id);
                        ItemStack st = p.getMainHandItem();
                        FociContent.getFocus(st).onUsingFocusTick(st, p, 0);
                    });
                }
                // Taken mid-cast, 40 ticks into the 80-tick hold.
                if (ticks == 140) shot(mc, out, "excavation.png");
                if (ticks == 182) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Reports whether the wall block straight ahead at z = 4 is gone, how much
                    // cobblestone was collected and how much earth vis is left.
                    log("excavation wallAir=" + p.level().getBlockState(BASE.offset(0, 1, 4)).isAir()
                            + " cobble=" + p.getInventory().countItem(Blocks.COBBLESTONE.asItem())
                            + " terra=" + WandData.get(p.getMainHandItem(), Aspect.EARTH));
                    // 结束挖掘施放。
                    FociContent.getFocus(p.getMainHandItem())
                            .onPlayerStoppedUsingFocus(p.getMainHandItem(), p.level(), p, 0);
                    // 交易：放一块玻璃作为取样方块，并换上交易焦点。
                    p.level().setBlock(BASE.offset(2, 1, 2), Blocks.GLASS.defaultBlockState(), 3);
                    p.getInventory().setItem(0,
                            wand(new ItemStack(FociWorld.TRADE.get())));
                });
                if (ticks == 184) FociFx.stopBeam(mc.player);
                if (ticks == 190) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Standing at x 2.5 facing +z with level pitch puts the glass sample at offset
                    // (2, 1, 2) straight ahead.
                    p.connection.teleport(BASE.getX() + 2.5D, BASE.getY(), BASE.getZ() + 0.5D,
                            0.0F, 0.0F);
                });
                if (ticks == 200) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // 潜行右键选取方块。
                    p.setShiftKeyDown(true);
                    FociContent.getFocus(p.getMainHandItem())
                            .onFocusRightClick(p.getMainHandItem(), p.level(), p);
                    p.setShiftKeyDown(false);
                    log("trade picked=" + FociWorld.TradeFocus.picked(p.getMainHandItem()));
                    // The sample is removed and the player moved to x -2.5, z 1.5, so the plain
                    // right-click at tick 210 aims at the wall.
                    p.level().removeBlock(BASE.offset(2, 1, 2), false);
                    p.connection.teleport(BASE.getX() - 2.5D, BASE.getY(), BASE.getZ() + 1.5D,
                            0.0F, 0.0F);
                });
                if (ticks == 210) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    FociContent.getFocus(p.getMainHandItem())
                            .onFocusRightClick(p.getMainHandItem(), p.level(), p);
                });
                if (ticks == 260) {
                    shot(mc, out, "trade.png");
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayer(id);
                        int glass = 0;
                        // Counts glass in x -4..4, y 0..5, z 4..12, the wall area, to see how many
                        // blocks were swapped; glassLeft and stoneGot show what was spent and what
                        // came back.
                        for (int x = -4; x <= 4; x++)
                            for (int y = 0; y < 6; y++)
                                for (int z = 4; z <= 12; z++)
                                    if (p.level().getBlockState(BASE.offset(x, y, z)).is(Blocks.GLASS))
                                        glass++;
                        log("trade glassWall=" + glass
                                + " glassLeft=" + p.getInventory().countItem(Blocks.GLASS.asItem())
                                + " stoneGot=" + p.getInventory().countItem(Blocks.COBBLESTONE.asItem()));
                        // 便携洞：换上焦点并站到墙前。
                        p.getInventory().setItem(0, wand(new ItemStack(FociWorld.PORTABLE_HOLE.get())));
                        // x 5.5 puts the player in line with column x = 5, which the hole check
                        // scans.
                        p.connection.teleport(BASE.getX() + 5.5D, BASE.getY(), BASE.getZ() + 1.5D,
                                0.0F, 0.0F);
                    });
                }
                if (ticks == 280) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    FociContent.getFocus(p.getMainHandItem())
                            .onFocusRightClick(p.getMainHandItem(), p.level(), p);
                });
                if (ticks == 300) {
                    shot(mc, out, "hole.png");
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayer(id);
                        // 统计洞沿 z 方向打穿的深度。
                        int holes = 0;
                        // Depth counts hole blocks at x 5, y 1 along z 4..12, so it is at most 9;
                        // ring checks (4, 0, 5), one block off that line and one lower.
                        for (int z = 4; z <= 12; z++)
                            if (p.level().getBlockState(BASE.offset(5, 1, z)).is(FociWorld.HOLE.get()))
                                holes++;
                        log("hole depth=" + holes + " ring=" + p.level()
                                .getBlockState(BASE.offset(4, 0, 5)).is(FociWorld.HOLE.get()));
                    });
                }
                // 140 ticks after the hole was opened, checks whether (5, 1, 6) is stone again.
                if (ticks == 440) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    log("hole restored=" + p.level()
                            .getBlockState(BASE.offset(5, 1, 6)).is(Blocks.STONE));
                });
                // 轮盘：往背包里放几枚焦点供选择。
                if (ticks == 445) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Slots 2 to 6 receive the fire, frost, shock, excavation and trade foci.
                    int slot = 2;
                    for (Item focus : List.of(FociContent.FIRE.get(), FociContent.FROST.get(),
                            FociContent.SHOCK.get(), FociWorld.EXCAVATION.get(), FociWorld.TRADE.get()))
                        p.getInventory().setItem(slot++, new ItemStack(focus));
                });
                // setDown holds the key without real input; it stays down until tick 495.
                if (ticks == 455) FociClient.KEY_F.setDown(true);
                if (ticks == 470) {
                    // 轮盘由鼠标位置决定选项；直接写入鼠标坐标，把光标放到屏幕中心正上方 r 处。
                    Window window = mc.getWindow();
                    // The mouse fields are in window pixels while r is in GUI units, hence the
                    // multiplication by the GUI scale; e.g. scale 2 puts the cursor 57 pixels
                    // above centre, since screen y grows downward.
                    double s = window.getGuiScale(), r = 28.5;
                    try {
                        // Writes the private xpos and ypos fields by reflection; if a field is
                        // missing, the audit aborts with IllegalStateException.
                        Field x = MouseHandler.class.getDeclaredField("xpos");
                        x.setAccessible(true);
                        x.setDouble(mc.mouseHandler, window.getScreenWidth() / 2.0);
                        Field y = MouseHandler.class.getDeclaredField("ypos");
                        y.setAccessible(true);
                        y.setDouble(mc.mouseHandler, window.getScreenHeight() / 2.0 - r * s);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Taken while F is still held, 20 ticks after the cursor was placed.
                if (ticks == 490) shot(mc, out, "radial.png");
                if (ticks == 495) FociClient.KEY_F.setDown(false);
                if (ticks == 510) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Logs the focus now mounted and how many portable hole foci are in the
                    // inventory, which shows whether the replaced focus came back.
                    log("radial focus=" + FociContent.getFocusItem(p.getMainHandItem()).getItem()
                            + " holeBack=" + p.getInventory().countItem(FociWorld.PORTABLE_HOLE.get()));
                });

                // 底座：放置法杖底座与聚焦台，旁边摆一个节点，底座上放一根空法杖。
                if (ticks == 520) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    ServerLevel level = p.serverLevel();
                    // The focus block sits directly on top of the pedestal.
                    BlockPos ped = BASE.offset(-3, 0, 2);
                    level.setBlock(ped, WandPedestal.PEDESTAL.get().defaultBlockState(), 3);
                    level.setBlock(ped.above(), WandPedestal.FOCUS.get().defaultBlockState(), 3);
                    BlockPos nodePos = BASE.offset(-6, 2, 2);
                    level.setBlock(nodePos,
                            TC4Modern.AURA_NODE.get().defaultBlockState(), 3);
                    if (level.getBlockEntity(nodePos) instanceof AuraNodeEntity node) {
                        // The node gets 40 fire and 40 metal; aspectsBase receives a copy so the
                        // two lists are separate objects, and changed() is called only after both
                        // are set.
                        AspectList loose = new AspectList().add(Aspect.FIRE, 40).add(Aspect.METAL, 40);
                        node.reservoir.aspects = loose;
                        node.reservoir.aspectsBase = loose.copy();
                        node.changed();
                    }
                    ItemStack empty = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
                    // 清空法杖中所有初始要素的灵力。
                    CompoundTag tag = NoteData.tag(empty).copy();
                    for (Aspect a : Aspect.getPrimalAspects())
                        VisStorage.storeVis(tag, a, 0);
                    empty.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    if (level.getBlockEntity(ped) instanceof WandPedestal.PedestalEntity be)
                        be.setItem(empty);
                    // Moves the player to x -2.5, z -1.5, facing yaw 40 and looking slightly down,
                    // for the pedestal screenshot.
                    p.connection.teleport(BASE.getX() - 2.5D, BASE.getY(), BASE.getZ() - 1.5D, 40.0F, 10.0F);
                });
                // 380 ticks after setup, logs the wand's fire, order and earth vis and the
                // pedestal's draining flag, read from the overworld rather than through the
                // player.
                if (ticks == 900) {
                    shot(mc, out, "pedestal.png");
                    server.execute(() -> {
                        ServerLevel level = server.overworld();
                        if (level.getBlockEntity(BASE.offset(-3, 0, 2)) instanceof WandPedestal.PedestalEntity be) {
                            ItemStack wand = be.item();
                            log("pedestal ignis=" + WandData.get(wand, Aspect.FIRE)
                                    + " ordo=" + WandData.get(wand, Aspect.ORDER)
                                    + " terra=" + WandData.get(wand, Aspect.EARTH)
                                    + " draining=" + be.draining);
                        }
                    });
                }
                // Closes the client once every step has had its turn.
                if (ticks == 1000) mc.stop();
            } catch (IOException e) {
                // The handler declares no checked exceptions, so I/O failures are rethrown
                // unchecked and end the audit.
                throw new UncheckedIOException(e);
            }
        }

        private static void shot(Minecraft mc, Path out, String name) throws IOException {
            // try-with-resources closes the NativeImage and frees its native memory after the file
            // is written; the log line runs only if writing succeeded.
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(out.resolve(name));
            }
            log(name);
        }
    }
}
