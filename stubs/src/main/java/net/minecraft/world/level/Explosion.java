// Stand-in for net.minecraft.world.level.Explosion (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An explosion as the game computes it: rays from the centre lose strength through block resistance and mark the blocks
 * they break; entities within twice the radius take damage and knockback by distance and exposure.
 */
public class Explosion {
    public boolean fire;
    public BlockInteraction blockInteraction;
    public RandomSource random = RandomSource.create();
    public Level level;
    public double x;
    public double y;
    public double z;
    public Entity source;
    public float radius;
    public DamageSource damageSource;
    public List<BlockPos> toBlow = new ArrayList<>();
    public Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
            BlockInteraction blockInteraction) {
        this(level, source, null, x, y, z, radius, fire, blockInteraction);
    }

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
            BlockInteraction blockInteraction,
                     List<BlockPos> toBlow) {
        this(level, source, x, y, z, radius, fire, blockInteraction);
        this.toBlow.addAll(toBlow);
    }

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(this);
    }

    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        double ox = (1.0 - Math.floor(1.0 / sx) * sx) / 2.0;
        double oz = (1.0 - Math.floor(1.0 / sz) * sz) / 2.0;
        if (sx < 0.0 || sy < 0.0 || sz < 0.0) {
            return 0.0F;
        }
        int seen = 0;
        int total = 0;
        for (double a = 0.0; a <= 1.0; a += sx) {
            for (double b = 0.0; b <= 1.0; b += sy) {
                for (double c = 0.0; c <= 1.0; c += sz) {
                    Vec3 point = new Vec3(Mth.lerp(a, box.minX, box.maxX) + ox, Mth.lerp(b, box.minY, box.maxY),
                        Mth.lerp(c, box.minZ, box.maxZ) + oz);
                    if (entity.level().clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                        .getType() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (float) seen / total;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public Vec3 getPosition() {
        return center();
    }

    /** Finds the blocks to break and hurts and pushes the entities in reach. */
    public void explode() {
        Set<BlockPos> blown = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                        continue;
                    }
                    double dx = i / 15.0F * 2.0F - 1.0F;
                    double dy = j / 15.0F * 2.0F - 1.0F;
                    double dz = k / 15.0F * 2.0F - 1.0F;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x;
                    double py = y;
                    double pz = z;
                    for (; strength > 0.0F; strength -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        if (level.isOutsideBuildHeight(pos)) {
                            break;
                        }
                        if (!state.isAir() || !fluid.isEmpty()) {
                            float resistance = Math.max(state.getBlock().getExplosionResistance(state, level, pos, this),
                                fluid.getExplosionResistance());
                            strength -= (resistance + 0.3F) * 0.3F;
                        }
                        if (strength > 0.0F) {
                            blown.add(pos);
                        }
                        px += dx * 0.3F;
                        py += dy * 0.3F;
                        pz += dz * 0.3F;
                    }
                }
            }
        }
        toBlow.addAll(blown);

        float diameter = radius * 2.0F;
        AABB area = new AABB(Mth.floor(x - diameter - 1.0), Mth.floor(y - diameter - 1.0), Mth.floor(z - diameter - 1.0),
            Mth.floor(x + diameter + 1.0), Mth.floor(y + diameter + 1.0), Mth.floor(z + diameter + 1.0));
        List<Entity> entities = level.getEntities(source, area);
        Vec3 center = center();
        for (Entity entity : entities) {
            if (entity.isSpectator()) {
                continue;
            }
            double dist = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (dist > 1.0) {
                continue;
            }
            double ex = entity.getX() - x;
            // Eye height is used for every entity here, while Minecraft measures primed TNT from
            // its feet position instead.
            double ey = entity.getEyeY() - y;
            double ez = entity.getZ() - z;
            double len = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (len == 0.0) {
                continue;
            }
            ex /= len;
            ey /= len;
            ez /= len;
            double impact = (1.0 - dist) * getSeenPercent(center, entity);
            entity.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0));
            // Knockback here is the raw impact, while Minecraft scales it down for living entities
            // by their explosion knockback resistance attribute.
            double knockback = impact;
            Vec3 push = new Vec3(ex * knockback, ey * knockback, ez * knockback);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
            if (entity instanceof Player player && !player.isSpectator() && !(player.isCreative() && player.getAbilities().flying)) {
                hitPlayers.put(player, push);
            }
        }
    }

    /** Breaks the marked blocks (dropping what they drop) and lights fires if this explosion makes fire. */
    public void finalizeExplosion(boolean spawnParticles) {
        // spawnParticles is ignored and no sound plays here, while Minecraft spawns the explosion
        // particles and plays the sound on the client.
        if (interactsWithBlocks()) {
            List<BlockPos> order = new ArrayList<>(toBlow);
            // Only a copy is shuffled, so toBlow keeps its order for the fire pass, while
            // Minecraft shuffles toBlow itself.
            Collections.shuffle(order, new java.util.Random(level.random.nextLong()));
            List<ItemStack> drops = new ArrayList<>();
            List<BlockPos> dropPositions = new ArrayList<>();
            for (BlockPos pos : order) {
                level.getBlockState(pos).onExplosionHit(level, pos, this, (stack, at) -> {
                    drops.add(stack);
                    dropPositions.add(at);
                });
            }
            // Each drop is popped separately at its own block here, while Minecraft first merges
            // stackable drops and pops each merged stack once.
            for (int i = 0; i < drops.size(); i++) {
                Block.popResource(level, dropPositions.get(i), drops.get(i));
            }
        }
        if (fire) {
            Set<BlockPos> done = new HashSet<>();
            for (BlockPos pos : toBlow) {
                if (done.add(pos) && random.nextInt(3) == 0 && level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    // Plain fire is always placed here, while Minecraft picks the fire type suited
                    // to the spot, such as soul fire on soul soil.
                    level.setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState());
                }
            }
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public Map<Player, Vec3> getHitPlayers() {
        return hitPlayers;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public LivingEntity getIndirectSourceEntity() {
        return getIndirectSourceEntityInternal(source);
    }

    /**
     * Primed TNT yields null here, while Minecraft returns the TNT's owner as the indirect source.
     */
    public static LivingEntity getIndirectSourceEntityInternal(Entity source) {
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof net.minecraft.world.entity.projectile.Projectile projectile
            && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public boolean canTriggerBlocks() {
        return blockInteraction == BlockInteraction.TRIGGER_BLOCK;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
