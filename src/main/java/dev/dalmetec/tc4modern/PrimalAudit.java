/*
 * Runs a scripted in-game check of the primal focus, driven only when the JVM property
 * tc4modern.primalAudit is true. When a server player logs in, the player joins a cleared test
 * arena and the static checks on vis cost, upgrades, recipe gating and NBT reload run straight
 * away. A client tick counter then walks a fixed timeline: it presses the use key, hands
 * assertions to the integrated server thread through server.execute, and takes screenshots. The
 * join handler and the timed server tasks share state through the static fields before, wallBefore
 * and target. Any failed check throws at once and ends the run; each pass prints a
 * TC4_PRIMAL_AUDIT line.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
public final class PrimalAudit {
    /**
     * Reads the system property on every call, so it is false when the property is absent and
     * every handler then returns at once.
     */
    static boolean enabled() { return Boolean.getBoolean("tc4modern.primalAudit"); }
    static final BlockPos BASE = new BlockPos(0, 120, 0);
    /**
     * Set by the join handler and read later by tasks on the server thread: the wand's starting
     * vis total, the brick count of the target wall, and the husk used by the seeker test.
     */
    static int before; static int wallBefore; static Husk target;

    @SubscribeEvent
    static void join(PlayerEvent.PlayerLoggedInEvent event) {
        if (!enabled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        var level = player.serverLevel();
        player.setGameMode(GameType.SURVIVAL); player.getAbilities().invulnerable = true; player.onUpdateAbilities();
        // Freezing time at 6000 and turning off daylight cycle and mob spawning keeps the
        // screenshots and the health check free of outside changes.
        level.setDayTime(6000); level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer()); level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        for (var e : level.getEntitiesOfClass(Mob.class, new AABB(BASE).inflate(60))) e.discard();
        for (var e : level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(60))) e.discard();
        // Clears a box from x -12..12, z -6..28 and y 0..8 around BASE and lays a stone floor at y
        // -1, so the orb's path starts out empty.
        for (int x = -12; x <= 12; x++) for (int z = -6; z <= 28; z++) for (int y = -1; y <= 8; y++) level.setBlock(BASE.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        player.getInventory().clearContent(); player.getInventory().setItem(0, FociClientAudit.wand(new ItemStack(PrimalFocus.FOCUS.get()))); player.getInventory().selected = 0;
        // The vis baseline is taken after the wand is in slot 0, so the later "consumes vis" check
        // compares against this exact wand.
        player.connection.teleport(.5, 120, .5, 0, 0); before = vis(player.getMainHandItem());
        // Builds a 5x5 brick wall ten blocks ahead along +Z, which yaw 0 faces; 5 columns times 5
        // rows gives the 25 stored next.
        for (int x = -2; x <= 2; x++) for (int y = 0; y < 5; y++) level.setBlock(BASE.offset(x, y, 10), Blocks.STONE_BRICKS.defaultBlockState(), 3);
        wallBefore = 25;
        PrimalFocus.Focus focus = (PrimalFocus.Focus) PrimalFocus.FOCUS.get(); var cost = focus.getVisCost(new ItemStack(focus));
        // Each aspect amount must be a multiple of 50 between 50 and 250, so 50, 100, 150, 200 and
        // 250 pass and 75 fails.
        check(cost.size() == 6 && Arrays.stream(cost.getAspects()).allMatch(a -> cost.getAmount(a) >= 50 && cost.getAmount(a) <= 250 && cost.getAmount(a) % 50 == 0), "six randomized original vis costs");
        // Rank 3 must offer exactly upgrades 1 and 16; upgrade 16 is the one applied later for the
        // seeker run.
        check(Arrays.equals(focus.getPossibleUpgradesByRank(new ItemStack(focus), 3), new int[]{1, 16}), "seeker offered at rank3");
        var recipe = ArcaneRecipes.entries().stream().filter(r -> r.key().equals("FocusPrimal")).findFirst().orElseThrow();
        // Each ingredient is stood in for by a copy of its first listed item, and empty slots stay
        // ItemStack.EMPTY, so the grid is one concrete filling of the recipe.
        var grid = new ArrayList<ItemStack>(); for (var i : recipe.ingredients()) grid.add(i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy());
        // The same grid must be rejected with no research and accepted with FOCUSPRIMAL alone.
        check(!recipe.matches(grid, Set.of()) && recipe.matches(grid, Set.of("FOCUSPRIMAL")), "arcane recipe research gate");
        // Round-trips an orb created with the seeker flag set through saveWithoutId and load; the
        // reloaded orb must report seeker false.
        var saved = new PrimalFocus.Orb(level, player, true);
        var tag = new CompoundTag(); saved.saveWithoutId(tag);
        var loaded = new PrimalFocus.Orb(PrimalFocus.ORB.get(), level); loaded.load(tag);
        check(!loaded.seeker(), "original seeker reset after NBT reload");
    }
    // Finds the first seed whose rolls trigger the rare effect (node or taint) and seeds the orb's random with it.
    static void seedEffect(PrimalFocus.Orb orb, boolean taint) {
        // The loop has no upper bound and stops at the first matching seed.
        for (long seed = 0; ; seed++) {
            var r = RandomSource.create(seed);
            // A seed is kept when its first draw of 0..99 is 0 or 1 and its next boolean equals
            // taint, so the node case and the taint case pick different seeds.
            if (r.nextInt(100) <= 1 && r.nextBoolean() == taint) {
                // Reseeding the orb's own RandomSource through reflection makes its next draws
                // repeat those of the seed just tested; a reflection error becomes an
                // IllegalStateException.
                try { var f = Entity.class.getDeclaredField("random"); f.setAccessible(true); ((RandomSource) f.get(orb)).setSeed(seed); return; }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            }
        }
    }
    /**
     * Totals the wand's stored vis over all primal aspects.
     */
    static int vis(ItemStack wand) { int n = 0; for (var a : Aspect.getPrimalAspects()) n += WandData.get(wand, a); return n; }
    /**
     * Throws on the first failure, so the run stops there and later steps never execute.
     */
    static void check(boolean ok, String label) { if (!ok) throw new IllegalStateException("TC4_PRIMAL_AUDIT FAIL " + label); System.out.println("TC4_PRIMAL_AUDIT PASS " + label); }
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Client {
        /**
         * Counts only ticks in which a player and level exist, so the timeline starts once the
         * world has loaded.
         */
        static int ticks;
        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            if (!enabled()) return;
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;
            ticks++;
            var server = mc.getSingleplayerServer(); var id = mc.player.getUUID();
            if (ticks == 50) shot(mc, "primal-focus-depth.png");
            if (ticks == 60) mc.options.keyUse.setDown(true);
            if (ticks == 62) mc.options.keyUse.setDown(false);
            // After the use-key press at ticks 60 to 62, vis must have dropped and exactly one orb
            // must exist within 60 blocks of BASE; the player then moves aside to film the flight.
            if (ticks == 64) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); check(vis(p.getMainHandItem()) < before, "native use consumes vis"); check(p.serverLevel().getEntitiesOfClass(PrimalFocus.Orb.class, new AABB(BASE).inflate(60)).size() == 1, "native use spawns one orb"); p.connection.teleport(-6, 120, 6, -90, 0); });
            if (ticks == 70 || ticks == 78) shot(mc, "primal-flight-" + ticks + ".png");
            // Counts the bricks still standing and needs fewer than the 25 placed.
            if (ticks == 135) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); int n = 0; for (int x = -2; x <= 2; x++) for (int y = 0; y < 5; y++) if (p.level().getBlockState(BASE.offset(x, y, 10)).is(Blocks.STONE_BRICKS)) n++; check(n < wallBefore, "normal orb explosion destroys terrain; remaining=" + n); });
            if (ticks == 140) shot(mc, "primal-impact.png");
            if (ticks == 160) server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id); var level = p.serverLevel();
                for (var orb : level.getEntitiesOfClass(PrimalFocus.Orb.class, new AABB(BASE).inflate(60))) orb.discard();
                // Removes leftover orbs and clears the wall region so the seeker shot has a free
                // path.
                for (int x = -4; x <= 4; x++) for (int z = 8; z <= 12; z++) for (int y = 0; y < 6; y++) level.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                var wand = new ItemStack(PrimalFocus.FOCUS.get()); ((FociContent.Focus) wand.getItem()).applyUpgrade(wand, 16, 3); p.getInventory().setItem(0, FociClientAudit.wand(wand)); p.connection.teleport(.5, 120, .5, 0, 0);
                // The husk stands at x 5.5, off the straight line from the spawn point, and has no
                // AI, so any sideways turn of the orb comes from seeking.
                target = EntityType.HUSK.create(level); target.setNoAi(true); target.moveTo(5.5, 120, 15.5, 180, 0); level.addFreshEntity(target);
            });
            if (ticks == 180) mc.options.keyUse.setDown(true);
            if (ticks == 182) mc.options.keyUse.setDown(false);
            // A positive x velocity means the orb has bent toward the husk's +x offset.
            if (ticks == 205) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); var orbs = p.serverLevel().getEntitiesOfClass(PrimalFocus.Orb.class, new AABB(BASE).inflate(60)); check(orbs.size() == 1 && orbs.getFirst().seeker() && orbs.getFirst().getDeltaMovement().x > 0, "seeker turns toward offset target"); p.connection.teleport(-6, 120, 13, -90, 0); });
            if (ticks == 215 || ticks == 230) shot(mc, "primal-seeker-" + ticks + ".png");
            // A husk starts at 20 health, so any hit brings it below 20.
            if (ticks == 300) server.execute(() -> check(target.getHealth() < 20, "seeker hits target; health=" + target.getHealth()));
            if (ticks == 305) shot(mc, "primal-seeker-impact.png");
            if (ticks == 320) server.execute(() -> { var p = server.getPlayerList().getPlayer(id); var level = p.serverLevel(); var node = BASE.offset(8, 5, 20);
                // Both rare-effect orbs are built by hand and fed a BlockHitResult directly, with
                // their random preset by seedEffect, instead of being fired.
                var orb = new PrimalFocus.Orb(level, p, false); orb.setPos(node.getX() + .5, node.getY() + .5, node.getZ() + .5); seedEffect(orb, false);
                orb.onHit(new BlockHitResult(node.getCenter(), Direction.UP, node, false)); check(level.getBlockEntity(node) instanceof AuraNodeEntity, "rare original node creation");
                var infected = BASE.offset(-8, 1, 20); orb = new PrimalFocus.Orb(level, p, false); orb.setPos(infected.getX() + .5, infected.getY() + .5, infected.getZ() + .5); seedEffect(orb, true);
                orb.onHit(new BlockHitResult(infected.getCenter(), Direction.UP, infected, false));
                // Scans an 8x8 square of offsets -6..1 at the impact height and passes if any
                // column turned tainted.
                boolean spread = false; for (int x = -6; x <= 1; x++) for (int z = -6; z <= 1; z++) spread |= TaintBiomes.isTainted(level, infected.offset(x, 0, z));
                check(spread, "rare original taint biome spread");
                p.connection.teleport(-8, 120, 14, 0, 10);
            });
            if (ticks == 340) shot(mc, "primal-taint.png");
            // Closes the client, which ends the run.
            if (ticks == 350) mc.stop();
        }
        static void shot(Minecraft mc, String name) {
            // Writes into a primal-audit folder under the working directory, creating it if
            // needed; I/O errors are rethrown unchecked.
            try { var dir = Path.of("primal-audit"); Files.createDirectories(dir); try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(dir.resolve(name)); } System.out.println("TC4_PRIMAL_AUDIT " + name); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }
}
