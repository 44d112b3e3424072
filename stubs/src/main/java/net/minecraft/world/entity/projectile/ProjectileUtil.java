// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ray tests of a moving projectile (or a look) against blocks and the boxes of entities. */
public class ProjectileUtil {
    public static final float DEFAULT_ENTITY_HIT_RESULT_MARGIN = 0.3F;

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        return getHitResult(projectile.position(), projectile, filter, motion, projectile.level(), DEFAULT_ENTITY_HIT_RESULT_MARGIN, ClipContext.Block.COLLIDER);
    }

    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 view = entity.getViewVector(0.0F).scale(range);
        return getHitResult(entity.getEyePosition(), entity, filter, view, entity.level(), 0.0F, ClipContext.Block.COLLIDER);
    }

    /** The first block hit along {@code motion} from {@code pos}, unless an entity box is hit before it. */
    public static HitResult getHitResult(Vec3 pos, Entity projectile, Predicate<Entity> filter, Vec3 motion, Level level, float margin, ClipContext.Block block) {
        Vec3 to = pos.add(motion);
        HitResult hit = level.clip(new ClipContext(pos, to, block, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        HitResult entityHit = getEntityHitResult(level, projectile, pos, to, projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, margin);
        return entityHit != null ? entityHit : hit;
    }

    /** The nearest entity in {@code area} accepted by {@code filter} whose box (inflated by its pick radius) the segment meets. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        Level level = shooter.level();
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0.0) {
                    found = e;
                    foundAt = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                Vec3 at = clip.get();
                double d = from.distanceToSqr(at);
                if (d < best || best == 0.0) {
                    if (e.getRootVehicle() == shooter.getRootVehicle()) {
                        if (best == 0.0) {
                            found = e;
                            foundAt = at;
                        }
                    } else {
                        found = e;
                        foundAt = at;
                        best = d;
                    }
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, from, to, area, filter, DEFAULT_ENTITY_HIT_RESULT_MARGIN);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity e : level.getEntities(projectile, area, filter)) {
            AABB box = e.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = box.clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    found = e;
                    foundAt = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    /** A mob's arrow from {@code arrowStack}, placed at its eyes, with damage set from the draw {@code velocity}. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrowStack, float velocity, ItemStack weapon) {
        // This stub always builds a plain Arrow, whatever item arrowStack holds. Minecraft asks
        // the stack's arrow item, or the plain arrow item when the stack holds none, to create the
        // projectile, so a spectral arrow gives its own entity type.
        Arrow arrow = new Arrow(shooter.level(), shooter, arrowStack.copyWithCount(1), weapon);
        arrow.setBaseDamageFromMob(velocity);
        return arrow;
    }
}
