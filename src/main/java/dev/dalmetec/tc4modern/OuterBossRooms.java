/*
 * Builds boss rooms on the server around a floor at y 52. create works out the room centre from
 * chunk coordinates, sends a message to players near the lock, and then builds one of four layouts
 * by kind. The golem and warden rooms spawn their boss facing the lock, the crimson room places a
 * cultist portal, and any other kind calls taint. The small helpers each place one feature at
 * floor height.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

final class OuterBossRooms {
    static void put(ServerLevel l, int x, int y, int z, BlockState s) {
        // setBlockAndUpdate uses the default flags, so neighbours are updated and clients receive
        // the change.
        l.setBlockAndUpdate(new BlockPos(x, y, z), s);
    }

    static void obelisk(ServerLevel l, int x, int z) {
        // The obelisk is generated from y 54, and the cap is then set at floor level beneath it.
        OuterGenCommon.genObelisk(l, x, 54, z);
        put(l, x, 52, z, CrimsonContent.CAP.get().defaultBlockState());
    }

    static void pedestal(ServerLevel l, int x, int z) {
        // Rows select z from z − 1 to z + 1 and columns select x. The centre value of −1 becomes a
        // glowing block, and every other value is passed to OuterGenCommon.stairs.
        int[][] pattern = {{2, 2, 2}, {0, -1, 1}, {3, 3, 3}};
        for (int a = 0; a < 3; ++a)
            for (int b = 0; b < 3; ++b)
                put(l, x - 1 + b, 52, z - 1 + a,
                        pattern[a][b] < 0 ? OuterContent.GLOWING.get().defaultBlockState() : OuterGenCommon.stairs(pattern[a][b]));
    }

    static void urn(ServerLevel l, int x, int z) {
        float r = l.random.nextFloat();
        // With r below 0.1 the urn index is 2 (10%), below 0.3 it is 1 (20%), and otherwise it is
        // 0 (70%).
        put(l, x, 52, z, OuterLoot.URNS.get(r < 0.1 ? 2 : r < 0.3 ? 1 : 0).get().defaultBlockState());
    }

    static void spawn(ServerLevel l, Mob boss, double x, double y, double z, BlockPos lock) {
        // atan2 gives the angle from the boss to the lock, and subtracting 90 turns it into a yaw.
        // With the lock straight toward +z this is 90 − 90 = 0.
        boss.moveTo(x, y, z, (float) Math.toDegrees(Math.atan2(lock.getZ() - z, lock.getX() - x)) - 90, 0);
        boss.finalizeSpawn(l, l.getCurrentDifficultyAt(boss.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
        l.addFreshEntity(boss);
    }

    static void create(ServerLevel l, BlockPos lock, int cx, int cz, int exit, int kind) {
        // With cx = 3 the centre x is 64. exit only decides the signs of the ±8 offsets: exit 3 or
        // 5 makes dx −8, exit 4 or 5 makes dz −8, and any other value leaves them at +8.
        int x = cx * 16 + 16;
        int z = cz * 16 + 16;
        int dx = exit == 3 || exit == 5 ? -8 : 8;
        int dz = exit == 4 || exit == 5 ? -8 : 8;
        String name = switch (kind) {
            case 0 -> "golem";
            case 1 -> "warden";
            case 2 -> "crimson";
            default -> "taint";
        };
        // Only players within a distance of √300, about 17.3 blocks, of the lock corner get the
        // translatable message for the chosen kind.
        for (ServerPlayer p : l.players())
            if (p.distanceToSqr(lock.getX(), lock.getY(), lock.getZ()) < 300)
                p.sendSystemMessage(Component.translatable("tc.boss." + name));
        switch (kind) {
            case 0 -> {
                // Obelisks go on three of the four ±8 corners, leaving out (x − dx, z − dz).
                obelisk(l, x + dx, z + dz);
                obelisk(l, x - dx, z + dz);
                obelisk(l, x + dx, z - dz);
                pedestal(l, x, z);
                for (int a = -10; a <= 10; ++a)
                    for (int b = -10; b <= 10; ++b)
                        if (Math.abs(a) > 2 && Math.abs(b) > 2 && l.random.nextFloat() < 0.15
                                && l.isEmptyBlock(new BlockPos(x + a, 52, z + b))) {
                            float r = l.random.nextFloat();
                            put(l, x + a, 52, z + b, (l.random.nextFloat() < 0.3 ? OuterLoot.CRATES : OuterLoot.URNS)
                                    .get(r < 0.05 ? 2 : r < 0.2 ? 1 : 0).get().defaultBlockState());
                        }
                spawn(l, (Mob) OuterBossContent.GOLEM.get().create(l), x + 0.5, 53, z + 0.5, lock);
            }
            case 1 -> {
                obelisk(l, x + dx, z);
                obelisk(l, x, z + dz);
                // a and b are both ±1, so urns can fill the four diagonal neighbours of each
                // obelisk, each with a 90% chance, while the obelisk's own cap stays.
                for (int a = -1; a <= 1; ++a)
                    for (int b = -1; b <= 1; ++b)
                        if (a != 0 && b != 0) {
                            if (l.random.nextFloat() < 0.9) urn(l, x + dx + a, z + b);
                            if (l.random.nextFloat() < 0.9) urn(l, x + a, z + dz + b);
                        }
                for (int a : new int[]{-2, 2})
                    for (int b : new int[]{-2, 2}) {
                        // Four pedestals at (±2, ±2) around the centre each carry a trap one block
                        // up.
                        put(l, x + a, 52, z + b, OuterContent.PEDESTAL.get().defaultBlockState());
                        put(l, x + a, 53, z + b, OuterDevices.TRAP.get().defaultBlockState());
                    }
                // The boss stands on a stair pedestal at the corner that has no obelisk, and it is
                // held within 32 blocks of the room centre.
                pedestal(l, x + dx, z + dz);
                EldritchWarden boss = OuterBossContent.WARDEN.get().create(l);
                spawn(l, boss, x + dx + 0.5, 53, z + dz + 0.5, lock);
                boss.restrictTo(new BlockPos(x, 52, z), 32);
            }
            case 2 -> {
                // Frame blocks fill a 9 × 9 area at y 51. Where |a| or |b| is 2 a block is kept
                // half the time, at 3 about a third of the time and at 4 a quarter of the time.
                // Only the 3 × 3 core is always filled, and short-circuiting draws a random number
                // only when a ring test applies.
                for (int a = -4; a <= 4; ++a)
                    for (int b = -4; b <= 4; ++b)
                        if ((Math.abs(a) != 2 && Math.abs(b) != 2 || !l.random.nextBoolean())
                                && (Math.abs(a) != 3 && Math.abs(b) != 3 || !(l.random.nextFloat() > 0.33))
                                && (Math.abs(a) != 4 && Math.abs(b) != 4 || !(l.random.nextFloat() > 0.25)))
                            put(l, x + b, 51, z + a, OuterGate.FRAME.get().defaultBlockState());
                // The 16 border cells of a 5 × 5 grid, spaced 4 apart from −8 to +8, become
                // pillars. Each has stone at 52 and 60, glyphed blocks at 53 and 59, a bottom slab
                // at 54 and a top slab at 58, while 55 to 57 are left as they were.
                for (int a = 0; a < 5; ++a)
                    for (int b = 0; b < 5; ++b)
                        if (a == 0 || a == 4 || b == 0 || b == 4) {
                            int px = x - 8 + b * 4;
                            int pz = z - 8 + a * 4;
                            for (int y : new int[]{52, 60})
                                put(l, px, y, pz, OuterContent.STONE.get().defaultBlockState());
                            for (int y : new int[]{53, 59})
                                put(l, px, y, pz, OuterContent.GLYPHED.get().defaultBlockState());
                            put(l, px, 54, pz, OuterContent.SLAB.get().defaultBlockState());
                            put(l, px, 58, pz, OuterContent.SLAB.get().defaultBlockState()
                                    .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
                        }
                CultistPortal portal = OuterBossContent.PORTAL.get().create(l);
                // The portal is placed directly, without finalizeSpawn, and faces yaw 0.
                portal.moveTo(x + 0.5, 52, z + 0.5, 0, 0);
                l.addFreshEntity(portal);
            }
            // Kind 3 and any other value not matched above, including negative values, build a
            // taint room.
            default -> taint(l, x, z);
        }
    }

    /**
     * Runs over a 25 × 25 area around the centre. For each column it spreads taint at floor height
     * and places fibres in the nine levels from 52 to 60. It then adds scattered taint blocks and
     * a floor at y 51 with gaps. Finally it spawns five persistent taintacle champions.
     */
    static void taint(ServerLevel l, int x, int z) {
        for (int a = -12; a <= 12; ++a)
            for (int b = -12; b <= 12; ++b) {
                TaintBiomes.spread(l, new BlockPos(x + b, 52, z + a));
                for (int c = 0; c < 9; ++c) {
                    BlockPos p = new BlockPos(x + b, 52 + c, z + a);
                    boolean adjacent = false;
                    for (Direction d : Direction.values())
                        if (l.getBlockState(p.relative(d)).isSolidRender(l, p.relative(d)))
                            adjacent = true;
                    // Fibres go only into empty blocks that touch a solid-rendering block on any
                    // of the six sides, with a 2 in 3 chance. One in four of them uses variant 1.
                    if (l.isEmptyBlock(p) && adjacent && l.random.nextInt(3) != 0)
                        l.setBlockAndUpdate(p, TC4Modern.TAINT_FIBRES.get().defaultBlockState()
                                .setValue(TaintFibresBlock.VARIANT, l.random.nextInt(4) == 0 ? 1 : 0));
                }
                // 15% of the columns get a taint block at 52, which can replace fibres placed just
                // before. A fifth of those, 3% of all columns, get a second block at 53.
                if (l.random.nextFloat() < 0.15) {
                    put(l, x + b, 52, z + a, TC4Modern.TAINT.get().defaultBlockState());
                    if (l.random.nextFloat() < 0.2)
                        put(l, x + b, 53, z + a, TC4Modern.TAINT.get().defaultBlockState());
                }
                // The floor has holes: a ring where |a| or |b| is 4 keeps half its blocks,
                // anything from 5 outward keeps about a third, and from 7 outward the fill drops
                // to about a quarter of that third.
                if ((Math.abs(a) != 4 && Math.abs(b) != 4 || !l.random.nextBoolean())
                        && (Math.abs(a) < 5 && Math.abs(b) < 5 || !(l.random.nextFloat() > 0.33))
                        && (Math.abs(a) < 7 && Math.abs(b) < 7 || !(l.random.nextFloat() > 0.25)))
                    put(l, x + b, 51, z + a, TC4Modern.TAINT.get().defaultBlockState().setValue(TaintBlock.VARIANT, 1));
            }
        boolean second = l.random.nextBoolean();
        boolean fourth = l.random.nextBoolean();
        // The centre taintacle is giant only on HARD difficulty. Positions 1 and 2 share one coin,
        // as do 3 and 4, so exactly one of each pair is giant. That gives two giants, or three on
        // HARD.
        boolean[] giant = {l.getDifficulty() == Difficulty.HARD, second, !second, fourth, !fourth};
        double[][] positions = {{0.5, 0.5}, {3.5, 3.5}, {-2.5, 3.5}, {3.5, -2.5}, {-2.5, -2.5}};
        for (int i = 0; i < 5; ++i) {
            // Offsets of 3.5 and −2.5 put the outer four on block centres three blocks diagonally
            // from the centre. Each taintacle gets a random champion index and is marked
            // persistent so it is not despawned.
            Taintacle mob = (giant[i] ? TaintacleContent.GIANT : TaintacleContent.NORMAL).get().create(l);
            mob.moveTo(x + positions[i][0], 53, z + positions[i][1], 0, 0);
            Champions.make(mob, l.random.nextInt(Champions.NAMES.length), true);
            mob.setPersistenceRequired();
            l.addFreshEntity(mob);
        }
    }
}
