/*
 * Runs a scripted, screenshot-producing walkthrough of the Focal Manipulator and several foci. It
 * runs only when the tc4modern.focalAudit system property is true and none of a long list of other
 * audit-only properties is set. On login, the server-side handler builds a stone-floored air arena
 * around BASE, charges a nearby node and equips the player. The client tick handler then counts
 * ticks and, at fixed tick numbers, either drives client input and screenshots or queues server
 * work through server.execute. The two sides share only BASE, TABLE and the player's UUID. A
 * failed require throws, and the script ends with mc.stop.
 */
package dev.dalmetec.tc4modern;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;

/** Launches a visible end-to-end audit of the Focal Manipulator and several foci. */
@EventBusSubscriber(modid = "tc4modern")
public final class FocalAudit {
    /**
     * Boolean.getBoolean is true only when the JVM property exists and equals "true", ignoring
     * case, so the audit is off unless launched with -Dtc4modern.focalAudit=true.
     */
    static boolean enabled() {
        return Boolean.getBoolean("tc4modern.focalAudit");
    }

    /**
     * Arena origin. Most positions are offsets from it, but several teleports and the explosion
     * below use literal coordinates such as 0.5, 120, 0.5 that match BASE (0,120,0), so moving
     * BASE means updating those numbers too.
     */
    static final BlockPos BASE = new BlockPos(0, 120, 0);
    /**
     * The manipulator sits two blocks along +z from BASE. The energized node goes at
     * TABLE.offset(2, 2, 0), and later steps remove the node at that same offset.
     */
    static final BlockPos TABLE = BASE.offset(0, 0, 2);

