/*
 * Runs a staged in-game check of golem fishing from the client tick loop, only when the
 * `tc4modern.golemFishAuditOnly` system property is true. Each stage fires on one exact tick
 * count. Stages that touch the world are queued onto the integrated server thread with
 * `server.execute`. Those stages share state through static fields. Setup at tick 40 builds a pond
 * and two golems and samples loot. Later stages check bobbers, force bites, confirm catches, test
 * cooking by the fire upgrade, take screenshots, and finally print a summary and stop the client.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemFishAudit {
    /**
     * Centre of the test arena. The golems stand on the stone pillar below this spot and one block
     * east of it, and setup discards every non-player entity within 30 blocks of it.
     */
    static final BlockPos BASE = new BlockPos(460, 121, -90);

    /**
     * Counts client ticks only while the audit property is set and a player exists, so stage
     * timing starts once the world is loaded.
     */
    static int ticks;
    /**
     * Set only when setup reaches its end, so the tick-160 check also fails if any setup check
     * threw partway.
     */
    static volatile boolean ready;
    /**
     * Set by any failed check, including ones run on the server thread.
     */
    static volatile boolean failed;
    /**
     * Created in setup on the server thread and read by later server-thread stages; null until
     * tick 40 has run.
     */
    static StrawGolem plain;
    static StrawGolem fire;
    /**
     * Bobbers that were in the water when bites were forced at tick 180, kept so tick 200 can
     * check that exactly those are removed even if the golems have cast again.
     */
    static final List<GolemBobber> hooked = new ArrayList<>();

    /**
     * A failure throws, which abandons the rest of the current stage, and it also sets the flag so
     * the final summary still reports it.
     */
    static void check(boolean ok, String message) {
        if (!ok) {
            failed = true;
            throw new IllegalStateException("TC4_FISH FAIL " + message);
        }
        System.out.println("TC4_FISH PASS " + message);
    }

    /**
     * Takes the first `GolemFishGoal` in the golem's goal selector; the no-argument `orElseThrow`
     * throws `NoSuchElementException` if the golem has none.
     */
    static GolemFishGoal goal(StrawGolem golem) {
        return golem.goalSelector.getAvailableGoals().stream().map(WrappedGoal::getGoal)
                .filter(GolemFishGoal.class::isInstance).map(GolemFishGoal.class::cast).findFirst().orElseThrow();
    }

    /**
     * Must run on the server thread. It resets the player, clears the area and rebuilds the pond,
     * then spawns both golems with core 11 and checks the core and upgrade wiring. It also samples
     * the loot table before marking the audit ready.
     */
    static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        level.setDayTime(6000);
        level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(30.0), entity -> !(entity instanceof Player))
                .forEach(Entity::discard);
        // A 25×25 column from y-5 to y+5 around `BASE`: stone floor at -5, water from -4 to -1
        // except a 3×3 stone pillar at the centre, and air from 0 upward, so every pond cell has
        // open sky.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                for (int y = -5; y < 6; y++) {
                    Block block = y == -5 ? Blocks.STONE
                            : y < 0 ? Math.abs(x) <= 12 && z >= -12 && z <= 12 && (Math.abs(x) > 1 || Math.abs(z) > 1)
                                    ? Blocks.WATER : Blocks.STONE : Blocks.AIR;
                    level.setBlock(BASE.offset(x, y, z), block.defaultBlockState(), 3);
                }
            }
        }
        // Both golems get fishing core 11; only the second receives upgrade 3, the cooking upgrade
        // tested at tick 210.
        plain = GolemHarvestAudit.golem(player, GolemMaterial.IRON, BASE, 11);
        fire = GolemHarvestAudit.golem(player, GolemMaterial.IRON, BASE.offset(1, 0, 0), 11);
        check(fire.installUpgrade(3), "fire upgrade installed");
        check(Golemancy.coreId(new ItemStack(Golemancy.FISHING.get())) == 11
                && Golemancy.core(11) == Golemancy.FISHING.get(), "fishing core is core 11");
        // Round-trips the plain golem through its item form to prove core 11 is stored there.
        StrawGolem restored = new StrawGolem(Golemancy.ENTITY.get(), level);
        restored.restoreItem(plain.asItem());
        check(restored.core() == 11, "core 11 survives bell item");
        GolemFishGoal goal = goal(plain);
        // Each of the four neighbours of this cell is water with air above, open to the sky, and
        // has water at depths 1 to 3 (down to the floor at -5). That gives 4 × (3e-5 + 3e-5 + 3 ×
        // 1.5e-5) = 4.2e-4.
        goal.target = BASE.offset(5, -1, 5);
        // open-sky pond quality = 4 * (3e-5 + 3e-5 + 3 * 1.5e-5)
        check(Math.abs(goal.quality(goal.target, 3e-5f, 3e-5f, 1.5e-5f) - 0.00042f) < 1.0e-9,
                "open sky pond quality 4*(3e-5+3e-5+3*1.5e-5)=" + goal.quality(goal.target, 3e-5f, 3e-5f, 1.5e-5f));
        int fish = 0;
        int junk = 0;
        int rare = 0;
        int enchanted = 0;
        var kinds = new TreeSet<String>();
        // At the same target with no upgrade levels, `result` gives junk 0.1 − 4 × 0.01 = 0.06 and
        // treasure 0.05 + 4 × (0.0025 + 0.003) = 0.072, so 4000 rolls expect about 240 junk, 288
        // treasure and 3472 fish.
        for (int i = 0; i < 4000; i++) {
            ItemStack result = goal.result();
            kinds.add(result.getItem().toString());
            // Items are classified by matching the `FISH` or `RARE` tables; enchanted books count
            // as treasure because enchanting the `RARE` book yields an enchanted book.
            if (GolemFishGoal.FISH.stream().anyMatch(entry -> entry.stack().is(result.getItem()))) fish++;
            else if (GolemFishGoal.RARE.stream().anyMatch(entry -> entry.stack().is(result.getItem()))
                    || result.is(Items.ENCHANTED_BOOK)) {
                rare++;
                if (result.isEnchanted() || result.is(Items.ENCHANTED_BOOK)) enchanted++;
            } else junk++;
        }
        goal.target = null;
        System.out.println("TC4_FISH loot fish=" + fish + " junk=" + junk + " rare=" + rare
                + " enchanted=" + enchanted + " kinds=" + kinds);
        check(fish > 3200 && fish < 3700 && junk > 150 && junk < 350 && rare > 180 && rare < 380 && enchanted > 0,
                "loot shares fish~87% junk~6% treasure~7%");
        ready = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The whole audit is inert unless the JVM was started with this property set to true.
        if (!Boolean.getBoolean("tc4modern.golemFishAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        ticks++;
        // Respawns a player who loaded in dead, before setup teleports them.
        if (ticks == 10 && minecraft.player.isDeadOrDying()) minecraft.player.respawn();
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID uuid = minecraft.player.getUUID();

        if (ticks == 40) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                setup(player);
                // Places the player above the pond's north-west side, looking down toward the
                // golems for the first screenshot.
                player.connection.teleport(BASE.getX() - 4.5, BASE.getY() + 3, BASE.getZ() - 6.5,
                        -30.0f, 25.0f);
            });
        }

        if (ticks == 160) {
            server.execute(() -> {
                List<GolemBobber> bobbers = server.overworld().getEntitiesOfClass(GolemBobber.class,
                        new AABB(BASE).inflate(20));
                // By tick 160 both golems must have passed `canUse` at least once, and two bobbers
                // must still be alive near the pond.
                check(ready && GolemFishGoal.casts >= 2 && bobbers.size() >= 2,
                        "both golems cast bobbers casts=" + GolemFishGoal.casts + " live=" + bobbers.size());
                for (GolemBobber bobber : bobbers) {
                    // Only bobbers at least 40 ticks old are checked, as settled. The check passes
                    // when the bobber is inside fluid, or when its own block is empty but the
                    // block below is water.
                    if (bobber.tickCount >= 40) {
                        check(bobber.level().getFluidState(bobber.blockPosition()).isEmpty()
                                        ? bobber.level().getFluidState(bobber.blockPosition().below()).is(FluidTags.WATER)
                                        : true, "bobber floats on the water surface at " + bobber.position());
                    }
                }
            });
        }
        if (ticks == 170) {
            check(GolemClient.BobberRenderer.rendered > 0, "bobber sprite and line rendered");
            LiquidDeathAudit.shot(minecraft, "golem-fish-cast.png");
            server.execute(() -> {
                GolemBobber bobber = server.overworld().getEntitiesOfClass(GolemBobber.class,
                                new AABB(BASE).inflate(20)).stream()
                        .max(Comparator.comparingInt(entity -> entity.tickCount)).orElseThrow();
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                // Moves the camera 2.5 blocks sideways from the oldest bobber, along the
                // perpendicular to the line from `BASE`. `len` is floored at 1 so a bobber right
                // above `BASE` does not divide by zero.
                double dx = bobber.getX() - BASE.getX();
                double dz = bobber.getZ() - BASE.getZ();
                double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
                double cx = bobber.getX() + dz / len * 2.5;
                double cz = bobber.getZ() - dx / len * 2.5;
                // Yaw from atan2(−dx, dz) turns the player to face the bobber, matching the game's
                // yaw convention.
                player.connection.teleport(cx, bobber.getY() + 1.2, cz,
                        (float) Math.toDegrees(Math.atan2(-(bobber.getX() - cx), bobber.getZ() - cz)), 30f);
            });
        }
        if (ticks == 178) LiquidDeathAudit.shot(minecraft, "golem-fish-bobber-closeup.png");

        // Skip the wait: force a bite for both golems.
        if (ticks == 180) {
            server.execute(() -> {
                for (StrawGolem golem : List.of(plain, fire)) {
                    GolemFishGoal goal = goal(golem);
                    check(goal.target != null, "golem waiting on its bobber");
                    hooked.add(goal.bobber);
                    // A quality of 1.0 makes the bite test `nextFloat() >= quality + …` false on
                    // the next goal tick, because `nextFloat` is below 1, so each golem catches at
                    // once.
                    goal.quality = 1.0f;
                }
            });
        }

        if (ticks == 200) {
            server.execute(() -> {
                check(GolemFishGoal.catches >= 2, "forced bite throws the catch catches=" + GolemFishGoal.catches);
                // Any item entities in range count, including raw catches from the plain golem, so
                // this only proves something landed.
                var drops = server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(20));
                System.out.println("TC4_FISH drops " + drops.stream()
                        .map(entity -> entity.getItem() + "@" + entity.blockPosition()).toList());
                check(!drops.isEmpty(), "catch landed as items");
                // golems may have recast already; only the two forced bobbers must be gone
                check(hooked.size() == 2 && hooked.stream().allMatch(Entity::isRemoved),
                        "hooked bobbers removed after the catch (golems may recast)");
            });
        }
        if (ticks == 205) LiquidDeathAudit.shot(minecraft, "golem-fish-catch.png");

        // Fire upgrade (installed on the fire golem in setup) cooks cod and salmon.
        if (ticks == 210) {
            server.execute(() -> {
                GolemFishGoal goal = goal(fire);
                // Calls `tick` directly 200 times, resetting target and quality each time because
                // a catch clears the target. Each call yields at least one stack, all thrown from
                // the same pond cell.
                for (int i = 0; i < 200; i++) {
                    goal.target = BASE.offset(5, -1, 5);
                    goal.quality = 1.0f;
                    goal.tick();
                }
                long cooked = server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(25))
                        .stream().filter(entity -> entity.getItem().is(Items.COOKED_COD)
                                || entity.getItem().is(Items.COOKED_SALMON)).count();
                long raw = server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(25))
                        .stream().filter(entity -> entity.getItem().is(Items.COD)
                                || entity.getItem().is(Items.SALMON)).count();
                // Cod and salmon make up 85 of the fish table's 100 weight and fish are about 87%
                // of rolls, so about 148 cooked stacks are expected; 50 leaves wide room for
                // chance.
                check(cooked > 50, "fire upgrade cooks cod/salmon cooked=" + cooked + " raw-left(from plain golem)=" + raw);
            });
        }
        if (ticks == 260) {
            // Reports `failed`, which records failures from both threads, then ends the run.
            System.out.println(failed ? "TC4_FISH FAILED" : "TC4_FISH ALL PASS");
            // Closes the client once all stages have run.
            minecraft.stop();
        }
    }
}
