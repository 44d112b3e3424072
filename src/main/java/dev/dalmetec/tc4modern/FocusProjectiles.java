/*
 * Registers two thrown orbs and an electric spark block, and defines how they behave. A
 * thrower-based constructor sets the owner and launches the orb through FociEntities.launch. On
 * impact, the explosive orb damages the hit entity and then explodes without touching blocks. The
 * shock orb instead zaps every entity in a cube that it can see and scatters spark blocks on
 * nearby surfaces. Both orbs are deflected rather than harmed when hit, and both discard
 * themselves after 500 ticks. Sparks hurt and slow entities inside them and remove themselves by
 * chance.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The two ranged focus projectiles (explosion orb and shock orb). */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class FocusProjectiles {
  private FocusProjectiles() {}

  /**
   * These holders only carry ids. The values are bound when register below runs for the matching
   * registry.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<ExplosiveOrb>> EXPLOSIVE_ORB =
      DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("explosive_orb"));
  public static final DeferredHolder<EntityType<?>, EntityType<ShockOrb>> SHOCK_ORB =
      DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("shock_orb"));
  public static final DeferredHolder<Block, Block> SPARK =
      DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("electric_spark"));

  @SubscribeEvent
  static void register(RegisterEvent event) {
    // Both orbs are 0.25-block cubes, tracked within 4 chunks, with position updates sent every
    // tick.
    event.register(Registries.ENTITY_TYPE, h -> {
      h.register(EXPLOSIVE_ORB.getId(),
          EntityType.Builder.of(ExplosiveOrb::new, MobCategory.MISC)
              .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(1).build("explosive_orb"));
      h.register(SHOCK_ORB.getId(),
          EntityType.Builder.of(ShockOrb::new, MobCategory.MISC)
              .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(1).build("shock_orb"));
    });
    // Electric spark: an invisible, non-colliding block that deals 1-2 magic damage
    // to entities inside it and removes itself on a random tick.
    event.register(Registries.BLOCK, h -> h.register(SPARK.getId(), new SparkBlock(
        net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().replaceable()
            .noCollission().noOcclusion().noLootTable().strength(100.0F, 50.0F).lightLevel(s -> 8)
            .randomTicks().sound(net.minecraft.world.level.block.SoundType.WOOL)
            .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY).air())));
  }

  // ---- shared bits ----------------------------------------------------------------------

  /** Deflects the orb along the attacker's look direction. */
  static boolean knockBack(ThrowableProjectile orb, DamageSource source) {
    // An invulnerable orb returns false untouched. Otherwise hurtMarked is set even when there is
    // no attacker entity, but no deflection happens and the result is false. An attacker looking
    // along +x gives the orb a velocity of (0.9, 0, 0).
    if (orb.isInvulnerableTo(source)) return false;
    orb.hurtMarked = true;
    Entity attacker = source.getEntity();
    if (attacker == null) return false;
    orb.setDeltaMovement(attacker.getLookAngle().scale(0.9));
    return true;
  }

  /**
   * Casts a ray from the entity's position to the target against block collision shapes, ignoring
   * fluids. The result is true only if no block lies in between.
   */
  static boolean clear(Entity from, net.minecraft.world.phys.Vec3 to) {
    return from.level().clip(new net.minecraft.world.level.ClipContext(from.position(), to,
        net.minecraft.world.level.ClipContext.Block.COLLIDER,
        net.minecraft.world.level.ClipContext.Fluid.NONE, from)).getType()
        == net.minecraft.world.phys.HitResult.Type.MISS;
  }

  /** An orb that explodes on contact. */
  public static final class ExplosiveOrb extends ThrowableProjectile {
    /**
     * strength is both the explosion power and the direct-hit multiplier. For example, strength 2
     * gives 3 damage to the struck entity and a power-2 explosion. onFire is the explosion's fire
     * flag.
     */
    public float strength = 1.0F;
    public boolean onFire;

    public ExplosiveOrb(EntityType<? extends ExplosiveOrb> type, Level level) {
      super((EntityType) type, level);
    }

    public ExplosiveOrb(Level level, LivingEntity thrower) {
      super((EntityType) FocusProjectiles.EXPLOSIVE_ORB.get(), level);
      setOwner(thrower);
      FociEntities.launch(this, thrower, 1.5F, 1.0F);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder b) {}

    /**
     * A light drop per tick, compared with 0.05 for the shock orb.
     */
    @Override
    protected double getDefaultGravity() { return 0.01D; }

    @Override
    protected void onHit(net.minecraft.world.phys.HitResult mop) {
      // Damage and the explosion happen only on the server. ExplosionInteraction.NONE leaves
      // blocks intact. The direct hit lands before the explosion's own damage. The discard after
      // this block also removes the client copy.
      if (!level().isClientSide) {
        if (mop instanceof net.minecraft.world.phys.EntityHitResult eh)
          eh.getEntity().hurt(fireball(), strength * 1.5F);
        level().explode(null, getX(), getY(), getZ(), strength, onFire,
            net.minecraft.world.level.Level.ExplosionInteraction.NONE);
        discard();
      }
      discard();
    }

    // Fireball damage credited to the owner when there is one.
    private net.minecraft.world.damagesource.DamageSource fireball() {
      var types = level().registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE);
      // With no owner, the orb is both the direct and the causing entity of an unattributed
      // fireball. Otherwise the owner is credited.
      return getOwner() == null
          ? new net.minecraft.world.damagesource.DamageSource(
              types.getHolderOrThrow(net.minecraft.world.damagesource.DamageTypes.UNATTRIBUTED_FIREBALL), this, this)
          : new net.minecraft.world.damagesource.DamageSource(
              types.getHolderOrThrow(net.minecraft.world.damagesource.DamageTypes.FIREBALL), this, getOwner());
    }

    @Override
    public void tick() {
      super.tick();
      // Particles spawn at the previous-tick position. Each axis is jittered by the difference of
      // two random floats scaled by 0.3, giving a range of −0.3 to 0.3.
      if (level().isClientSide) {
        var r = random;
        FociFx.generic(xo + (r.nextFloat() - r.nextFloat()) * 0.3F,
            yo + (r.nextFloat() - r.nextFloat()) * 0.3F, zo + (r.nextFloat() - r.nextFloat()) * 0.3F,
            0.0, 0.0, 0.0, 1.0F, 1.0F, 1.0F, 0.8F,
            false, 0x97, 9, 1, 7 + r.nextInt(5), 0, 2.0F + r.nextFloat());
      }
      // Lifetime cap, applied on both sides.
      if (tickCount > 500) discard();
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
      // Any damage only deflects the orb. It never kills it.
      return knockBack(this, source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag t) {
      // Keeps strength and onFire across save and reload. Absent keys read back as 0 and false.
      super.addAdditionalSaveData(t);
      t.putFloat("strength", strength);
      t.putBoolean("onFire", onFire);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag t) {
      super.readAdditionalSaveData(t);
      strength = t.getFloat("strength");
      onFire = t.getBoolean("onFire");
    }
  }

  /** An orb that shocks nearby entities and scatters sparks on impact. */
  public static final class ShockOrb extends ThrowableProjectile {
    /**
     * area is both the half-width of the zap cube and the spark scatter radius. damage is applied
     * to each zapped entity. Both are saved with the entity.
     */
    public int area = 4;
    public int damage = 5;

    public ShockOrb(EntityType<? extends ShockOrb> type, Level level) {
      super((EntityType) type, level);
    }

    public ShockOrb(Level level, LivingEntity thrower) {
      super((EntityType) FocusProjectiles.SHOCK_ORB.get(), level);
      setOwner(thrower);
      FociEntities.launch(this, thrower, 1.5F, 1.0F);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder b) {}

    @Override
    protected double getDefaultGravity() { return 0.05D; }

    @Override
    protected void onHit(net.minecraft.world.phys.HitResult mop) {
      Level level = level();
      if (!level.isClientSide) {
        // zap every entity in the area with a clear line of sight, scattering electric sparks around
        for (Entity e : level.getEntities(this, new net.minecraft.world.phys.AABB(
            getX(), getY(), getZ(), getX(), getY(), getZ()).inflate(area))) {
          if (!clear(this, e.position())) continue;
          // Indirect magic damage, with the orb as the direct source and the owner as the cause.
          e.hurt(damageSources().indirectMagic(this, getOwner()), damage);
        }
        var r = random;
        for (int a = 0; a < 20; a++) {
          // Each offset is nextInt(area) minus nextInt(area). For area 4 this ranges from −3 to 3
          // and favours 0. This requires area to be at least 1.
          int xx = Mth.floor(getX()) + r.nextInt(area) - r.nextInt(area);
          int zz = Mth.floor(getZ()) + r.nextInt(area) - r.nextInt(area);
          // Scans down from area blocks above the orb until a non-empty block is found or the
          // orb's height minus area is reached. For an orb at y 64.3 with area 4, the scan runs
          // from 68 down to at most 60.
          int yy = Mth.floor(getY()) + area;
          while (level.isEmptyBlock(new BlockPos(xx, yy, zz)) && yy > Mth.floor(getY()) - area) yy--;
          BlockPos above = new BlockPos(xx, yy + 1, zz);
          // A spark is placed only into empty space resting on a non-empty block. It skips spaces
          // that already hold a spark and requires a clear line to the centre of that space. Up to
          // 20 attempts are made. Flag 3 updates neighbours and sends the change to clients.
          if (level.isEmptyBlock(above) && !level.isEmptyBlock(new BlockPos(xx, yy, zz))
              && !level.getBlockState(above).is(SPARK.get())
              && clear(this, new net.minecraft.world.phys.Vec3(xx + 0.5, yy + 1.5, zz + 0.5)))
            level.setBlock(above, SPARK.get().defaultBlockState(), 3);
        }
      } else {
        // The client shows only the visual burst. Damage and sparks stay on the server.
        NodeClientEffects.burst(level, getX(), getY(), getZ(), 3.0F);
      }
      // Runs on both sides, with pitch randomised to 1 ± 0.2.
      level.playSound(null, getX(), getY(), getZ(), FociContent.sound("shock"),
          SoundSource.NEUTRAL, 1.0F, 1.0F + (random.nextFloat() - random.nextFloat()) * 0.2F);
      discard();
    }

    @Override
    public void tick() {
      super.tick();
      if (tickCount > 500) discard();
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
      // The zap sound plays only when knockBack actually redirected the orb.
      boolean deflected = knockBack(this, source);
      if (deflected) level().playSound(null, getX(), getY(), getZ(), FociContent.sound("zap"),
          SoundSource.NEUTRAL, 1.0F, 1.0F + (random.nextFloat() - random.nextFloat()) * 0.2F);
      return deflected;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag t) {
      super.addAdditionalSaveData(t);
      t.putInt("area", area);
      t.putInt("damage", damage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag t) {
      super.readAdditionalSaveData(t);
      area = t.getInt("area");
      damage = t.getInt("damage");
    }
  }

  /** The short-lived spark left behind by the shock orb. */
  public static final class SparkBlock extends Block {
    SparkBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
      super(properties);
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
      return simpleCodec(SparkBlock::new);
    }

    /**
     * Invisible with an empty outline shape, so nothing is drawn or targeted. Collision is already
     * removed by noCollission.
     */
    @Override
    protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) {
      return net.minecraft.world.level.block.RenderShape.INVISIBLE;
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state,
        net.minecraft.world.level.BlockGetter level, BlockPos pos,
        net.minecraft.world.phys.shapes.CollisionContext context) {
      return net.minecraft.world.phys.shapes.Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
      // Runs on both sides for each contact. It deals 1 or 2 magic damage and multiplies
      // horizontal speed by 0.8, leaving vertical motion unchanged. Only the server rolls the
      // 1-in-100 self-removal.
      entity.hurt(level.damageSources().magic(), 1 + level.random.nextInt(2));
      net.minecraft.world.phys.Vec3 m = entity.getDeltaMovement();
      entity.setDeltaMovement(m.x * 0.8, m.y, m.z * 0.8);
      if (!level.isClientSide && level.random.nextInt(100) == 0) level.removeBlock(pos, false);
    }

    @Override
    protected void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level,
        BlockPos pos, RandomSource random) {
      // Any random tick removes the spark, so its lifetime depends on the random tick rate.
      level.removeBlock(pos, false);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource r) {
      // Client only. A spark particle appears at a random x and z in the block, at height 0.1515 +
      // h/2 with h in [0, 0.33). A local sound plays with a 1-in-50 chance per call.
      float h = r.nextFloat() * 0.33F;
      FociFx.spark(pos.getX() + level.random.nextFloat(),
          pos.getY() + 0.1515F + h / 2.0F, pos.getZ() + level.random.nextFloat(),
          0.33F + h, 0.65F + level.random.nextFloat() * 0.1F, 1.0F, 1.0F, 0.8F);
      if (r.nextInt(50) == 0)
        level.playLocalSound(pos.getX(), pos.getY(), pos.getZ(), FociContent.sound("jacobs"),
            SoundSource.BLOCKS, 0.5F, 1.0F + (r.nextFloat() - r.nextFloat()) * 0.2F, false);
    }
  }
}
