/*
 * Applies each aura node type's effect on the world during a server tick. tick reads the
 * reservoir's count and runs each group of effects only when that count is a multiple of 50 or
 * 100. Hungry nodes pull and consume nearby entities and break blocks. Tainted, pure and dark
 * nodes change biome columns, and dark nodes can also spawn giants. Any node can become tainted,
 * and unstable nodes expel vis orbs. consume turns a killed entity's scanned aspects into primal
 * vis for the node, and sample supplies the random target positions.
 */
package dev.dalmetec.tc4modern;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.blocks.TaintFibresSpread;
import thaumcraft.common.lib.research.ResearchManager;

/** Original Thaumcraft node behaviours backed by Minecraft world state. */
final class NodeWorldEffects {
    static final ResourceKey<Biome> FOREST = ResourceKey.create(Registries.BIOME,
            AlchemyContent.id("magical_forest"));
    static final ResourceKey<Biome> EERIE = ResourceKey.create(Registries.BIOME,
            AlchemyContent.id("eerie"));

    /**
     * Each axis offset is the difference of two draws from 0 to range, so it lies in [-range,
     * range] and clusters near zero. For example, range 7 gives -7 to 7, with 0 most likely. When
     * vertical is false, the sample stays at the node's height.
     */
    static BlockPos sample(AuraNodeEntity node, int range, boolean vertical) {
        var random = node.getLevel().random;
        return node.getBlockPos().offset(
                random.nextInt(range + 1) - random.nextInt(range + 1),
                vertical ? random.nextInt(range + 1) - random.nextInt(range + 1) : 0,
                random.nextInt(range + 1) - random.nextInt(range + 1));
    }

    /** @return true when this method changed the state of {@code node}. */
    static boolean tick(AuraNodeEntity node) {
        // Only a server level is changed; on the client this returns false at once. The result
        // reports consumption, taint conversion and orb expulsion, but not biome changes, pulling
        // or block breaking.
        if (!(node.getLevel() instanceof ServerLevel level))
            return false;
        var pos = node.getBlockPos();
        var random = level.random;
        // count is only read here. With a count of 0, both the 50 and 100 gates pass.
        int count = node.reservoir.count;
        boolean changed = false;

        if (node.nodeType == NodeType.HUNGRY) {
            if (WarpConfig.hardNodes()) {
                // Searches a box reaching 15 blocks around the node. It skips dead entities and
                // players whose abilities make them invulnerable.
                for (var entity : level.getEntities((Entity)null, new AABB(pos).inflate(15), entity ->
                        entity.isAlive() && !(entity instanceof Player player &&
                                player.getAbilities().invulnerable))) {
                    var delta = Vec3.atCenterOf(pos).subtract(entity.position());
                    double distance = delta.length();
                    // Squared distance under 2 means within about 1.41 blocks of the node centre.
                    // alive is captured before the damage, so consume runs only for the kill this
                    // hit caused.
                    if (delta.lengthSqr() < 2 && !entity.isInvulnerable()) {
                        boolean alive = entity.isAlive();
                        entity.hurt(level.damageSources().fellOutOfWorld(), 1);
                        if (alive && !entity.isAlive())
                            changed |= consume(node, entity);
                    }
                    if (distance > 0 && distance < 15) {
                        // Pull strength falls off quadratically. At distance 5, power is (1 -
                        // 5/15)^2 ≈ 0.444, which adds about 0.067 horizontal speed per tick toward
                        // the node, plus a larger vertical factor of 0.25.
                        double power = Math.pow(1 - distance / 15, 2);
                        entity.setDeltaMovement(entity.getDeltaMovement()
                                .add(delta.x / distance * power * 0.15,
                                        delta.y / distance * power * 0.25,
                                        delta.z / distance * power * 0.15));
                        // hurtMarked makes the server send the changed velocity to clients, so the
                        // pull is visible and applies to players.
                        entity.hurtMarked = true;
                    }
                }
            }

            if (count % 50 == 0) {
                var sample = sample(node, 15, true);
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        sample.getX(), sample.getZ());
                if (sample.getY() > top) {
                    // Keep the sample at or below the column's surface.
                    sample = sample.atY(top);
                }
                var clip = level.clip(new ClipContext(Vec3.atCenterOf(pos),
                        Vec3.atCenterOf(sample), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, CollisionContext.empty()));
                var target = clip.getBlockPos();
                // Breaks only blocks within 16 blocks (squared distance under 256) and never the
                // node itself.
                if (clip.getType() == HitResult.Type.BLOCK && !target.equals(pos) &&
                        Vec3.atCenterOf(target).distanceToSqr(Vec3.atCenterOf(pos)) < 256) {
                    var state = level.getBlockState(target);
                    float destroySpeed = state.getDestroySpeed(level, target);
                    // Negative destroy speed marks an unbreakable block. Below 5, stone (1.5) is
                    // broken but obsidian (50) is not; true keeps the drops.
                    if (!state.isAir() && destroySpeed >= 0 && destroySpeed < 5)
                        level.destroyBlock(target, true);
                }
            }
        }

