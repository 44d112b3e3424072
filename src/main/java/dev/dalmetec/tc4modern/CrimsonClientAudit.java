/*
 * When the system property tc4modern.crimsonAudit is true, this runs a scripted check of the
 * crimson ring and its cultists. On login, the server side rebuilds a patch of terrain around
 * BASE. It then retries ring placement until a banner lands at the checked spot, logs the
 * resulting blocks and teleports the player in front of the ring. The nested Client class counts
 * client ticks and saves screenshots into a crimson-audit directory at set ticks. It also hands
 * server work to the integrated server with execute(), and it stops the game at tick 640.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "tc4modern")
public final class CrimsonClientAudit {
    /**
     * Boolean.getBoolean is true only when the property is set to "true", ignoring case. It is
     * read again on every call, so each login and each tick checks it.
     */
    static boolean enabled() {
        return Boolean.getBoolean("tc4modern.crimsonAudit");
    }

    /**
     * This is the anchor for every coordinate in the audit. The ring is placed one block above it,
     * the cleared region is measured from it, and entity queries use boxes inflated around its
     * block.
     */
    static final net.minecraft.core.BlockPos BASE =
            new net.minecraft.core.BlockPos(0, 100, 0);

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (!enabled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // The true flag forces the difficulty change. With the time held at 6000, the daylight
        // cycle off and mob spawning off, only entities from the ring and the spawned cleric are
        // counted later.
        level.getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
        player.setGameMode(GameType.CREATIVE);
        level.setDayTime(6000L);
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        // This removes every non-player entity within 40 blocks of BASE's block on each axis, so
        // leftovers from an earlier run do not skew the counts.
        for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                new net.minecraft.world.phys.AABB(BASE).inflate(40),
                b -> !(b instanceof ServerPlayer))) {
            e.discard();
        }
        // Retry seeds until the generated ring includes a banner at the expected spot.
        boolean good = false;
        // Seeds run from 0 to 49, and the loop stops after the first good one. If none succeeds,
        // the seed-49 placement stays in the world and the block log below still runs.
        for (long seed = 0; seed < 50 && !good; seed++) {
            // The area is cleared before each attempt, so a partial placement from an earlier seed
            // cannot satisfy the banner check.
            clear(level);
            boolean ok = CrimsonContent.RING.get().place(
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration.INSTANCE,
                    level, level.getChunkSource().getGenerator(),
                    RandomSource.create(seed), BASE.above());
            // The banner is expected at (0, 101, -3), which is three blocks toward -Z from the
            // ring origin at (0, 101, 0).
            good = ok && level.getBlockState(
                    BASE.offset(0, 1, -3)).is(CrimsonContent.BANNER.get());
            System.out.println("TC4_CRIMSON_AUDIT seed=" + seed + " placed=" + ok
                    + " banners=" + good);
        }
        // This reads back fixed spots: the altar at y 101, the node at 102, the obelisk at 103,
        // the body at 107 and the cap at (3, 101, 1).
        System.out.println("TC4_CRIMSON_AUDIT altar=" + level.getBlockState(BASE.above())
                + " node=" + level.getBlockState(BASE.above(2))
                + " obelisk=" + level.getBlockState(BASE.above(3))
                + " body=" + level.getBlockState(BASE.above(7))
                + " cap=" + level.getBlockState(BASE.offset(3, 1, 1)));
        // The player lands at (0.5, 101, -8.5). Yaw 0 faces +Z toward the ring, and pitch -12
        // tilts the view slightly upward.
        player.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() - 8.5, 0, -12);
    }

    /**
     * This covers x from -14 to 14 and z from -16 to 14, which is 29 by 31 columns. Each column
     * gets six stone blocks (y 94 to 99), grass at y 100 and air from 101 to 111. That makes 18
     * setBlock calls per column, or 16,182 per attempt, each with UPDATE_ALL so clients see the
     * change.
     */
    private static void clear(ServerLevel level) {
        for (int x = -14; x <= 14; x++) {
            for (int z = -16; z <= 14; z++) {
                for (int y = -6; y < 0; y++) {
                    level.setBlock(BASE.offset(x, y, z),
                            Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
                level.setBlock(BASE.offset(x, 0, z),
                        Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 12; y++) {
                    level.setBlock(BASE.offset(x, y, z),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Client {
        /**
         * This counts client ticks from the first tick with both a player and a level. It is
         * static and never reset, so the schedule below runs once per game session.
         */
        private static int ticks;
        /**
         * This flag limits the orb screenshot to a single capture.
         */
        private static boolean orbShot;

        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            if (!enabled()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                return;
            }
            ticks++;
            Path out = Path.of("crimson-audit");
            var server = mc.getSingleplayerServer();
            var id = mc.player.getUUID();
            try {
                // This call is a no-op once the directory exists.
                Files.createDirectories(out);
                if (ticks == 260) {
                    shot(mc, out, "ritual.png");
                }
                if (ticks == 262) {
                    // The lambda runs on the server thread. The player is looked up there by the
                    // UUID captured on the client.
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayer(id);
                        var level = p.serverLevel();
                        // Survival mode lets the cultists target the player. Resistance at
                        // amplifier 10 is far above the level that cancels damage, and both
                        // effects last 2000 ticks (100 seconds), which covers the rest of the run.
                        p.setGameMode(GameType.SURVIVAL);
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                                2000, 10));
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.REGENERATION,
                                2000, 10));
                        // The cleric is placed at (6.5, 101, -3.5) facing yaw 180. finalizeSpawn
                        // runs before addFreshEntity, so the spawn setup applies before the entity
                        // joins the level.
                        CultistEntity.Cleric cleric = CrimsonContent.CLERIC.get().create(level);
                        cleric.moveTo(BASE.getX() + 6.5, BASE.getY() + 1,
                                BASE.getZ() - 3.5, 180f, 0f);
                        cleric.finalizeSpawn(level, level.getCurrentDifficultyAt(cleric.blockPosition()),
                                net.minecraft.world.entity.MobSpawnType.COMMAND, null);
                        level.addFreshEntity(cleric);
                        // Both counts use a 30-block box around BASE. The second keeps only
                        // clerics for which isRitualist is true, and its int size is widened to
                        // long.
                        int clerics = level.getEntitiesOfClass(CultistEntity.Cleric.class,
                                new net.minecraft.world.phys.AABB(BASE).inflate(30)).size();
                        long ritualists = level.getEntitiesOfClass(CultistEntity.Cleric.class,
                                new net.minecraft.world.phys.AABB(BASE).inflate(30),
                                CultistEntity.Cleric::isRitualist).size();
                        System.out.println("TC4_CRIMSON_AUDIT clerics=" + clerics
                                + " ritualists=" + ritualists);
                    });
                }
                // Between ticks 300 and 600, every fourth tick (76 checks in total) looks for a
                // client-side GolemOrb within 30 blocks of the player. The first sighting takes
                // orb.png and sets orbShot.
                if (ticks >= 300 && ticks <= 600 && ticks % 4 == 0 && !orbShot) {
                    List<GolemOrb> orbs = mc.level.getEntitiesOfClass(GolemOrb.class,
                            mc.player.getBoundingBox().inflate(30));
                    if (!orbs.isEmpty()) {
                        orbShot = true;
                        shot(mc, out, "orb.png");
                    }
                }
                // The screenshot is taken on the client first. The cultist tally, the knights, the
                // cultists with a non-null target and the player's health are then logged from the
                // server thread.
                if (ticks == 620) {
                    shot(mc, out, "combat.png");
                    server.execute(() -> {
                        var level = server.overworld();
                        List<CultistEntity> all = level.getEntitiesOfClass(CultistEntity.class,
                                new net.minecraft.world.phys.AABB(BASE).inflate(30));
                        System.out.println("TC4_CRIMSON_AUDIT cultists=" + all.size()
                                + " knights=" + all.stream()
                                .filter(entity -> entity instanceof CultistEntity.Knight)
                                .count()
                                + " targeting=" + all.stream()
                                .filter(entity -> entity.getTarget() != null).count()
                                + " health=" + server.getPlayerList().getPlayer(id).getHealth());
                    });
                }
                if (ticks == 640) {
                    mc.stop();
                }
            } catch (IOException e) {
                // The tick handler cannot declare IOException, so the exception is wrapped and
                // rethrown.
                throw new UncheckedIOException(e);
            }
        }

        /**
         * This captures the main render target and writes it under out. Try-with-resources closes
         * the NativeImage, which frees its native memory, and the name is logged only after the
         * write succeeds.
         */
        private static void shot(Minecraft mc, Path out, String name) throws IOException {
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(out.resolve(name));
            }
            System.out.println("TC4_CRIMSON_AUDIT " + name);
        }
    }
}
