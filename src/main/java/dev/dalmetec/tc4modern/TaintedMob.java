/*
 * Implements one hostile entity class shared by several tainted species, and picks its behaviour
 * at run time from a species string taken from the entity's registry key. Attributes, goals,
 * sounds, drops, shearing and fall damage all branch on that string, so each species check must
 * match the registry path exactly. Two synced values carry state to clients. One is a sheared
 * flag, set by shearing and cleared when the sheep eats grass; the other is a creeper fuse that
 * the server tick raises toward 30 and that ends in explode(). Chicken wing animation and the
 * client spawn and eating effects run in tick, while the fuse, the explosion and grass conversion
 * stay on the server.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.IShearable;

import thaumcraft.api.entities.ITaintedMob;

public final class TaintedMob extends Monster implements ITaintedMob, IShearable {
    /**
     * Records whether the sheep's wool is gone; it is synced so clients can render it, and saved
     * under "Sheared".
     */
    private static final EntityDataAccessor<Boolean> SHEARED =
            SynchedEntityData.defineId(TaintedMob.class, EntityDataSerializers.BOOLEAN);
    /**
     * Creeper fuse, kept between 0 and 30 by the server tick; it is not written to save data, so a
     * reloaded creeper starts at 0.
     */
    private static final EntityDataAccessor<Integer> FUSE = SynchedEntityData.defineId(TaintedMob.class, EntityDataSerializers.INT);
    // Client-side spawn effect hook, called during the first ticks.
    public static Consumer<TaintedMob> spawnFx = e -> {};
    /**
     * sheepTimer counts down on the client from 40 after entity event 10; fuseO holds the fuse
     * value from before the current tick's update.
     */
    public int sheepTimer, fuseO;
    // Chickens flap their wings
    public float flap, flapO;
    /**
     * flapping starts at 1 and decays each tick while on the ground, setting how fast flap
     * advances.
     */
    public float flapSpeed, flapSpeedO, flapping = 1f;

    public TaintedMob(EntityType<? extends TaintedMob> t, Level l) {
        super(t, l);
        // Cows are the only species allowed to despawn; villagers also get door-opening
        // navigation, which pairs with the OpenDoorGoal added in registerGoals.
        if (!species().equals("cow")) setPersistenceRequired();
        if (species().equals("villager")) ((GroundPathNavigation) getNavigation()).setCanOpenDoors(true);
    }

    /**
     * Drops the first six characters of the registry path and keeps the rest as the species; a
     * path shorter than six characters would make substring throw.
     */
    public String species() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath().substring(6); // Entity prefix
    }

    /** Creature attributes per species (health, damage, speed, armor). */
    public static AttributeSupplier.Builder attributes(String species) {
        // Values are in the order health, attack damage, movement speed, armor; for example
        // "chicken" gives 8 health, 3 damage, 0.4 speed and 2 armor. Any unlisted name, the
        // creeper included, takes the default row.
        double[] stats = switch (species) {
            case "cow" -> new double[]{40, 6, 0.27, 0};
            case "sheep" -> new double[]{20, 3, 0.25, 1};
            case "chicken" -> new double[]{8, 3, 0.4, 2};
            case "pig" -> new double[]{20, 4, 0.275, 2};
            case "villager" -> new double[]{30, 4, 0.3, 0};
            default -> new double[]{30, 2, 0.25, 0};
        };
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, stats[0]).add(Attributes.ATTACK_DAMAGE, stats[1])
                .add(Attributes.MOVEMENT_SPEED, stats[2]).add(Attributes.ARMOR, stats[3]);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Both ids must be defined here before entityData.get or set is used on them.
        b.define(SHEARED, false);
        b.define(FUSE, 0);
    }

    public boolean sheared() {
        return entityData.get(SHEARED);
    }

    public int fuse() {
        return entityData.get(FUSE);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        if (species().equals("chicken")) goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.3f));
        // Creeper stops moving while its fuse is lit or a target is close
        if (species().equals("creeper")) goalSelector.addGoal(2, new Goal() {
            {
                // The MOVE flag lets this goal at priority 2 block MeleeAttackGoal at priority 3,
                // so the creeper halts instead of chasing.
                setFlags(EnumSet.of(Goal.Flag.MOVE));
            }

            public boolean canUse() {
                // With no canContinueToUse override, the goal stays active while this holds: a lit
                // fuse, or a target within 3 blocks (9 squared).
                return fuse() > 0 || getTarget() != null && distanceToSqr(getTarget()) < 9;
            }

            @Override
            public void start() {
                // Stops the current path once; the held MOVE flag keeps other movement goals from
                // starting a new one.
                getNavigation().stop();
            }
        });
        // Sheep converts short grass and grass blocks into taint fibres
        if (species().equals("sheep")) goalSelector.addGoal(2, new ConvertGrassGoal());
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1, false));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Villager opens doors
        if (species().equals("villager")) goalSelector.addGoal(4, new OpenDoorGoal(this, true));
        // Targets players, villagers and animals
        targetSelector.addGoal(0, new HurtByTargetGoal(this));
        // Players must be visible to be picked; villagers and animals are picked without a sight
        // check.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Villagers target only players and their attackers; sheep add villagers but skip animals;
        // every other species targets all three.
        if (!species().equals("villager")) {
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Villager.class, false));
            if (!species().equals("sheep"))
                targetSelector.addGoal(8, new NearestAttackableTargetGoal<>(this, Animal.class, false));
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // A creeper reports every melee hit as landed without dealing damage, leaving all harm to
        // the explosion.
        return species().equals("creeper") || super.doHurtTarget(target);
    }

    @Override
    public void tick() {
        // Captured before super.tick so that fuseO and fuse() bracket this tick's change.
        fuseO = fuse();
        super.tick();
        if (species().equals("chicken")) {
            flapO = flap;
            flapSpeedO = flapSpeed;
            // Rises by 1.2 on each airborne tick and falls by 0.3 on the ground, clamped to 0..1.
            flapSpeed = Mth.clamp(flapSpeed + (onGround() ? -0.3f : 1.2f), 0, 1);
            if (!onGround() && flapping < 1) {
                flapping = 1;
            }
            // In the air it is reset to 1 and decays to 0.9, so flap grows by 1.8; on the first
            // ground tick it becomes 0.81 and flap grows by 1.62.
            flapping *= 0.9f;
            flap += flapping * 2;
            // Falling speed is scaled by 0.9 each tick, giving a slow glide; fall damage is
            // switched off separately in causeFallDamage.
            if (!onGround() && getDeltaMovement().y < 0.0D) {
                setDeltaMovement(getDeltaMovement().multiply(1, 0.9, 1));
            }
        }
        // The client only runs the timers and effects, then returns, so the fuse logic runs on the
        // server alone.
        if (level().isClientSide) {
            if (sheepTimer > 0) sheepTimer--;
            // spawnFx is called on each of the first five ticks (tickCount 0 to 4).
            if (tickCount < 5) spawnFx.accept(this);
            return;
        }
        // Creeper fuse
        if (species().equals("creeper") && !isNoAi() && isAlive()) {
            LivingEntity t = getTarget();
            // The range widens from 3 blocks to 7 (49 squared) once the fuse is lit, so a target
            // that steps back a little does not stop the swell; line of sight is also required.
            boolean swell = t != null && distanceToSqr(t) < (fuse() > 0 ? 49 : 9) && hasLineOfSight(t);
            // The primed sound plays only on the tick when swelling starts from zero.
            if (swell && fuse() == 0) playSound(SoundEvents.CREEPER_PRIMED, 1, 0.5f);
            // Rises by one on each swelling tick and falls by one otherwise, so 30 uninterrupted
            // ticks reach the explosion.
            entityData.set(FUSE, Mth.clamp(fuse() + (swell ? 1 : -1), 0, 30));
            if (fuse() >= 30) explode();
        }
    }

    /** 1.5-power explosion, Flux Taint on nearby entities and taint spread around the blast. */
    public void explode() {
        // Returns at once on the client.
        if (!(level() instanceof ServerLevel l)) return;
        l.explode(this, getX(), getY() + getBbHeight() / 2, getZ(), 1.5f, false, Level.ExplosionInteraction.MOB);
        // Inside the box grown 6 blocks each way, every living entity except this one, other
        // tainted mobs and entities with inverted heal/harm gets Flux Taint for 100 ticks at
        // amplifier 0.
        for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(6),
                e -> e != this && !(e instanceof ITaintedMob) && !e.isInvertedHealAndHarm()))
            e.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 100, 0, false, true));
        int x = Mth.floor(getX()), y = Mth.floor(getY()), z = Mth.floor(getZ());
        for (int i = 0; i < 10; i++) {
            // Each offset is the difference of two floats in [0, 1) times 5, truncated toward
            // zero, so it ranges from -4 to 4; for example (0.9 - 0.1) * 5 = 4.
            BlockPos p = new BlockPos(x + (int) ((random.nextFloat() - random.nextFloat()) * 5), y,
                    z + (int) ((random.nextFloat() - random.nextFloat()) * 5));
            // Each of the ten spots has a half chance, and spots already in the tainted biome are
            // skipped.
            if (random.nextBoolean() && !l.getBiome(p).is(TaintBiomes.TAINTED_LAND)) {
                TaintBiomes.spread(l, p);
                // Fibres need a solid block below and a replaceable block at the spot; flag 3
                // notifies neighbours and clients.
                if (l.getBlockState(p.below()).isSolidRender(l, p.below())
                        && l.getBlockState(p).canBeReplaced())
                    l.setBlock(p, TC4Modern.TAINT_FIBRES.get().defaultBlockState(), 3);
            }
        }
        // discard removes the mob without going through death, so no death loot drops.
        discard();
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Chickens never take fall damage.
        return !species().equals("chicken") && super.causeFallDamage(distance, multiplier, source);
    }

    @Override
    protected float getSoundVolume() {
        return species().equals("cow") ? 0.4f : super.getSoundVolume();
    }

    @Override
    public float getVoicePitch() {
        // Every species uses this fixed pitch in place of the randomised default.
        return 0.7f;
    }

    protected SoundEvent getAmbientSound() {
        return switch (species()) {
            case "pig" -> SoundEvents.PIG_AMBIENT;
            case "cow" -> SoundEvents.COW_AMBIENT;
            case "chicken" -> SoundEvents.CHICKEN_AMBIENT;
            case "villager" -> SoundEvents.VILLAGER_AMBIENT;
            case "sheep" -> SoundEvents.SHEEP_AMBIENT;
            // Species without a case, the creeper included, return null here.
            default -> null;
        };
    }

    protected SoundEvent getHurtSound(DamageSource s) {
        return switch (species()) {
            case "pig" -> SoundEvents.PIG_AMBIENT;
            case "cow" -> SoundEvents.COW_HURT;
            case "chicken" -> SoundEvents.CHICKEN_HURT;
            case "villager" -> SoundEvents.VILLAGER_HURT;
            case "sheep" -> SoundEvents.SHEEP_AMBIENT;
            // The default case covers the creeper.
            default -> SoundEvents.CREEPER_HURT;
        };
    }

    @Override
    protected SoundEvent getDeathSound() {
        return switch (species()) {
            case "pig" -> SoundEvents.PIG_DEATH;
            case "creeper" -> SoundEvents.CREEPER_DEATH;
            // Species other than pig and creeper reuse their hurt sound, looked up with a generic
            // damage source.
            default -> getHurtSound(damageSources().generic());
        };
    }

    // ==========
    // Sheep shearing

    @Override
    public boolean isShearable(Player p, ItemStack item, Level l, BlockPos pos) {
        // Only sheep can be sheared, and only while the wool is present.
        return species().equals("sheep") && !sheared();
    }

    @Override
    public List<ItemStack> onSheared(Player p, ItemStack item, Level l, BlockPos pos) {
        // The flag is set on the server alone; the synced value reaches clients from there.
        if (!l.isClientSide) entityData.set(SHEARED, true);
        // Yields one to three purple wool.
        return List.of(new ItemStack(Items.PURPLE_WOOL, 1 + random.nextInt(3)));
    }

    // ==========
    // Drops

    @Override
    protected void dropCustomDeathLoot(ServerLevel l, DamageSource source, boolean recent) {
        // Pigs and sheep drop tainted loot 1 in 3 times, villagers 1 in 2, all others always
        boolean drop = switch (species()) {
            case "pig", "sheep" -> random.nextInt(3) == 0;
            case "villager" -> random.nextBoolean();
            default -> true;
        };
        // Villagers may drop a coin
        if (species().equals("villager")) {
            int looting = 0;
            // The looting level comes only from a living killer; any other source leaves it at 0.
            if (source.getEntity() instanceof LivingEntity killer)
                looting = EnchantmentHelper.getEnchantmentLevel(registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), killer);
            // The chance is (1 + looting) in 13: 1/13 without Looting, 4/13 at Looting III.
            if (random.nextInt(13) < 1 + looting) spawnAtLocation(PechTrades.mod("coin"), 1.5f);
        }
        // Chickens yield goo one time in four and tendril otherwise; the other species split
        // evenly between the two.
        if (drop) spawnAtLocation(species().equals("chicken")
                ? (random.nextInt(4) == 0 ? TC4Modern.TAINTED_GOO.get() : TC4Modern.TAINTED_TENDRIL.get())
                : (random.nextBoolean() ? TC4Modern.TAINTED_GOO.get() : TC4Modern.TAINTED_TENDRIL.get()));
    }

    // ==========
    // Save/load

    @Override
    public void addAdditionalSaveData(CompoundTag t) {
        super.addAdditionalSaveData(t);
        // The sheared flag is the only value this class adds to saved data.
        t.putBoolean("Sheared", sheared());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag t) {
        super.readAdditionalSaveData(t);
        entityData.set(SHEARED, t.getBoolean("Sheared"));
    }

    @Override
    public void handleEntityEvent(byte e) {
        // Event 10 is broadcast by ConvertGrassGoal.start; the 40-tick timer matches that goal's
        // length on the server.
        if (e == 10) sheepTimer = 40;
        else super.handleEntityEvent(e);
    }

    /** Periodically eats short grass/grass blocks, turning the spot into taint fibres and spreading taint. */
    final class ConvertGrassGoal extends Goal {
        /**
         * Ticks left in the current eating action, set to 40 at start.
         */
        int timer;

        ConvertGrassGoal() {
            // Holding MOVE, JUMP and LOOK keeps other goals from moving or turning the sheep while
            // it eats.
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // A 1-in-250 roll per check, then short grass at the mob's block or a grass block
            // beneath it.
            return random.nextInt(250) == 0 && (level().getBlockState(blockPosition()).is(Blocks.SHORT_GRASS)
                    || level().getBlockState(blockPosition().below()).is(Blocks.GRASS_BLOCK));
        }

        @Override
        public boolean canContinueToUse() {
            return timer > 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Needed so that tick runs on every game tick and the 40-tick timer is exact.
            return true;
        }

        @Override
        public void start() {
            timer = 40;
            level().broadcastEntityEvent(TaintedMob.this, (byte) 10); // Sheep eat animation
            getNavigation().stop();
        }

        @Override
        public void stop() {
            timer = 0;
        }

        @Override
        public void tick() {
            // After 36 ticks the timer reaches 4 and the spot is converted; it then counts on to 0
            // and the goal ends.
            timer = Math.max(0, timer - 1);
            if (timer == 4) {
                BlockPos pos = blockPosition();
                // Rechecked because the grass may have gone during the wait.
                if (level().getBlockState(pos).is(Blocks.SHORT_GRASS) || level().getBlockState(pos.below()).is(Blocks.GRASS_BLOCK)) {
                    // Level event 2001 plays the block-break effect for the given block state id.
                    level().levelEvent(2001, pos, Block.getId(Blocks.GRASS_BLOCK.defaultBlockState()));
                    // The mob's own block is replaced even when only the block below was grass.
                    level().setBlock(pos, TC4Modern.TAINT_FIBRES.get().defaultBlockState(), 3);
                    // The cast holds because goals only tick on the server.
                    TaintBiomes.spread((ServerLevel) level(), pos);
                    // Eating grass regrows the wool.
                    entityData.set(SHEARED, false);
                }
            }
        }
    }
}