    /**
     * Runs on every login, so logging in again rebuilds the arena and resets the inventory. It
     * needs a ServerPlayer, which the pattern at the end of the guard binds.
     */
    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // Each audit-only property selects a different audit, and this audit steps aside whenever
        // one is set, so that only one scripted run drives a session.
        if (Boolean.getBoolean("tc4modern.containerVisualAuditOnly")) return;
        if (Boolean.getBoolean("tc4modern.bellInteractionAuditOnly") || Boolean.getBoolean("tc4modern.jeiAuditOnly")) return;
        // The instanceof pattern is the last operand of the || chain, so `player` is definitely
        // bound below only when every earlier test was false.
        if (!enabled() || Boolean.getBoolean("tc4modern.portalDepthAuditOnly") || Boolean.getBoolean("tc4modern.golemLinkAuditOnly") || Boolean.getBoolean("tc4modern.taintGlowAuditOnly") || Boolean.getBoolean("tc4modern.blueForestAuditOnly") || Boolean.getBoolean("tc4modern.golemChestAuditOnly") || Boolean.getBoolean("tc4modern.golemColorClientAuditOnly") || Boolean.getBoolean("tc4modern.cheatSheetClientAuditOnly") || Boolean.getBoolean("tc4modern.clientPreferencesAuditOnly") || Boolean.getBoolean("tc4modern.villageBuildingAuditOnly") || Boolean.getBoolean("tc4modern.villageAuditOnly") || Boolean.getBoolean("tc4modern.itemAspectAuditOnly") || Boolean.getBoolean("tc4modern.researchRulesAuditOnly") || Boolean.getBoolean("tc4modern.baublesClickAuditOnly") || Boolean.getBoolean("tc4modern.runicHudAuditOnly") || Boolean.getBoolean("tc4modern.infusionFxAuditOnly") || Boolean.getBoolean("tc4modern.bookIconAuditOnly") || Boolean.getBoolean("tc4modern.blockDumpOnly") || Boolean.getBoolean("tc4modern.blockBehaviourAuditOnly") || Boolean.getBoolean("tc4modern.tableAuditOnly") || Boolean.getBoolean("tc4modern.workbenchWandAuditOnly") || Boolean.getBoolean("tc4modern.fragmentAuditOnly") || Boolean.getBoolean("tc4modern.thaumatoriumAuditOnly") || Boolean.getBoolean("tc4modern.keysAuditOnly") || Boolean.getBoolean("tc4modern.alchemyMachinesAuditOnly") || Boolean.getBoolean("tc4modern.jarCreativeAuditOnly") || Boolean.getBoolean("tc4modern.mirrorSizeAuditOnly") || Boolean.getBoolean("tc4modern.golemAuditOnly") || Boolean.getBoolean("tc4modern.golemHarvestAuditOnly") || Boolean.getBoolean("tc4modern.golemUpgradeAuditOnly") || Boolean.getBoolean("tc4modern.golemCombatAuditOnly") || Boolean.getBoolean("tc4modern.golemLumberAuditOnly") || Boolean.getBoolean("tc4modern.golemLiquidAuditOnly") || Boolean.getBoolean("tc4modern.golemEssentiaAuditOnly") || Boolean.getBoolean("tc4modern.golemancyBookAuditOnly") || Boolean.getBoolean("tc4modern.golemAccessoryAuditOnly") || Boolean.getBoolean("tc4modern.golemBellShowOnly") || Boolean.getBoolean("tc4modern.followingPickupAuditOnly") || Boolean.getBoolean("tc4modern.golemFishAuditOnly") || Boolean.getBoolean("tc4modern.golemSortingAuditOnly") || Boolean.getBoolean("tc4modern.golemUseAuditOnly") || Boolean.getBoolean("tc4modern.trunkAuditOnly") || Boolean.getBoolean("tc4modern.championAuditOnly") || Boolean.getBoolean("tc4modern.grateShowOnly") || Boolean.getBoolean("tc4modern.eldritchGearAuditOnly") || Boolean.getBoolean("tc4modern.renderFixShowOnly") || Boolean.getBoolean("tc4modern.blockGalleryShowOnly") || Boolean.getBoolean("tc4modern.entityGalleryShowOnly") || Boolean.getBoolean("tc4modern.reservoirAuditOnly") || Boolean.getBoolean("tc4modern.advancedFurnaceAuditOnly") || Boolean.getBoolean("tc4modern.taintedLandShowOnly") || Boolean.getBoolean("tc4modern.decorAuditOnly") || Boolean.getBoolean("tc4modern.outerAuditOnly") || Boolean.getBoolean("tc4modern.outerJourneyAuditOnly") || Boolean.getBoolean("tc4modern.outerBossAuditOnly") || Boolean.getBoolean("tc4modern.nodeWorldAuditOnly") || Boolean.getBoolean("tc4modern.eldritchEyeAuditOnly") || Boolean.getBoolean("tc4modern.taintacleAuditOnly") || Boolean.getBoolean("tc4modern.taintedAuditOnly") || Boolean.getBoolean("tc4modern.wispAuditOnly") || Boolean.getBoolean("tc4modern.crabAuditOnly") || Boolean.getBoolean("tc4modern.inventoryHoverAuditOnly") || Boolean.getBoolean("tc4modern.deconstructorFixAuditOnly") || Boolean.getBoolean("tc4modern.addonBookAuditOnly") || Boolean.getBoolean("tc4modern.tubeAuditOnly") || !(event.getEntity() instanceof ServerPlayer player)) return;
        var level = player.serverLevel();
        // Noon (6000), a frozen daylight cycle and no natural spawning keep screenshots
        // consistent. They also mean hp() sees only the husks spawned by zombies(). The true
        // argument to setDifficulty forces the change.
        player.setGameMode(GameType.SURVIVAL);
        level.setDayTime(6000);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        level.getServer().setDifficulty(Difficulty.NORMAL, true);
        // Clears x -10..10, z -4..16 and y -1..7 relative to BASE, which is 21*21*9 = 3969 blocks.
        // Only the y = -1 layer becomes stone, which is the floor that the fireball step checks.
        // Flag 3 notifies neighbours and syncs clients.
        for (int x = -10; x <= 10; x++) for (int z = -4; z <= 16; z++) for (int y = -1; y < 8; y++)
            level.setBlock(BASE.offset(x, y, z), y < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        // Research data is initialised before FOCALMANIPULATION is granted into the player's
        // persistent data, with an empty set passed as the third argument.
        ConfigResearchData.init();
        DevCommands.grant(player.getPersistentData(), "FOCALMANIPULATION", new HashSet<>());
        // Gives a known level count so that the xp value logged after a craft starts can be
        // compared against 100.
        player.setExperienceLevels(100);
        level.setBlock(TABLE, FocalManipulator.BLOCK.get().defaultBlockState(), 3);
        // The node is placed two blocks up and two along x from the table. If the block entity
        // there is not an EnergizedNodeEntity, the charging step is skipped silently and the node
        // stays uncharged.
        var node = TABLE.offset(2, 2, 0);
        level.setBlock(node, TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), 3);
        if (level.getBlockEntity(node) instanceof EnergizedNodeEntity charged) {
            // Adds 400 of every primal aspect to both auraBase and energy.visBase. changed() is
            // then called once after all additions.
            for (Aspect aspect : Aspect.getPrimalAspects()) {
                charged.auraBase.add(aspect, 400);
                charged.energy.visBase.add(aspect, 400);
            }
            charged.changed();
        }
        // Clears the inventory, then puts a wand holding a shock focus in slot 0 and a loose shock
        // focus in slot 1. Setting selected to 0 makes the wand the main-hand item that later
        // focus calls read.
        player.getInventory().clearContent();
        player.getInventory().setItem(0, FociClientAudit.wand(new ItemStack(FociContent.SHOCK.get())));
        player.getInventory().setItem(1, new ItemStack(FociContent.SHOCK.get()));
        player.getInventory().selected = 0;
        // Centres the player on the BASE block with pitch 30, so they look down toward the arena.
        player.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0f, 30f);
        // Marker line that log watchers can use to know the arena is built.
        System.out.println("TC4_FOCAL_AUDIT ready");
    }

    /**
     * Throws IllegalStateException with the "TC4_FOCAL_AUDIT FAIL" prefix. It is called both on
     * the client thread and inside server.execute tasks, so a failure surfaces on whichever thread
     * ran the check.
     */
    static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("TC4_FOCAL_AUDIT FAIL " + message);
    }

    /**
     * Counts warded blocks in the 5x5 plane x -2..2, y 1..5 at z 4. That is the same plane as the
     * stone-brick wall built at tick 800, so 25 means the whole wall.
     */
    static int warded(ServerLevel level) {
        int count = 0;
        for (int x = -2; x <= 2; x++) for (int y = 1; y <= 5; y++)
            if (level.getBlockState(BASE.offset(x, y, 4)).is(Warding.WARDED.get())) count++;
        return count;
    }

    /**
     * Discards every husk within 30 blocks of the BASE box, then spawns n husks two blocks apart
     * along x, starting at x - 5.5 and at z + 8.5. For n = 3 the husks stand at x -5.5, -3.5 and
     * -1.5, facing yaw 180. With no AI and persistence set, they stay put and do not despawn.
     */
    static void zombies(ServerLevel level, int n) {
        for (var h : level.getEntitiesOfClass(Husk.class, new AABB(BASE).inflate(30))) h.discard();
        for (int i = 0; i < n; i++) { var z = EntityType.HUSK.create(level); z.moveTo(BASE.getX() - 5.5 + i * 2, BASE.getY(), BASE.getZ() + 8.5, 180f, 0f); z.setNoAi(true); z.setPersistenceRequired(); level.addFreshEntity(z); }
    }

    /**
     * Sums the health of husks in the same 30-block box used by zombies(). A logged drop between
     * two calls is the damage dealt, and an empty box yields 0.
     */
    static float hp(ServerLevel level) {
        float sum = 0; for (var h : level.getEntitiesOfClass(Husk.class, new AABB(BASE).inflate(30))) sum += h.getHealth(); return sum;
    }

    /**
     * Client-only half of the script. Its static fields persist for the whole session, so the
     * schedule runs once per game launch.
     */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Client {
        /**
         * Tick counter for the script. It advances only once a player and level exist, so tick
         * numbers count from the first tick in the world. Some modes jump it forward before the
         * first increment.
         */
        private static int ticks;
        /**
         * Created at tick 1220. The page-spread loop later keeps running only while this exact
         * instance is the current screen.
         */
        private static ThaumonomiconScreen book;
        /**
         * Extra delay used only in the alchemy modes before ticks starts counting.
         */
        private static int alchemyWarmup;
        /**
         * Each entry is {ResearchItem, even page index} and marks one two-page spread that
         * contains at least one recipe page.
         */
        private static final List<Object[]> spreads = new ArrayList<>();

        private static void log(String s) { System.out.println("TC4_FOCAL_AUDIT " + s); }

        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            // Same exclusivity guard as on the server side, plus a further set of audit-only
            // properties that also disable the client script.
            if (Boolean.getBoolean("tc4modern.containerVisualAuditOnly")) return;
            if (Boolean.getBoolean("tc4modern.bellInteractionAuditOnly") || Boolean.getBoolean("tc4modern.jeiAuditOnly")) return;
            if (!enabled() || Boolean.getBoolean("tc4modern.portalDepthAuditOnly") || Boolean.getBoolean("tc4modern.golemLinkAuditOnly") || Boolean.getBoolean("tc4modern.taintGlowAuditOnly") || Boolean.getBoolean("tc4modern.blueForestAuditOnly") || Boolean.getBoolean("tc4modern.golemChestAuditOnly") || Boolean.getBoolean("tc4modern.golemColorClientAuditOnly") || Boolean.getBoolean("tc4modern.cheatSheetClientAuditOnly") || Boolean.getBoolean("tc4modern.clientPreferencesAuditOnly") || Boolean.getBoolean("tc4modern.villageBuildingAuditOnly") || Boolean.getBoolean("tc4modern.villageAuditOnly") || Boolean.getBoolean("tc4modern.itemAspectAuditOnly") || Boolean.getBoolean("tc4modern.researchRulesAuditOnly") || Boolean.getBoolean("tc4modern.baublesClickAuditOnly") || Boolean.getBoolean("tc4modern.runicHudAuditOnly") || Boolean.getBoolean("tc4modern.infusionFxAuditOnly") || Boolean.getBoolean("tc4modern.bookIconAuditOnly") || Boolean.getBoolean("tc4modern.blockDumpOnly") || Boolean.getBoolean("tc4modern.blockBehaviourAuditOnly") || Boolean.getBoolean("tc4modern.tableAuditOnly") || Boolean.getBoolean("tc4modern.workbenchWandAuditOnly") || Boolean.getBoolean("tc4modern.fragmentAuditOnly") || Boolean.getBoolean("tc4modern.thaumatoriumAuditOnly") || Boolean.getBoolean("tc4modern.keysAuditOnly") || Boolean.getBoolean("tc4modern.alchemyMachinesAuditOnly") || Boolean.getBoolean("tc4modern.jarCreativeAuditOnly") || Boolean.getBoolean("tc4modern.mirrorSizeAuditOnly") || Boolean.getBoolean("tc4modern.golemAuditOnly") || Boolean.getBoolean("tc4modern.golemHarvestAuditOnly") || Boolean.getBoolean("tc4modern.golemUpgradeAuditOnly") || Boolean.getBoolean("tc4modern.golemCombatAuditOnly") || Boolean.getBoolean("tc4modern.golemLumberAuditOnly") || Boolean.getBoolean("tc4modern.golemLiquidAuditOnly") || Boolean.getBoolean("tc4modern.golemEssentiaAuditOnly") || Boolean.getBoolean("tc4modern.golemancyBookAuditOnly") || Boolean.getBoolean("tc4modern.golemAccessoryAuditOnly") || Boolean.getBoolean("tc4modern.golemBellShowOnly") || Boolean.getBoolean("tc4modern.followingPickupAuditOnly") || Boolean.getBoolean("tc4modern.golemFishAuditOnly") || Boolean.getBoolean("tc4modern.golemSortingAuditOnly") || Boolean.getBoolean("tc4modern.golemUseAuditOnly") || Boolean.getBoolean("tc4modern.trunkAuditOnly") || Boolean.getBoolean("tc4modern.championAuditOnly") || Boolean.getBoolean("tc4modern.grateShowOnly") || Boolean.getBoolean("tc4modern.eldritchGearAuditOnly") || Boolean.getBoolean("tc4modern.renderFixShowOnly") || Boolean.getBoolean("tc4modern.blockGalleryShowOnly") || Boolean.getBoolean("tc4modern.entityGalleryShowOnly") || Boolean.getBoolean("tc4modern.reservoirAuditOnly") || Boolean.getBoolean("tc4modern.advancedFurnaceAuditOnly") || Boolean.getBoolean("tc4modern.taintedLandShowOnly") || Boolean.getBoolean("tc4modern.decorAuditOnly") || Boolean.getBoolean("tc4modern.outerAuditOnly") || Boolean.getBoolean("tc4modern.outerJourneyAuditOnly") || Boolean.getBoolean("tc4modern.outerBossAuditOnly") || Boolean.getBoolean("tc4modern.nodeWorldAuditOnly") || Boolean.getBoolean("tc4modern.eldritchEyeAuditOnly") || Boolean.getBoolean("tc4modern.taintacleAuditOnly") || Boolean.getBoolean("tc4modern.taintedAuditOnly") || Boolean.getBoolean("tc4modern.wispAuditOnly") || Boolean.getBoolean("tc4modern.crabAuditOnly") || Boolean.getBoolean("tc4modern.inventoryHoverAuditOnly") || Boolean.getBoolean("tc4modern.deconstructorFixAuditOnly") || Boolean.getBoolean("tc4modern.addonBookAuditOnly") || Boolean.getBoolean("tc4modern.tubeAuditOnly") || Boolean.getBoolean("tc4modern.guardianAuditOnly") || Boolean.getBoolean("tc4modern.artificeBookAuditOnly") || Boolean.getBoolean("tc4modern.furnaceAuditOnly") || Boolean.getBoolean("tc4modern.fortressAuditOnly") || Boolean.getBoolean("tc4modern.arcanaAuditOnly") || Boolean.getBoolean("tc4modern.boreAuditOnly") || Boolean.getBoolean("tc4modern.earthAuditOnly") || Boolean.getBoolean("tc4modern.swordAuditOnly") || Boolean.getBoolean("tc4modern.elementalAuditOnly") || Boolean.getBoolean("tc4modern.bowAuditOnly") || Boolean.getBoolean("tc4modern.bannerAuditOnly") || Boolean.getBoolean("tc4modern.mirrorAuditOnly") || Boolean.getBoolean("tc4modern.hoverAuditOnly") || Boolean.getBoolean("tc4modern.bootsAuditOnly") || Boolean.getBoolean("tc4modern.runicAuditOnly") || Boolean.getBoolean("tc4modern.enchantAuditOnly") || Boolean.getBoolean("tc4modern.lampsAuditOnly") || Boolean.getBoolean("tc4modern.sinStoneAuditOnly") || Boolean.getBoolean("tc4modern.scrubberAuditOnly") || Boolean.getBoolean("tc4modern.lifterAuditOnly") || Boolean.getBoolean("tc4modern.earAuditOnly") || Boolean.getBoolean("tc4modern.artificeDeviceAuditOnly") || Boolean.getBoolean("tc4modern.infusionAuditOnly") || Boolean.getBoolean("tc4modern.hygieneAuditOnly") || Boolean.getBoolean("tc4modern.deathAuditOnly") || Boolean.getBoolean("tc4modern.bloomAuditOnly")) return;
            var mc = Minecraft.getInstance();
            // Before the world loads there is no player or level. Returning here leaves ticks
            // untouched.
            if (mc.player == null || mc.level == null) return;
            if (ticks == 0 && (Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly") || Boolean.getBoolean("tc4modern.alchemyBookAuditOnly")) && alchemyWarmup++ < 80) return;
            // Warding-only mode starts at 799, so the increment below makes the first tick 800,
            // which is the warding setup step.
            if (ticks == 0 && Boolean.getBoolean("tc4modern.wardingAuditOnly")) ticks = 799;
            // Book modes start at 1199, so the first run tick is 1200, where all research is
            // granted. The earlier steps never run in these modes.
            if (ticks == 0 && (Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly") || Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly") || Boolean.getBoolean("tc4modern.alchemyBookAuditOnly"))) ticks = 1199;
            ticks++;
            // Work queued with server.execute runs later on the integrated server thread. This is
            // why server changes are checked on later ticks, after a gap.
            var server = mc.getSingleplayerServer();
            // The UUID lets each queued task look up the current ServerPlayer on the server side
            // instead of touching the client entity.
            var id = mc.player.getUUID();
            // Relative path, resolved against the game's working directory. createDirectories
            // below does nothing when the folder already exists.
            var out = Path.of("focal-audit");
            try {
                Files.createDirectories(out);
                // Reopen mode is a separate short script that ends the game at tick 180. The
                // return at its end skips the main script.
                if (Boolean.getBoolean("tc4modern.focalReopenAuditOnly")) {
                    // Tick 40 removes the node, puts a shock focus in table slot 0, and requires
                    // startCraft(0, p) to return true. This leaves a craft in progress before the
                    // table is opened.
                    if (ticks == 40) server.execute(() -> {
                        var p = server.getPlayerList().getPlayer(id);
                        var l = p.serverLevel();
                        l.removeBlock(TABLE.offset(2, 2, 0), false);
                        var t = (FocalManipulator.TableEntity) l.getBlockEntity(TABLE);
                        t.setItem(0, new ItemStack(FociContent.SHOCK.get()));
                        require(t.startCraft(0, p), "shock upgrade starts");
                        log("PASS active shock upgrade prepared");
                    });
                    // At ticks 60 and 120 the server simulates a right-click on the table's top
                    // face without an item, so the screen opens through the block's own use path.
                    if (ticks == 60 || ticks == 120) server.execute(() -> {
                        var p = server.getPlayerList().getPlayer(id);
                        var hit = new BlockHitResult(TABLE.getCenter(), Direction.UP, TABLE, false);
                        p.level().getBlockState(TABLE).useWithoutItem(p.level(), p, hit);
                    });
                    // Twenty ticks after each open, this checks the client screen type and that
                    // the client menu's table copy has size > 0 and a shock focus in slot 0.
                    // Passing on both opens shows that the in-progress state reaches a fresh
                    // screen.
                    if (ticks == 80 || ticks == 140) {
                        require(mc.screen instanceof FocalManipulatorClient.Screen, "active manipulator opens");
                        var t = ((FocalManipulator.Menu) mc.player.containerMenu).table;
                        require(t.size > 0 && t.getItem(0).is(FociContent.SHOCK.get()), "opening retains active shock upgrade");
                        shot(mc, out, "shock-upgrade-reopen-" + ticks + ".png"); log("PASS active shock screen opened tick=" + ticks);
                    }
                    // Closing at 100 makes the open at 120 a new open rather than a refresh of the
                    // existing screen.
                    if (ticks == 100) mc.player.closeContainer();
                    if (ticks == 160) {
                        // Calling resize with the current width and height rebuilds the screen's
                        // widgets, which tests that reinitialisation keeps the active state.
                        mc.screen.resize(mc, mc.screen.width, mc.screen.height);
                        require(mc.screen instanceof FocalManipulatorClient.Screen, "resize keeps screen");
                        shot(mc, out, "shock-upgrade-resize.png"); log("PASS active shock screen reinitialized");
                    }
                    if (ticks == 180) mc.stop();
                    return;
                }
                // Main script: at tick 80 the server opens the manipulator the same way the reopen
                // mode does.
                if (ticks == 80) server.execute(() -> {
                    var p = server.getPlayerList().getPlayer(id);
                    var hit = new BlockHitResult(TABLE.getCenter(), Direction.UP, TABLE, false);
                    p.level().getBlockState(TABLE).useWithoutItem(p.level(), p, hit);
                });
                if (ticks == 100) {
                    var menu = mc.player.containerMenu;
                    // Logs the menu class name, then shift-clicks (QUICK_MOVE) slot index 29 of
                    // that menu with button 0.
                    log("menu=" + menu.getClass().getSimpleName());
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, 29, 0, ClickType.QUICK_MOVE, mc.player);
                }
                if (ticks == 120 && mc.screen instanceof FocalManipulatorClient.Screen) {
                    // Centres a 192x233 GUI. On a 480x270 scaled screen, gx = 144 and gy = 18, so
                    // the click lands at (216, 130). This only happens if the manipulator screen
                    // is actually open.
                    int gx = (mc.screen.width - 192) / 2, gy = (mc.screen.height - 233) / 2;
                    mc.screen.mouseClicked(gx + 48 + 16 + 8, gy + 104 + 8, 0);
                }
                if (ticks == 135) shot(mc, out, "gui-selected.png");
                // The second click, at gx + 96 and gy + 92, is guarded only by a non-null screen
                // and uses the same centring.
                if (ticks == 140 && mc.screen != null) {
                    int gx = (mc.screen.width - 192) / 2, gy = (mc.screen.height - 233) / 2;
                    mc.screen.mouseClicked(gx + 96, gy + 92, 0);
                }
                if (ticks == 150) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    // Logs size, upgrade, rank and the player's xp level 10 ticks after the
                    // clicks, so the cost can be read against the 100 levels given at login.
                    if (p.level().getBlockEntity(TABLE) instanceof FocalManipulator.TableEntity t) log("started size=" + t.size + " upgrade=" + t.upgrade + " rank=" + t.rank + " xp=" + p.experienceLevel); });
                if (ticks == 170) shot(mc, out, "gui-progress.png");
                if (ticks == 260) shot(mc, out, "gui-later.png");
                if (ticks == 400) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    if (p.level().getBlockEntity(TABLE) instanceof FocalManipulator.TableEntity t) {
                        // Requires slot 0 to hold a FociContent.Focus because of the cast. Logs
                        // the remaining vis and the upgrades applied to that focus after the craft
                        // has had time to run.
                        var f = t.getItem(0); log("after size=" + t.size + " remaining=" + t.aspects.visSize() + " upgrades=" + Arrays.toString(((FociContent.Focus) f.getItem()).getAppliedUpgrades(f)));
                    } });
                // Closes the GUI so that the tick 425 screenshot shows the table in the world.
                if (ticks == 420) mc.setScreen(null);
                if (ticks == 425) shot(mc, out, "table-world.png");
                if (ticks == 440) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    // Builds a fresh shock focus with four applyUpgrade calls and equips it in a
                    // wand. It then spawns three husks and moves the player to x - 3.5, the middle
                    // husk's column, before logging the starting husk health.
                    var focus = new ItemStack(FociContent.SHOCK.get()); var fo = (FociContent.Focus) focus.getItem(); fo.applyUpgrade(focus, 0, 1); fo.applyUpgrade(focus, 0, 2); fo.applyUpgrade(focus, 17, 3); fo.applyUpgrade(focus, 3, 4);
                    p.getInventory().setItem(0, FociClientAudit.wand(focus)); zombies(p.serverLevel(), 3); p.connection.teleport(BASE.getX() - 3.5, BASE.getY(), BASE.getZ() + 0.5, 0f, 8f); log("zombies hp=" + hp(p.serverLevel())); });
                // Holds the use key from tick 470 to 530. Screenshots are taken every third tick
                // from 474 to 492, which gives seven frames of the bolt.
                if (ticks == 470) mc.options.keyUse.setDown(true);
                if (ticks == 530) mc.options.keyUse.setDown(false);
                if (ticks >= 474 && ticks <= 492 && ticks % 3 == 0) shot(mc, out, "shock-bolt-" + ticks + ".png");
                if (ticks == 500) shot(mc, out, "shock-chain.png");
                if (ticks == 535) server.execute(() -> log("chain hp=" + hp(server.getPlayerList().getPlayer(id).serverLevel())));
                if (ticks == 540) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    // A second shock focus with a single upgrade and a fresh husk row. Pitch -5
                    // aims slightly upward.
                    var focus = new ItemStack(FociContent.SHOCK.get()); ((FociContent.Focus) focus.getItem()).applyUpgrade(focus, 18, 3);
                    p.getInventory().setItem(0, FociClientAudit.wand(focus)); zombies(p.serverLevel(), 3); p.connection.teleport(BASE.getX() - 3.5, BASE.getY(), BASE.getZ() + 0.5, 0f, -5f); });
                // Resetting the cooldown to 0 first lets the server call onFocusRightClick
                // directly on the main-hand wand, with no client key input.
                if (ticks == 550) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); FociContent.setCooldown(p, 0); FociContent.getFocus(p.getMainHandItem()).onFocusRightClick(p.getMainHandItem(), p.level(), p); });
                if (ticks == 562) shot(mc, out, "earthshock-flight.png");
                if (ticks == 600) {
                    shot(mc, out, "earthshock-field.png");
                    server.execute(() -> { var p = server.getPlayerList().getPlayer(id); int sparks = 0;
                        // Counts SPARK blocks in x -8..8, y -1..6, z 0..16 around BASE, which is
                        // 17*8*17 = 2312 positions.
                        for (var pos : BlockPos.betweenClosed(BASE.offset(-8, -1, 0), BASE.offset(8, 6, 16))) if (p.level().getBlockState(pos).is(FocusProjectiles.SPARK.get())) sparks++;
                        log("earthshock hp=" + hp(p.serverLevel()) + " sparks=" + sparks); });
                }
                if (ticks == 620) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    // Fire focus with one upgrade. The cooldown is reset and the focus fires in
                    // the same server task that spawns the husks, so the shot at tick 626 catches
                    // the projectile shortly after launch.
                    var focus = new ItemStack(FociContent.FIRE.get()); ((FociContent.Focus) focus.getItem()).applyUpgrade(focus, 9, 3);
                    p.getInventory().setItem(0, FociClientAudit.wand(focus)); zombies(p.serverLevel(), 3); p.connection.teleport(BASE.getX() - 3.5, BASE.getY(), BASE.getZ() + 0.5, 0f, -2f); FociContent.setCooldown(p, 0);
                    FociContent.getFocus(p.getMainHandItem()).onFocusRightClick(p.getMainHandItem(), p.level(), p); });
                if (ticks == 626) shot(mc, out, "fireball.png");
                // Besides husk health, logs whether the floor block under the husk row (BASE
                // offset 0, -1, 8) is still stone after the fireball.
                if (ticks == 660) server.execute(() -> log("fireball hp=" + hp(server.getPlayerList().getPlayer(id).serverLevel()) + " stoneIntact=" + server.overworld().getBlockState(BASE.offset(0, -1, 8)).is(Blocks.STONE)));
                // Hellbats with three upgrade combinations.
                if (ticks == 670) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); zombies(p.serverLevel(), 3); p.setHealth(10f); int[][] ups = {{}, {0, 0, 13}, {0, 0, 1, 1, 19}};
                    // Each ups row is applied with ranks 1, 2, 3 in order. The player steps to x
                    // -5.5, -3.5 and -1.5 at z 2.5 and casts once from each spot, resetting the
                    // cooldown each time because all three casts happen in one tick. Player health
                    // is set to 10 first so that the later playerHp and regen log can show any
                    // change.
                    for (int i = 0; i < 3; i++) { var f = new ItemStack(Hellbat.FOCUS.get()); for (int j = 0; j < ups[i].length; j++) ((FociContent.Focus) f.getItem()).applyUpgrade(f, ups[i][j], j + 1); p.getInventory().setItem(0, FociClientAudit.wand(f)); p.connection.teleport(BASE.getX() - 5.5 + i * 2, BASE.getY(), BASE.getZ() + 2.5, 0f, 0f); FociContent.setCooldown(p, 0); FociContent.getFocus(p.getMainHandItem()).onFocusRightClick(p.getMainHandItem(), p.level(), p); }
                    // After casting, the player moves back and up one block with pitch 15 to
                    // watch. The log records how many FireBat entities exist right after the
                    // casts.
                    p.connection.teleport(BASE.getX() - 3.5, BASE.getY() + 1, BASE.getZ() + 1.5, 0f, 15f); log("bats=" + p.level().getEntitiesOfClass(Hellbat.FireBat.class, new AABB(BASE).inflate(30)).size()); });
                if (ticks == 682) shot(mc, out, "hellbat-flight.png");
                if (ticks == 700) shot(mc, out, "hellbat-attack.png");
                if (ticks == 760) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); log("hellbat hp=" + hp(p.serverLevel()) + " bats=" + p.level().getEntitiesOfClass(Hellbat.FireBat.class, new AABB(BASE).inflate(30)).size() + " playerHp=" + p.getHealth() + " regen=" + p.hasEffect(MobEffects.REGENERATION)); });
                // Warding setup: discards the bats and makes the player invulnerable so the tick
                // 920 explosion cannot kill them. It removes the node and table and clears x
                // -3..3, y 0..5, z 3..6. It then builds a 5x5 stone-brick wall on exactly the
                // plane that warded() counts.
                if (ticks == 800) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    for (var bat : p.serverLevel().getEntitiesOfClass(Hellbat.FireBat.class, new AABB(BASE).inflate(30))) bat.discard();
                    p.getAbilities().invulnerable = true; p.onUpdateAbilities(); p.level().setBlock(TABLE.offset(2, 2, 0), Blocks.AIR.defaultBlockState(), 3); p.level().setBlock(TABLE, Blocks.AIR.defaultBlockState(), 3);
                    for (int x = -3; x <= 3; x++) for (int y = 0; y <= 5; y++) for (int z = 3; z <= 6; z++) p.level().setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                    for (int x = -2; x <= 2; x++) for (int y = 1; y <= 5; y++) p.level().setBlock(BASE.offset(x, y, 4), Blocks.STONE_BRICKS.defaultBlockState(), 3);
                    var focus = new ItemStack(Warding.FOCUS.get()); ((FociContent.Focus) focus.getItem()).applyUpgrade(focus, 6, 2); p.getInventory().setItem(0, FociClientAudit.wand(focus));
                    // Standing at the BASE centre with pitch -25 faces the wall. The logged areaX
                    // is the starting value for the key test below.
                    p.connection.teleport(0.5, 120, 0.5, 0f, -25f); log("warding wall ready; area=" + Warding.areaX(p.getMainHandItem())); });
                if (ticks == 830) shot(mc, out, "warding-architect.png");
                // KeyMapping.click queues one press of the G binding for the client key handler.
                // The server check at 845 then requires areaX to be 0.
                if (ticks == 835) KeyMapping.click(WardingClient.KEY_G.getKey());
                if (ticks == 845) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); require(Warding.areaX(p.getMainHandItem()) == 0, "G wraps architect size 3 to 0"); log("G packet PASS area=0"); });
                if (ticks == 850) shot(mc, out, "warding-area-zero.png");
                // Two more G presses follow. The check at tick 900 requires all 25 wall blocks
                // warded after these presses and the two-tick use press.
                if (ticks == 855 || ticks == 860) KeyMapping.click(WardingClient.KEY_G.getKey());
                if (ticks == 875) mc.options.keyUse.setDown(true);
                if (ticks == 877) mc.options.keyUse.setDown(false);
                if (ticks == 900) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); int count = warded(p.serverLevel()); require(count == 25, "architect wards 5x5 wall; actual=" + count); log("warded wall PASS blocks=" + count); });
                if (ticks == 910) shot(mc, out, "warding-protected.png");
                // The explosion is centred at y 123 (the wall's middle row) and z 5.5, just on the
                // far side of the wall from the player, with power 4 and TNT block interaction.
                // The ward count must still be 25 immediately afterwards.
                if (ticks == 920) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); p.serverLevel().explode(null, 0.5, 123, 5.5, 4f, Level.ExplosionInteraction.TNT); require(warded(p.serverLevel()) == 25, "warded wall survives explosion"); log("explosion PASS warded=25"); });
                if (ticks == 940) shot(mc, out, "warding-after-explosion.png");
                if (ticks == 945) server.execute(() -> {
                    // Loads a new WardedEntity from the live entity's update tag and compares
                    // state, owner and light with ==. It then bumps the owner, casts the focus,
                    // requires all 25 blocks to stay warded, and restores the owner.
                    var p = server.getPlayerList().getPlayer(id); var pos = BASE.offset(0, 3, 4);
                    var tile = (Warding.WardedEntity) p.level().getBlockEntity(pos); var loaded = new Warding.WardedEntity(pos, tile.getBlockState());
                    loaded.loadAdditional(tile.getUpdateTag(p.registryAccess()), p.registryAccess());
                    require(loaded.state == tile.state && loaded.owner == tile.owner && loaded.light == tile.light, "ward NBT roundtrip");
                    int owner = tile.owner; tile.owner++;
                    FociContent.getFocus(p.getMainHandItem()).onFocusRightClick(p.getMainHandItem(), p.level(), p);
                    require(warded(p.serverLevel()) == 25, "foreign owner cannot unward"); tile.owner = owner;
                    log("owner protection and NBT PASS"); });
                // Holds attack for 10 ticks against the warded wall, with a screenshot midway.
                if (ticks == 950) mc.options.keyAttack.setDown(true);
                if (ticks == 958) shot(mc, out, "warding-hit.png");
                if (ticks == 960) mc.options.keyAttack.setDown(false);
                // Re-aims at the wall before the use press at 980, which must unward all 25 blocks
                // and leave stone bricks at the centre by tick 1000.
                if (ticks == 975) server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(0.5, 120, 0.5, 0f, -25f));
                if (ticks == 980) mc.options.keyUse.setDown(true);
                if (ticks == 982) mc.options.keyUse.setDown(false);
                if (ticks == 1000) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    require(warded(p.serverLevel()) == 0, "unward whole wall"); require(p.level().getBlockState(BASE.offset(0, 3, 4)).is(Blocks.STONE_BRICKS), "restore original block state"); log("unward PASS restored original bricks");
                    p.connection.teleport(0.5, 120, 0.5, 0f, -25f);
                    // Trade focus with 64 quartz blocks in slot 2. The wall centre is temporarily
                    // quartz while the focus is used with sneak held, then it is set back to
                    // bricks.
                    var f = new ItemStack(FociWorld.TRADE.get()); ((FociContent.Focus) f.getItem()).applyUpgrade(f, 6, 3); p.getInventory().setItem(0, FociClientAudit.wand(f));
                    p.getInventory().setItem(2, new ItemStack(Items.QUARTZ_BLOCK, 64)); p.level().setBlock(BASE.offset(0, 3, 4), Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
                    p.setShiftKeyDown(true); ((FociContent.Focus) f.getItem()).onFocusRightClick(p.getMainHandItem(), p.level(), p); p.setShiftKeyDown(false); p.level().setBlock(BASE.offset(0, 3, 4), Blocks.STONE_BRICKS.defaultBlockState(), 3);
                    // The cast requires the trade focus item to be a Warding.Architect.
                    // architectBlocks is called with 2 and must return exactly 25 positions, which
                    // is the whole wall, before the focus is used again without sneak.
                    require(((Warding.Architect) f.getItem()).architectBlocks(p.getMainHandItem(), p.level(), BASE.offset(0, 3, 4), 2, p).size() == 25, "trade architect connected plane");
                    ((FociContent.Focus) f.getItem()).onFocusRightClick(p.getMainHandItem(), p.level(), p); });
                if (ticks == 1080) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); int quartzCount = 0;
                    // Counts quartz blocks on the wall plane 80 ticks after the swap. All 25 must
                    // have changed.
                    for (int x = -2; x <= 2; x++) for (int y = 1; y <= 5; y++) if (p.level().getBlockState(BASE.offset(x, y, 4)).is(Blocks.QUARTZ_BLOCK)) quartzCount++;
                    require(quartzCount == 25, "trade architect swaps 25 blocks; actual=" + quartzCount); log("trade architect PASS quartz=" + quartzCount); });
                if (ticks == 1090) shot(mc, out, "trade-architect.png");
                // Warding-only mode ends here, so it never reaches the book checks.
                if (ticks == 1100 && Boolean.getBoolean("tc4modern.wardingAuditOnly")) mc.stop();
                if (ticks == 1200) server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                    // Grants every research key in every category, then calls ThaumometerItem.sync
                    // with an empty string.
                    for (var category : ResearchCategories.researchCategories.values()) for (var research : category.research.values()) DevCommands.grant(p.getPersistentData(), research.key, new HashSet<>());
                    ThaumometerItem.sync(p, "");
                    if (Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly")) AlchemyStarterAudit.run(p);
                    if (Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly")) {
                        // Nine stacks for the workbench grid. The recipe must resolve to
                        // FocusPouch with the pouch output when the player's completed research is
                        // passed, and must not resolve when an empty research set is passed.
                        var grid = List.of(new ItemStack(Items.LEATHER), new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.LEATHER), new ItemStack(Items.LEATHER), new ItemStack(WandPedestal.MUNDANE_BELT.get()), new ItemStack(Items.LEATHER), new ItemStack(Items.LEATHER), new ItemStack(Items.LEATHER), new ItemStack(Items.LEATHER));
                        var recipe = ArcaneRecipes.find(grid, ResearchProgress.completed(p.getPersistentData()));
                        require(recipe != null && recipe.key().equals("FocusPouch") && recipe.output().is(PechRewards.POUCH.get()), "pouch recipe matches workbench");
                        require(ArcaneRecipes.find(grid, Set.of()) == null, "pouch recipe needs research");
                        log("PASS pouch workbench recipe and research gate"); } });
                if (ticks == 1220) {
                    if (Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly")) {
                        // Checked one tick-block after tick 1200 so that the
                        // AlchemyStarterAudit.run queued there has already set passed.
                        require(AlchemyStarterAudit.passed, "alchemy server gameplay checks completed");
                    }
                    var inv = mc.player.getInventory();
                    if (Boolean.getBoolean("tc4modern.alchemyBookAuditOnly")) AlchemyBookRecipes.audit();
                    book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
                    // The category list depends on the mode: alchemy modes use ALCHEMY only,
                    // thaumaturgy mode uses THAUMATURGY only, and otherwise four categories are
                    // used. Each research entry is opened at page 0 and scanned for recipe pages.
                    mc.setScreen(book); for (String cat : Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly") || Boolean.getBoolean("tc4modern.alchemyBookAuditOnly") ? List.of("ALCHEMY") : Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly") ? List.of("THAUMATURGY") : List.of("BASICS", "THAUMATURGY", "ALCHEMY", "ARTIFICE")) for (var r : ResearchCategories.getResearchList(cat).research.values()) {
                        // In alchemy-starter mode, only entries listed in
                        // AlchemyStarterAudit.RESEARCH are opened.
                        if (Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly") && !AlchemyStarterAudit.RESEARCH.contains(r.key)) continue;
                        if (Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly") || Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly") || Boolean.getBoolean("tc4modern.alchemyBookAuditOnly")) {
                            // In the three book modes, every entry must have an icon with a stack,
                            // texture or model.
                            var icon = BasicsBookRecipes.researchIcon(r.key); require(icon != null, "research icon " + r.key); require(!icon.stack().isEmpty() || icon.texture() != null || icon.model() != null, "nonempty research icon " + r.key); log("PASS research icon " + r.key); }
                        book.auditOpen(r, 0);
                        // Records each spread once. For recipe pages at indices 2 and 3, i = 2
                        // adds {r, 2} and i is set to 3, so the loop continues at 4. A recipe page
                        // at index 5 adds {r, 4}.
                        var pages = book.readablePages(); for (int i = 0; i < pages.size(); i++) if (pages.get(i).recipeKey != null) { spreads.add(new Object[] { r, i - i % 2 }); i = i - i % 2 + 1; }
                    }
                    log("book spreads=" + spreads.size());
                }
                if (Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly") && ticks >= 1225 && ticks < 1300 && (ticks - 1225) % 10 == 0) {
                    // n runs from 0 to 7 between ticks 1225 and 1295. Each browse view is
                    // screenshotted on the next step. Views sit at x -6 or 1 depending on whether
                    // n is even or odd, and at y -6, -6, -1, -1, 4, 4 for n = 0..5.
                    int n = (ticks - 1225) / 10; if (n > 0) shot(mc, out, "thaumaturgy-icons-" + (n - 1) + ".png"); if (n < 6) book.auditBrowser(n % 2 == 0 ? -6 : 1, -6 + n / 2 * 5);
                }
                if (Boolean.getBoolean("tc4modern.alchemyBookAuditOnly") && ticks >= 1225 && ticks < 1300 && (ticks - 1225) % 10 == 0) {
                    // Same pacing as the thaumaturgy browse, using the ALCHEMY category with x -3
                    // or 8 and y -5, -5, 0, 0, 5, 5.
                    int n = (ticks - 1225) / 10; if (n > 0) shot(mc, out, "alchemy-icons-" + (n - 1) + ".png"); if (n < 6) book.auditBrowser("ALCHEMY", n % 2 == 0 ? -3 : 8, -5 + n / 2 * 5);
                }
                // In the two browse modes, spread paging waits until the icon screenshots finish
                // at tick 1300.
                int bookStart = Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly") || Boolean.getBoolean("tc4modern.alchemyBookAuditOnly") ? 1300 : 1225;
                if (ticks > bookStart && (ticks - bookStart) % 5 == 0 && !spreads.isEmpty() && mc.screen == book) {
                    // At bookStart + 5, n is 0 and spread 0 opens. Each later step first
                    // screenshots the spread opened five ticks earlier. When n reaches
                    // spreads.size(), the game stops after the last screenshot.
                    int n = (ticks - bookStart) / 5 - 1;
                    if (n > 0) shot(mc, out, String.format("book-%03d-%s-%d.png", n - 1, ((ResearchItem) spreads.get(n - 1)[0]).key, spreads.get(n - 1)[1]));
                    if (n < spreads.size()) book.auditOpen((ResearchItem) spreads.get(n)[0], (int) spreads.get(n)[1]);
                    else mc.stop();
                }
            } catch (IOException e) {
                // The tick handler cannot throw checked exceptions, so directory or screenshot
                // failures are rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Reads the main render target into an image, writes it under the audit folder, and closes
         * the image through try-with-resources. The file name is logged only after the write
         * succeeds.
         */
        private static void shot(Minecraft mc, Path out, String name) throws IOException {
            try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(out.resolve(name)); }
            log(name);
        }
    }
}
