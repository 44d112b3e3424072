/*
 * Simulates a fishing bobber that flies from a straw golem toward a water block, then floats there
 * until it hits a block, its golem is gone, or 4000 ticks pass. The golem is tracked by a synced
 * entity id, so `fisher()` works on both sides. Only the server discards the bobber for a missing
 * golem or a block hit and sends splash particles. Both sides integrate the motion: a ray check,
 * then a move, then drag and a buoyancy force taken from how much of the box is in water.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Fishing bobber cast by a straw golem toward a water block; discarded when its golem is gone. */
public final class GolemBobber extends Entity {
  /**
   * Entity id of the golem, synced to clients; it defaults to -1 until the casting constructor
   * sets it.
   */
  static final EntityDataAccessor<Integer> FISHER = SynchedEntityData.defineId(GolemBobber.class, EntityDataSerializers.INT);

  GolemBobber(EntityType<? extends GolemBobber> type, Level level) {
    super(type, level);
    noCulling = true;
  }

  GolemBobber(StrawGolem fisher, BlockPos water) {
    this(Golemancy.BOBBER.get(), fisher.level());
    entityData.set(FISHER, fisher.getId());
    // Aims at the top centre of the water block.
    double dx = water.getX() + 0.5 - fisher.getX(), dy = water.getY() + 1 - fisher.getY(), dz = water.getZ() + 0.5 - fisher.getZ();
    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // The lob adds `sqrt(d)*0.08` of extra lift. For example, with the water 4 blocks away at the
    // golem's foot level, `d` = 4 and the start velocity is (0.4, 0.16, 0).
    setDeltaMovement(dx * 0.1, dy * 0.1 + Math.sqrt(d) * 0.08, dz * 0.1);
    setPos(fisher.getX(), fisher.getY(), fisher.getZ());
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(FISHER, -1);
  }

  StrawGolem fisher() {
    // Returns null when the id no longer resolves or resolves to something other than a
    // `StrawGolem`.
    return level().getEntity(entityData.get(FISHER)) instanceof StrawGolem g ? g : null;
  }

  @Override
  public boolean shouldRenderAtSqrDistance(double distance) {
    // The render range grows with the box: the average box size times 256, compared as a square
    // with the squared distance.
    double size = getBoundingBox().getSize() * 4 * 64;
    return distance < size * size;
  }

  @Override
  public void tick() {
    super.tick();
    if (level() instanceof ServerLevel server) {
      var f = fisher();
      if (f == null || !f.isAlive()) {
        discard();
        return;
      }
      if (random.nextFloat() < 0.02F)
        server.sendParticles(ParticleTypes.SPLASH, getX() + random.nextFloat() - random.nextFloat(), getY() + random.nextFloat(), getZ() + random.nextFloat() - random.nextFloat(),
            2 + random.nextInt(2), 0.1, 0, 0.1, 0);
    }
    // 4000 ticks is the hard lifetime on both sides, whatever the golem is doing.
    if (tickCount > 4000) {
      discard();
      return;
    }
    var v = getDeltaMovement();
    var from = position();
    // Casts along this tick's velocity against block colliders only, ignoring fluids, so entering
    // water does not count as a hit.
    var hit = level().clip(new ClipContext(from, from.add(v), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    if (hit.getType() != HitResult.Type.MISS) {
      // Only the server discards; the client just skips this tick's move and waits for the
      // removal.
      if (!level().isClientSide) discard();
      return;
    }
    move(MoverType.SELF, v);
    // Drag is 0.92 in free flight and 0.5 once touching ground or a wall.
    float drag = !onGround() && !horizontalCollision ? 0.92F : 0.5F;
    // Buoyancy is weighted by immersion across five vertical bands.
    AABB box = getBoundingBox();
    double wet = 0;
    for (int i = 0; i < 5; i++) {
      double y0 = box.minY + box.getYsize() * i / 5;
      double y1 = box.minY + box.getYsize() * (i + 1) / 5;
      var band = new AABB(box.minX, y0, box.minZ, box.maxX, y1, box.maxZ);
      if (inWater(band)) wet += 0.2;
    }
    // Each wet band adds 0.2 to `wet`, so the vertical force runs from -0.04 when dry (gravity)
    // through -0.008 at 0.4 and +0.008 at 0.6 up to +0.04 when fully under water.
    v = getDeltaMovement().add(0, 0.04 * (wet * 2 - 1), 0);
    if (wet > 0) {
      drag *= 0.9F;
      v = new Vec3(v.x, v.y * 0.8, v.z);
    }
    setDeltaMovement(v.scale(drag));
  }

  boolean inWater(AABB box) {
    for (var p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
        BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
      var fluid = level().getFluidState(p);
      // A band counts as wet only if its bottom is below the fluid surface inside that block.
      if (fluid.is(FluidTags.WATER) && box.minY < p.getY() + fluid.getHeight(level(), p)) return true;
    }
    return false;
  }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {}

  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {}
}
