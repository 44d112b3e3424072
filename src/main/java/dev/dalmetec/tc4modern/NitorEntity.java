/*
 * Block entity that keeps a client-only list of light wisps for a nitor block. The static tick
 * moves existing wisps with block collision, removes the ones that end, and spawns new ones at a
 * rate set by a particle setting. particleSetting and visible are public mutable static hooks.
 * With the default visible, which always returns false, tick spawns no wisps.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

import thaumcraft.common.tiles.NitorWisp;

public final class NitorEntity extends BlockEntity {
    public NitorEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.NITOR_ENTITY.get(), pos, state);
    }

    /**
     * Client-side wisps, drawn by the block entity renderer.
     */
    public final List<NitorWisp> wisps = new ArrayList<>();

    public static IntSupplier particleSetting = () -> 2;
    public static Predicate<BlockPos> visible = pos -> false;

    public static void tick(Level level, BlockPos pos, BlockState state, NitorEntity nitor) {
        if (!level.isClientSide) return;
        // Wisp offsets are relative to the block. Each step sweeps a 0.1-block box through the
        // level's blocks, applies only the allowed motion and zeroes any blocked velocity
        // component. The callback returns true only when downward motion was blocked. Wisps whose
        // tick returns false are removed, and this runs even when spawning is skipped below.
        nitor.wisps.removeIf(wisp -> !wisp.tick(w -> {
            double x = pos.getX() + w.x, y = pos.getY() + w.y, z = pos.getZ() + w.z;
            var bounds = new AABB(x - 0.05, y, z - 0.05, x + 0.05, y + 0.1, z + 0.05);
            var requested = new Vec3(w.dx, w.dy, w.dz);
            var motion = Entity.collideBoundingBox(null, requested, bounds, level, List.of());
            w.x += motion.x; w.y += motion.y; w.z += motion.z;
            if (motion.x != requested.x) w.dx = 0;
            if (motion.y != requested.y) w.dy = 0;
            if (motion.z != requested.z) w.dz = 0;
            return motion.y != requested.y && requested.y < 0;
        }));
        int setting = particleSetting.getAsInt();
        // Setting 2 maps to factor 0, setting 1 to factor 1 and anything else to factor 2. Spawn
        // odds are then 1 in 9, 7 or 5 for the first kind and 1 in 15, 11 or 7 for the second.
        int factor = setting == 2 ? 0 : setting == 1 ? 1 : 2;
        if (level.getGameTime() % 100 == 0 && Boolean.getBoolean("tc4modern.debugNitor")) {
            LoggerFactory.getLogger("tc4modern.Nitor").info("tick {} visible={} setting={} wisps={}",
                    pos, visible.test(pos), setting, nitor.wisps.size());
        }
        if (!visible.test(pos)) return;

        // Adapts the level random to RandomGenerator for NitorWisp. nextLong is the interface's
        // only abstract method, and nextFloat is also routed to the level random.
        RandomGenerator random = new RandomGenerator() {
            @Override
            public long nextLong() {
                return level.random.nextLong();
            }

            @Override
            public float nextFloat() {
                return level.random.nextFloat();
            }
        };

        // New wisps of the first kind start at offsets of 0.3 to 0.7.
        if (level.random.nextInt(9 - 2 * factor) == 0) {
            nitor.wisps.add(new NitorWisp(random, 0.3F + level.random.nextFloat() * 0.4F,
            0.3F + level.random.nextFloat() * 0.4F, 0.5F, 4, -0.025F));
        }
        // New wisps of the second kind start within a narrower range of 0.4 to 0.6.
        if (level.random.nextInt(15 - 4 * factor) == 0) {
            nitor.wisps.add(new NitorWisp(random, 0.4F + level.random.nextFloat() * 0.2F,
            0.4F + level.random.nextFloat() * 0.2F, 0.25F, 1, -0.02F));
        }
    }
}
