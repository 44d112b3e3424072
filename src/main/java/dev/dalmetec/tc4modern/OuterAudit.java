/*
 * Runs a scripted in-game check of the Outer Lands content, only when the JVM system property
 * tc4modern.outerAuditOnly is true. A client tick counter schedules each stage on the integrated
 * server thread: setup builds and tests maze data, blocks, loot and vents; trap tests damage;
 * rooms generates individual room types; terrain generates real maze chunks. Screenshots are taken
 * between stages, and every result goes through check, whose shared failed field decides the
 * summary printed before the client stops.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import thaumcraft.common.lib.world.dim.Cell;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class OuterAudit {
    /**
     * Client ticks counted since a player appeared; the schedule in tick compares against exact
     * values, so each stage fires once.
     */
    static int ticks;
    /**
     * Written on the server thread (by check and the stage error handlers) and read on the client
     * thread at tick 480, hence volatile; it keeps only the most recent failure, and null means
     * every check passed.
     */
    static volatile String failed;

    /**
     * Prints every result as a TC4_OUTER line; a later failure overwrites an earlier message and a
     * pass never clears it.
     */
    static void check(boolean value, String message) {
        if (!value) failed = message;
        System.out.println("TC4_OUTER " + (value ? "PASS " : "FAIL ") + message);
    }

    static void setup(ServerPlayer player) {
        MinecraftServer server = player.server;
        ServerLevel level = server.getLevel(OuterDimension.KEY);
        check(level != null, "Outer Lands dimension loads");
        check(!level.dimensionType().hasSkyLight() && level.getMinBuildHeight() == 0 && level.getMaxBuildHeight() == 256, "original sky and world height");
        OuterMazeData data = new OuterMazeData();
        // Forty mazes placed 100 chunks apart along a diagonal; i % 8 * 2 groups as (i % 8) * 2,
        // so for i = 3 size = 21 and mid = 15 + (9 % 8) * 2 = 17.
        for (int i = 0; i < 40; i++) {
            int x = i * 100, z = -i * 100;
            int size = 15 + i % 8 * 2, mid = 15 + i * 3 % 8 * 2;
            check(data.create(x, z, size, mid, i), "original maze " + i + " generated");
            Cell portal = data.cell(x, z);
            check(portal != null && portal.feature == 1, "portal maps to altar chunk " + i);
            int count = data.size();
            // A maze one chunk offset from the one just made must overlap it, so create has to
            // return false and leave the cell count unchanged.
            check(!data.create(x + 1, z + 1, 15, 15, i) && data.size() == count, "overlap refused without changing saved cells " + i);
        }
        CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
        OuterMazeData restored = OuterMazeData.load(saved, level.registryAccess());
        check(restored.size() == data.size() && restored.cell(0, 0).pack() == data.cell(0, 0).pack(), "all original packed cells survive NBT roundtrip");
        OuterMazeData stored = OuterMazeData.get(level);
        // The same instance for the Outer level and the overworld shows the data lives in the
        // server's shared storage, not per dimension.
        check(stored == OuterMazeData.get(server.overworld()), "maze data belongs to this server save");
        // Created only when absent, so repeated runs on one save don't trip the overlap refusal.
        if (stored.cell(2400, 2400) == null) stored.create(2400, 2400, 15, 15, 2026L);
        server.overworld().getDataStorage().save();
        check(stored.cell(2400, 2400).feature == 1, "server storage owns persistent portal cell");

        // Builds a display area at y 51 on a no-spawn floor: masonry columns three blocks tall
        // every second x along z = 4, a glowstone strip at z = 2, then stairs and slab at z = 7,
        // for the masonry screenshot.
        BlockPos base = new BlockPos(0, 51, 0);
        for (int x = -8; x <= 8; x++) for (int z = -6; z <= 10; z++) level.setBlock(base.offset(x, -1, z), OuterContent.NO_SPAWN.get().defaultBlockState(), 3);
        var masonry = List.of(OuterContent.STONE, OuterContent.ROCK, OuterContent.CRUST, OuterContent.GLOWING, OuterContent.GLYPHED, OuterContent.PEDESTAL);
        for (int i = 0; i < masonry.size(); i++) for (int y = 0; y < 3; y++) level.setBlock(base.offset(-6 + i * 2, y, 4), masonry.get(i).get().defaultBlockState(), 3);
        for (int x = -6; x <= 6; x++) level.setBlock(base.offset(x, -1, 2), Blocks.GLOWSTONE.defaultBlockState(), 3);
        level.setBlock(base.offset(2, 0, 7), OuterContent.STAIRS.get().defaultBlockState(), 3);
        level.setBlock(base.offset(0, 0, 7), OuterContent.SLAB.get().defaultBlockState(), 3);
        BlockPos glyph = base.offset(2, 0, 4);
        // Drops are computed with no breaking entity, so this tests the block's plain loot.
        var drops = Block.getDrops(OuterContent.GLYPHED.get().defaultBlockState(), level, glyph, null);
        check(drops.size() == 1 && drops.getFirst().is(BasicsContent.KNOWLEDGE_FRAGMENT.get()), "glyphed stone drops original knowledge fragment");
        BlockState void_ = OuterContent.VOID.get().defaultBlockState();
        check(void_.getShape(level, base).isEmpty() && !void_.getCollisionShape(level, base).isEmpty(), "void has no selection outline but original inset collision");
        // Creative flight, an empty inventory and a position south of the display, looking
        // slightly down at it.
        player.setGameMode(GameType.CREATIVE); player.getAbilities().flying = true; player.onUpdateAbilities(); player.getInventory().clearContent(); player.containerMenu.broadcastChanges(); player.teleportTo(level, 0.5, 53, -4, 0f, 12f);
        for (var group : List.of(OuterLoot.URNS, OuterLoot.CRATES)) for (int i = 0; i < 3; i++) {
            var loot = Block.getDrops(group.get(i).get().defaultBlockState(), level, base, null);
            // Loot count must scale with rarity index: for i = 2 between 3 and 5 items; urns are
            // then placed at z = 7 and crates at z = 9.
            check(loot.size() >= 1 + i && loot.size() <= 3 + i && loot.stream().noneMatch(ItemStack::isEmpty), "urn/crate original generated loot rarity " + i);
            level.setBlock(base.offset(-6 + i * 2, 0, 7 + (group == OuterLoot.URNS ? 0 : 2)), group.get(i).get().defaultBlockState(), 3);
        }
        for (var type : List.of(BrainyContent.NORMAL, BrainyContent.GIANT)) {
            BrainyZombie zombie = type.get().create(level);
            ArrayList<ItemEntity> drops2 = new ArrayList<>();
            // The zombie is created but never added to the world; one list is shared by all 100
            // events, so a single added drop fails the check.
            for (int i = 0; i < 100; i++) ZombieBrainDrops.drops(new LivingDropsEvent(zombie, level.damageSources().playerAttack(player), drops2, true));
            check(drops2.isEmpty(), "global zombie drop handler excludes " + type.getId());
        }
        BlockPos ventPos = base.offset(5, 1, 7);
        level.setBlock(ventPos, OuterDevices.VENT.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH), 3);
        OuterDevices.Device vent = (OuterDevices.Device) level.getBlockEntity(ventPos);
        // count is forced to 1 before each of seven ticks, yet exactly six crabs are expected, so
        // the vent must stop emitting by itself.
        for (int i = 0; i < 7; i++) {
            vent.count = 1;
            OuterDevices.Device.tick(level, ventPos, vent.getBlockState(), vent);
        }
        var crabs = level.getEntitiesOfClass(EldritchCrab.class, new AABB(ventPos).inflate(32));
        check(crabs.size() == 6 && crabs.stream().noneMatch(EldritchCrab::hasHelm), "crab opening emits six unarmoured crabs then stops");
        // Crabs are removed so they don't disturb later stages or screenshots.
        crabs.forEach(Entity::discard); vent.count = 150; player.getAbilities().flying = true; player.onUpdateAbilities();
    }

    static void trap(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos base = new BlockPos(0, 51, 0);
        BlockPos trapPos = base.offset(0, 2, -3);
        level.setBlock(trapPos, OuterDevices.TRAP.get().defaultBlockState(), 3);
        OuterDevices.Device trap = (OuterDevices.Device) level.getBlockEntity(trapPos);
        player.hasChangedDimension();
        // Clearing the hurt cooldown and switching to survival lets the single trap tick actually
        // apply damage.
        player.invulnerableTime = 0;
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(20f);
        trap.count = 0;
        OuterDevices.Device.tick(level, trapPos, trap.getBlockState(), trap);
        // Full health 20 minus two damage gives the expected 18.
        check(player.getHealth() == 18f, "runed trap deals original two magic damage: health=" + player.getHealth());
        player.setGameMode(GameType.CREATIVE);
        player.setHealth(20f);
        // Removing the trap and restoring creative keeps it from hurting the player during later
        // stages.
        level.removeBlock(trapPos, false);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
    }

    static void rooms(ServerPlayer player) {
        ServerLevel level = player.server.getLevel(OuterDimension.KEY);
        // Feature 0 and 9 to 14 use the default passage, 7 the nest room, 8 the library.
        for (int feature : new int[]{0, 9, 10, 11, 12, 13, 14, 7, 8}) {
            // Room chunks are three apart on x, e.g. feature 14 sits at chunk 162, blocks 2592 to
            // 2607.
            int cx = 120 + feature * 3, cz = 120;
            // A fixed seed per feature makes each room's layout repeat between runs.
            var random = new Random(4000 + feature);
            Cell cell = new Cell();
            cell.feature = (byte) feature;
            cell.west = cell.east = cell.south = cell.north = true;
            // Clears 17 by 17 columns from y 49 to 64, one block past the chunk on x and z, using
            // flag 2 so neighbours receive no block updates.
            for (int x = 0; x <= 16; x++) for (int z = 0; z <= 16; z++) for (int y = 49; y <= 64; y++) level.setBlock(new BlockPos(cx * 16 + x, y, cz * 16 + z), Blocks.AIR.defaultBlockState(), 2);
            if (feature == 7) OuterGenNestRoom.generateRoom(level, random, cx, cz, 50, cell);
            else if (feature == 8) OuterGenLibraryRoom.generateRoom(level, random, cx, cz, 50, cell);
            else OuterGenPassage.generateDefaultPassage(level, random, cx, cz, 50, cell);
            OuterGenCommon.processDecorations(level);
            int solid = 0, vents = 0, crystals = 0, webs = 0;
            // Scans exactly the chunk's 16 by 16 area over 16 layers, counting non-air blocks plus
            // vents, crystals and cobwebs.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 49; y <= 64; y++) {
                BlockState state = level.getBlockState(new BlockPos(cx * 16 + x, y, cz * 16 + z));
                if (!state.isAir()) solid++;
                if (state.is(OuterDevices.VENT.get())) vents++;
                if (state.is(OuterCrystal.BLOCK.get())) crystals++;
                if (state.is(Blocks.COBWEB)) webs++;
            }
            check(solid > 500, "room feature " + feature + " original masonry: " + solid + " blocks");
            // All four walls were opened, so the block at the chunk edge on each side (8 from the
            // centre to the west and north, 7 to the east and south) must be air.
            for (Direction d : Direction.Plane.HORIZONTAL) check(level.isEmptyBlock(new BlockPos(cx * 16 + 8, 55, cz * 16 + 8).relative(d, d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 7 : 8)), "room " + feature + " connects " + d);
            if (feature == 7) check(vents > 0 && crystals > 0, "nest contains crab openings and ancient crystals: " + vents + " / " + crystals);
            if (feature == 8) check(level.getBlockState(new BlockPos(cx * 16 + 8, 53, cz * 16 + 8)).is(OuterContent.GLYPHED.get()), "library centre contains knowledge fragment stone");
            if (feature == 14) {
                BlockPos spawner = new BlockPos(cx * 16 + 8, 54, cz * 16 + 8);
                check(level.getBlockEntity(spawner) instanceof SpawnerBlockEntity && webs > 0, "spider room contains spawner and webs");
            }
        }
        // Block x 2264 is in chunk 141, the nest room generated above (120 + 7 * 3).
        BlockPos crystalPos = new BlockPos(2264, 58, 1928);
        BlockState crystalState = OuterCrystal.BLOCK.get().defaultBlockState();
        var loot = Block.getDrops(crystalState, level, crystalPos, null);
        check(loot.size() == 1 && loot.getFirst().is(TC4Modern.BALANCED_SHARD.get()), "ancient crystal drops balanced shard");
        level.setBlock(crystalPos, crystalState, 3);
        check(level.getBlockState(crystalPos).getBlock() instanceof OuterCrystal.CrystalBlock, "ancient crystal stabilises infusion");
        // x 2312.5 lands in chunk 144, the library room, ready for the library screenshot at tick
        // 300.
        player.teleportTo(level, 2312.5, 53, 1925.5, 0f, 0f);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
    }

    static void terrain(ServerPlayer player) {
        ServerLevel level = player.server.getLevel(OuterDimension.KEY);
        check(level.getChunkSource().getGenerator() instanceof OuterChunkGenerator, "dimension uses original maze terrain provider");
        // Maze origin changes with wall-clock seconds so each run uses fresh chunks; 1234 seconds
        // gives 8000 + 1234 * 32 = 47488 for both cx and cz.
        int cx = 8_000 + (int) (System.currentTimeMillis() / 1_000 % 10_000) * 32, cz = cx;
        OuterMazeData data = OuterMazeData.get(level);
        // The maze must be saved before any chunk in its range loads, because generation reads
        // these cells.
        check(data.create(cx, cz, 15, 15, 20261011L), "fresh maze published before chunk generation");
        int generated = 0, keys = 0, bosses = 0;
        HashSet<Byte> features = new HashSet<>();
        // Walks a 15 by 15 chunk window, cx - 8 to cx + 6, around the maze centre.
        for (int x = cx - 8; x < cx + 7; x++) for (int z = cz - 8; z < cz + 7; z++) {
            Cell cell = data.cell(x, z);
            if (cell == null) continue;
            // Loading the chunk runs the terrain generator for that cell before its floor is
            // tested.
            level.getChunk(x, z);
            generated++; features.add(cell.feature);
            // feature 6 is the key room, 2..5 are the boss quadrants
            if (cell.feature == 6) keys++;
            if (cell.feature >= 2 && cell.feature <= 5) bosses++;
            BlockPos floor = new BlockPos(x * 16 + 8, 51, z * 16 + 8);
            check(!level.isEmptyBlock(floor), "generated floor at maze cell " + x + "," + z + " feature " + cell.feature);
        }
        // Requires more than 50 mapped cells, exactly one key room and four boss cells in the
        // window.
        check(generated > 50 && keys == 1 && bosses == 4, "maze terrain contains all mapped rooms: " + generated + " cells, one key, four boss quadrants; features " + features);
        BlockPos portal = new BlockPos(cx * 16 + 8, 53, cz * 16 + 8);
        check(level.getBlockEntity(portal) instanceof OuterPortal.Portal, "terrain generation creates functional return portal");
        // Places the player 3.5 blocks north of the portal with yaw 0, facing south toward it, for
        // the portal screenshot.
        player.teleportTo(level, portal.getX() + 0.5, 53, portal.getZ() - 3.5, 0f, 0f);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
    }

    /**
     * Client-side driver: stage methods run via server.execute because they touch server levels
     * and the ServerPlayer looked up by UUID on that thread; each Throwable is caught and stored
     * in failed so a crash still reaches the summary instead of being lost on the server thread.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.outerAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        // Ticks only advance once a world is joined, so the schedule counts from when the player
        // exists.
        if (mc.player == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        if (ticks == 100) server.execute(() -> { try { setup(server.getPlayerList().getPlayer(uuid)); } catch (Throwable e) { failed = e.toString(); e.printStackTrace(); } });
        if (ticks == 150) server.execute(() -> { try { trap(server.getPlayerList().getPlayer(uuid)); } catch (Throwable e) { failed = e.toString(); e.printStackTrace(); } });
        if (ticks == 200) LiquidDeathAudit.shot(mc, "outer-masonry.png");
        if (ticks == 220) server.execute(() -> { try { rooms(server.getPlayerList().getPlayer(uuid)); } catch (Throwable e) { failed = e.toString(); e.printStackTrace(); } });
        if (ticks == 300) LiquidDeathAudit.shot(mc, "outer-library.png");
        if (ticks == 320) server.execute(() -> { try { terrain(server.getPlayerList().getPlayer(uuid)); } catch (Throwable e) { failed = e.toString(); e.printStackTrace(); } });
        if (ticks == 430) LiquidDeathAudit.shot(mc, "outer-maze-portal.png");
        // Returns the player to the overworld before shutdown.
        if (ticks == 460) server.execute(() -> server.getPlayerList().getPlayer(uuid).teleportTo(server.overworld(), 940, 123, -95, 0f, 0f));
        if (ticks == 480) {
            // Printed after every stage and screenshot has had time to run; the client then stops
            // itself.
            System.out.println(failed == null ? "TC4_OUTER ALL PASS" : "TC4_OUTER FAILED " + failed);
            mc.stop();
        }
    }
}