        if (count % 50 == 0) {
            if (node.nodeType == NodeType.TAINTED) {
                var target = sample(node, 7, false);
                if (!TaintBiomes.isTainted(level, target))
                    TaintBiomes.spread(level, target);
                // The fibre spread takes a java.util.Random. This subclass routes only
                // nextInt(int) and nextBoolean to the level's random.
                if (WarpConfig.hardNodes() && random.nextBoolean()) {
                    var source = sample(node, 4, true);
                    TaintFibresSpread.spread(new TaintWorld(level, source.getY()),
                            source.getX(), source.getY(), source.getZ(), new Random() {
                                @Override
                                public int nextInt(int bound) {
                                    return random.nextInt(bound);
                                }

                                @Override
                                public boolean nextBoolean() {
                                    return random.nextBoolean();
                                }
                            });
                }
            }

            // Pure and dark biome changes, and giant spawning, happen only outside the Nether and
            // the End.
            if (level.dimension() != Level.NETHER && level.dimension() != Level.END) {
                if (node.nodeType == NodeType.PURE) {
                    var target = sample(node, 7, false);
                    // Converts a sampled column only if it is not already forest and either the
                    // column is tainted or the node sits in a silverwood knot block.
                    if (!level.getBiome(target).is(FOREST) &&
                            (TaintBiomes.isTainted(level, target) ||
                                    node.getBlockState().is(SilverwoodContent.KNOT.get()))) {
                        TaintBiomes.setColumn(level, target, level
                                .registryAccess().registryOrThrow(Registries.BIOME)
                                .getHolderOrThrow(FOREST));
                    }
                }
                if (node.nodeType == NodeType.DARK) {
                    var target = sample(node, 11, false);
                    if (!level.getBiome(target).is(EERIE)) {
                        TaintBiomes.setColumn(level, target, level
                                .registryAccess().registryOrThrow(Registries.BIOME)
                                .getHolderOrThrow(EERIE));
                    }
                    // A spawn needs hard nodes, a coin flip, a player within 24 blocks and at most
                    // three giants in the box. That caps the total at four, counting giants from
                    // any source.
                    if (WarpConfig.hardNodes() && random.nextBoolean() &&
                            level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5,
                                    pos.getZ() + 0.5, 24, false) != null &&
                            level.getEntitiesOfClass(BrainyZombie.class,
                                    new AABB(pos).inflate(10, 6, 10),
                                    BrainyZombie::giant).size() <= 3) {
                        var zombie = BrainyContent.GIANT.get().create(level);
                        // Spreads the spawn up to 5 blocks horizontally around the node and one
                        // block above or below it.
                        zombie.moveTo(pos.getX() + (random.nextDouble() - random.nextDouble()) * 5,
                                pos.getY() + random.nextInt(3) - 1,
                                pos.getZ() + (random.nextDouble() - random.nextDouble()) * 5,
                                random.nextFloat() * 360f,
                                0);
                        // The candidate is added only if the giant's spawn rule, the mob's own
                        // spawn rules and the obstruction check all pass; otherwise it is
                        // discarded unused.
                        if (BrainyZombie.canSpawn(BrainyContent.GIANT.get(), level,
                                MobSpawnType.NATURAL, zombie.blockPosition(), random) &&
                                zombie.checkSpawnRules(level, MobSpawnType.NATURAL) &&
                                zombie.checkSpawnObstruction(level)) {
                            level.addFreshEntity(zombie);
                            level.levelEvent(2004, zombie.blockPosition(), 0);
                            zombie.spawnAnim();
                        }
                    }
                }
            }
        }

        if (count % 100 == 0) {
            // Nodes that are neither pure nor tainted, sitting in a tainted column, have a 1 in
            // 500 chance on each 100-count pass to turn tainted and get a regeneration of -1.
            if (node.nodeType != NodeType.PURE && node.nodeType != NodeType.TAINTED &&
                    TaintBiomes.isTainted(level, pos) && random.nextInt(500) == 0) {
                node.nodeType = NodeType.TAINTED;
                node.reservoir.regeneration = -1;
                changed = true;
            }
            if (node.nodeType == NodeType.UNSTABLE && node.reservoir.lock == 0 &&
                    random.nextBoolean()) {
                // Picks from primal aspects with a positive amount; the unstable node loses one
                // point and an orb worth one point appears at its centre.
                var candidates = Arrays.stream(node.reservoir.aspects.getAspects())
                        .filter(aspect -> aspect != null && aspect.isPrimal() &&
                                node.reservoir.aspects.getAmount(aspect) > 0)
                        .toList();
                if (!candidates.isEmpty()) {
                    var aspect = candidates.get(random.nextInt(candidates.size()));
                    node.reservoir.aspects.reduce(aspect, 1);
                    level.addFreshEntity(new AspectOrb(level, pos.getX() + 0.5,
                            pos.getY() + 0.5, pos.getZ() + 0.5, aspect, 1));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns whether the node's vis or capacity grew. Entities that reduce to no primals give
     * nothing.
     */
    private static boolean consume(AuraNodeEntity node, Entity entity) {
        var scanned = ScanTarget.entity(entity).aspects();
        var vis = new AspectList();
        scanned.forEach((tag, amount) -> vis.add(Aspect.getAspect(tag), amount.intValue()));
        var primals = ResearchManager.reduceToPrimals(vis);
        if (primals == null || primals.size() == 0)
            return false;
        // Draws an index below primals.size() to pick one primal at random.
        var primal = primals.getAspects()[node.getLevel().random.nextInt(primals.size())];
        int capacity = node.reservoir.aspectsBase.getAmount(primal);
        // If current vis is below capacity, the node refills by one point. Only a node that is
        // already full can grow its base capacity.
        if (node.reservoir.aspects.getAmount(primal) < capacity) {
            node.reservoir.aspects.add(primal, 1);
            return true;
        }
        // Growth chance is the primal amount over 1 + 2 × capacity. With capacity 10 and 4 of that
        // primal, a draw of 0 to 20 must be below 4, so the chance is 4 in 21. With capacity 0 and
        // at least one point of that primal, growth is certain.
        if (node.getLevel().random.nextInt(1 + capacity * 2) <
                primals.getAmount(primal)) {
            node.reservoir.aspectsBase.add(primal, 1);
            return true;
        }
        return false;
    }
}
