/*
 * Runs an opt-in in-game audit of the mod's village buildings, switched on only by the system
 * property tc4modern.villageNaturalAudit. On server start, started() does several things. It
 * locates real villages in the overworld and inspects each placed wizard tower and banker home
 * block by block. It checks the job-site points of interest and the trade tables, places test
 * towers in every rotation, and builds a small lab with a Crucible, an unemployed villager and a
 * legacy banker entity. Setting the shared ticks counter to 0 hands control to tick(), which
 * watches those fixtures each server tick until the audit passes, fails or times out. A failed
 * check throws and halts the server.
 */
package dev.dalmetec.tc4modern;


import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "tc4modern")
final class VillageNaturalAudit {
    /**
     * Each passing check prints a PASS line, so the log lists the assertions in order. A false
     * condition throws IllegalStateException with the FAIL line instead, and the catch blocks in
     * both handlers turn that into a server halt.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_VILLAGE_NATURAL FAIL " + message);
        System.out.println("TC4_VILLAGE_NATURAL PASS " + message);
    }

    /**
     * -1 means idle: tick() does nothing until started() sets it to 0, and it returns to -1 after
     * the final check or any failure in tick(). The fields below are the lab fixtures that tick()
     * reads across ticks.
     */
    static int ticks = -1;
    static Villager unemployed;
    static Villager trader;
    /**
     * Only the UUID of the legacy banker is kept, because the audit expects that entity to be
     * removed; a null lookup on this UUID is how tick() detects the conversion.
     */
    static UUID legacy;
    static BlockPos lab;

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("tc4modern.villageNaturalAudit")) return;
        var server = event.getServer();
        try {
            var level = server.overworld();
            int towers = 0, homes = 0;
            // Search the actual persisted villages that Minecraft placed in a fresh world.
            for (int i = 0; i < 12 && (towers == 0 || homes == 0); i++) {
                // Each search starts 4096 blocks further east (x = 0, 4096, 8192, ...) with a
                // 64-chunk radius. There are at most 12 searches, and the loop stops as soon as at
                // least one tower and one home have been counted.
                var found = level.findNearestMapStructure(StructureTags.VILLAGE,
                        new BlockPos(i * 4096, 64, 0), 64, false);
                check(found != null, "actual village locate near " + i + " returned " + found);
                var chunk = level.getChunkAt(found);
                // Only valid starts that contain jigsaw pieces are kept. An empty result fails the
                // check below.
                var starts = chunk.getAllStarts().values().stream().filter(start ->
                        start.isValid() && start.getPieces().stream().anyMatch(
                                piece -> piece instanceof PoolElementStructurePiece)).toList();
                check(!starts.isEmpty(), "actual generated village has persisted structure pieces");
                for (var start : starts) {
                    int w = 0, b = 0;
                    for (var piece : start.getPieces()) {
                        if (!(piece instanceof PoolElementStructurePiece pool)
                                || !(pool.getElement() instanceof VillagePoolElement element)) continue;
                        var box = piece.getBoundingBox();
                        // Loading the chunks under the piece plus a one-chunk margin makes them
                        // generate, so every chunk slice of a multi-chunk building has been
                        // written before its blocks are read. Example: a piece with minX 100 lies
                        // in chunk 100 >> 4 = 6, so loading starts at chunk 5.
                        for (int x = (box.minX() >> 4) - 1; x <= (box.maxX() >> 4) + 1; x++) {
                            for (int z = (box.minZ() >> 4) - 1; z <= (box.maxZ() >> 4) + 1; z++) {
                                level.getChunk(x, z);
                            }
                        }
                        if (element.wizard) {
                            // Offsets are template-local: they are rotated about the piece origin
                            // and then moved onto it. Under CLOCKWISE_90 the glowstone offset (3,
                            // 5, 3) becomes (-3, 5, 3) before the offset is added.
                            var glow = new BlockPos(3, 5, 3).rotate(pool.getRotation()).offset(pool.getPosition());
                            check(level.getBlockState(glow).is(Blocks.GLOWSTONE),
                                    "actual natural tower survived normal multi-chunk placement at " + glow
                                            + " rotation=" + pool.getRotation());
                            var door = new BlockPos(3, 1, 1).rotate(pool.getRotation()).offset(pool.getPosition());
                            check(level.getBlockState(door).is(Blocks.OAK_DOOR),
                                    "natural tower retains its original entrance door");
                            var step = level.getBlockState(new BlockPos(3, 0, 0)
                                    .rotate(pool.getRotation()).offset(pool.getPosition()));
                            // A missing stair is tolerated here, unlike on the flat test ground
                            // below. When the stair is present it must face SOUTH turned by the
                            // piece rotation, for example WEST under CLOCKWISE_90.
                            if (step.is(Blocks.COBBLESTONE_STAIRS)) {
                                check(step.getValue(BlockStateProperties.HORIZONTAL_FACING)
                                                == pool.getRotation().rotate(Direction.SOUTH),
                                        "tower entrance step rises towards the door: " + step);
                            }
                            var crucible = new BlockPos(2, 1, 4).rotate(pool.getRotation()).offset(pool.getPosition());
                            check(level.getBlockState(crucible).is(TC4Modern.CRUCIBLE.get()),
                                    "tower holds the wizard's Crucible job site at " + crucible);
                            // The search cube is the box centre inflated by 16 blocks, so any
                            // wizard-profession villager inside that cube satisfies the check.
                            check(!level.getEntitiesOfClass(Villager.class, new AABB(box.getCenter()).inflate(16),
                                    villager -> villager.getVillagerData().getProfession() == VillageContent.WIZARD_PROFESSION.get())
                                    .isEmpty(), "tower spawns a vanilla villager with the wizard profession");
                            w++;
                        } else {
                            // Banker homes in natural villages must be template-backed, because
                            // the template path is the one whose processor swaps the job site, as
                            // the counts below verify.
                            check(element.template.isPresent(),
                                    "new banker home uses a modern vanilla house template: " + element.template);
                            int chests = 0, tables = 0;
                            // The counts cover every block in the piece's box: one Hungry Chest
                            // with zero cartography tables passes, and any other pair fails.
                            for (var p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                                    box.maxX(), box.maxY(), box.maxZ())) {
                                var state = level.getBlockState(p);
                                if (state.is(HungryChest.BLOCK.get())) chests++;
                                if (state.is(Blocks.CARTOGRAPHY_TABLE)) tables++;
                            }
                            // The house's cartography table must have been replaced by a Hungry Chest.
                            check(chests == 1 && tables == 0, "modern banker home holds exactly one Hungry Chest job site instead of the cartography table: "
                                    + chests + "/" + tables + " " + element.template.get());
                            // Bankers are counted in the box widened by 3 blocks, so a banker
                            // standing just outside the walls still counts toward the required
                            // one.
                            int bankers = level.getEntitiesOfClass(Villager.class, AABB.of(box).inflate(3),
                                    villager -> villager.getVillagerData().getProfession() == VillageContent.BANKER_PROFESSION.get()).size();
                            check(bankers == 1, "modern banker home spawns exactly one banker villager: " + bankers);
                            b++;
                        }
                    }
                    // One village holds at most one of each building.
                    check(w <= 1 && b <= 1, "actual persisted village respects original zero-or-one quotas: " + w + "/" + b);
                    // These per-start totals feed the outer loop condition, which ends the search
                    // once both totals are positive.
                    towers += w; homes += b;
                }
            }
            check(towers > 0 && homes > 0, "fresh natural world includes both buildings: " + towers + " towers / " + homes + " homes");
            // Looking up the point-of-interest type of each default block state ties that job-site
            // block to its profession. An unregistered state yields an empty Optional, which maps
            // to false and fails.
            check(PoiTypes.forState(TC4Modern.CRUCIBLE.get().defaultBlockState()).map(h -> h.is(VillageContent.WIZARD_POI)).orElse(false),
                    "Crucible is the wizard job-site point of interest");
            check(PoiTypes.forState(HungryChest.BLOCK.get().defaultBlockState()).map(h -> h.is(VillageContent.BANKER_POI)).orElse(false),
                    "Hungry Chest is the banker job-site point of interest");
            for (boolean wizard : new boolean[] { true, false }) {
                // Both professions need a non-empty trade array for each of levels 1 through 5; a
                // profession with no entry gives null and fails.
                var trades = VillagerTrades.TRADES.get(
                        (wizard ? VillageContent.WIZARD_PROFESSION : VillageContent.BANKER_PROFESSION).get());
                check(trades != null && IntStream.rangeClosed(1, 5).allMatch(level2 ->
                        trades.get(level2) != null && trades.get(level2).length > 0),
                        (wizard ? "wizard" : "banker") + " has offers on all five profession levels");
            }
            // Place a tower on flat ground in every rotation and check its entrance step.
            int r = 0;
            for (var rotation : Rotation.values()) {
                // The four rotations get test sites 40 blocks apart along x, starting 200 blocks
                // west and north of spawn, all at height 150 regardless of the terrain there.
                var base = level.getSharedSpawnPos().offset(-200 + (r++) * 40, 0, -200);
                base = new BlockPos(base.getX(), 150, base.getZ());
                // A 29 by 29 stone floor under 14 layers of air leaves room for the 8 by 12
                // built-in footprint, which can extend up to 11 blocks in either direction from
                // the base, depending on the rotation.
                for (int x = -14; x <= 14; x++) for (int z = -14; z <= 14; z++) {
                    level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                    for (int y = 0; y < 14; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                // Calling place directly with infinite bounds writes the whole tower in one call,
                // unlike the chunk-by-chunk natural placement checked above.
                new VillagePoolElement(true, StructureTemplatePool.Projection.RIGID).place(server.getStructureManager(),
                        level, level.structureManager(), level.getChunkSource().getGenerator(), base, base,
                        rotation, BoundingBox.infinite(), level.random, LiquidSettings.APPLY_WATERLOGGING, false);
                // Here the stair is required. The check follows its facing one block forward and
                // one block up to find the door, so a stair turned any other way misses the door.
                var stepPos = new BlockPos(3, 0, 0).rotate(rotation).offset(base);
                var step = level.getBlockState(stepPos);
                check(step.is(Blocks.COBBLESTONE_STAIRS), "flat tower " + rotation + " has its entrance step");
                var up = step.getValue(BlockStateProperties.HORIZONTAL_FACING);
                check(level.getBlockState(stepPos.relative(up).above()).is(Blocks.OAK_DOOR),
                        "flat tower " + rotation + " step rises towards the door (facing " + up + ")");
            }
            // The lab sits 48 blocks south of spawn in a force-loaded chunk, so it stays loaded
            // for the tick phase. It floats 8 blocks above the motion-blocking surface on its own
            // 9 by 9 stone floor.
            lab = level.getSharedSpawnPos().offset(0, 0, 48);
            level.setChunkForced(lab.getX() >> 4, lab.getZ() >> 4, true);
            lab = new BlockPos(lab.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, lab.getX(), lab.getZ()) + 8, lab.getZ());
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
                level.setBlock(lab.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 0; y < 4; y++) level.setBlock(lab.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
            // The Crucible stands 2 blocks east of the lab origin, and the unemployed villager is
            // placed 4 blocks west of the Crucible's centre; tick() expects the villager to claim
            // that Crucible.
            level.setBlock(lab.offset(2, 0, 0), TC4Modern.CRUCIBLE.get().defaultBlockState(), 3);
            unemployed = EntityType.VILLAGER.create(level);
            unemployed.moveTo(lab.getX() - 1.5, lab.getY(), lab.getZ() + 0.5, 0, 0);
            level.addFreshEntity(unemployed);
            check(unemployed.getVillagerData().getProfession() == VillagerProfession.NONE,
                    "fixture villager starts unemployed");
            // The legacy banker is created from the mod's own entity type rather than
            // EntityType.VILLAGER. tick() expects it to vanish and leave a vanilla villager with
            // the banker profession.
            var old = VillageContent.BANKER.get().create(level);
            old.moveTo(lab.getX() + 0.5, lab.getY(), lab.getZ() - 3.5, 0, 0);
            level.addFreshEntity(old);
            legacy = old.getUUID();
            // Arming the counter last means tick() only runs once every fixture above exists.
            ticks = 0;
        } catch (RuntimeException e) {
            // halt(false) stops the server without waiting for shutdown, and rethrowing keeps the
            // failure in the log.
            server.halt(false);
            throw e;
        }
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        // Returns while the audit is off, not yet armed, or already finished.
        if (ticks < 0) return;
        ticks++;
        var server = event.getServer();
        var level = server.overworld();
        try {
            // Tick the fixture entities directly.
            for (var entity : new Entity[] { legacy == null ? null : level.getEntity(legacy), unemployed }) {
                // Each tick, both fixtures get an extra tickCount step and tick() call, skipping
                // any entity already removed. Once legacy is null, only the unemployed villager is
                // advanced.
                if (entity != null && !entity.isRemoved()) {
                    entity.tickCount++;
                    entity.tick();
                }
            }
            // Reaching tick 400 with legacy still set fails before the removal test below runs,
            // even if the conversion happened during this same tick.
            if (legacy != null && ticks == 400)
                check(false, "legacy banker entity from old saves is never replaced");
            if (legacy != null && level.getEntity(legacy) == null) {
                check(true, "legacy banker entity from old saves is replaced after "
                        + ticks + " ticks");
                legacy = null;
                // The replacement is searched within 8 blocks of the lab. Exactly one vanilla
                // villager with the banker profession and 1 experience point must be found, and it
                // is then discarded.
                var converted = level.getEntitiesOfClass(Villager.class,
                        new AABB(lab).inflate(8), villager ->
                                villager.getType() == EntityType.VILLAGER
                                        && villager.getVillagerData().getProfession()
                                        == VillageContent.BANKER_PROFESSION.get());
                check(converted.size() == 1 && converted.getFirst().getVillagerXp() == 1,
                        "legacy banker becomes a vanilla villager keeping its banker profession");
                converted.getFirst().discard();
            }
            // This branch runs at most once, because it sets trader and the condition requires
            // trader to be null.
            if (trader == null && unemployed.getVillagerData().getProfession()
                    == VillageContent.WIZARD_PROFESSION.get()) {
                check(true, "unemployed villager took the wizard job from a placed Crucible after "
                        + ticks + " ticks");
                trader = unemployed;
                var offers = trader.getOffers();
                check(offers.size() == 2 && trader.getVillagerData().getLevel() == 1,
                        "novice wizard offers two level-one trades: " + offers.size());
                // Six trades of the first offer are reported through notifyTrade, and together
                // they must yield at least 10 experience.
                for (int i = 0; i < 6; i++) {
                    var offer = offers.getFirst();
                    trader.notifyTrade(offer);
                }
                check(trader.getVillagerXp() >= 10, "trading earns profession experience: "
                        + trader.getVillagerXp());
                // Jumping to 10000 skips the 400 and 2400 deadlines and schedules the final check
                // 60 ticks later, at 10060. From then on, a legacy banker that has still not
                // converted is caught by the first check there.
                ticks = 10000;
            }
            // This check is reached only while no trader has been found, because finding one moves
            // the counter past 2400.
            if (ticks == 2400 && trader == null)
                check(false, "unemployed villager never took the Crucible job");
            if (ticks == 10060) {
                check(legacy == null, "legacy banker entity from old saves is replaced before the final check");
                // Level 2 with four offers means the wizard gained two offers beyond the two
                // novice ones checked earlier.
                check(trader.getVillagerData().getLevel() == 2 && trader.getOffers().size() == 4,
                        "after enough trades the wizard reaches apprentice and unlocks new offers: level "
                                + trader.getVillagerData().getLevel() + " offers " + trader.getOffers().size());
                System.out.println("TC4_VILLAGE_NATURAL ALL PASS fresh-world villages, modern banker home, "
                        + "tower Crucible, job sites, natural job, levelled trades and legacy conversion");
                // Resetting to -1 before halting keeps any later tick from rerunning the final
                // check.
                ticks = -1;
                server.halt(false);
            }
        } catch (RuntimeException e) {
            // A failure during ticking also disarms the counter, so no further checks run while
            // the server halts.
            ticks = -1;
            server.halt(false);
            throw e;
        }
    }
}
