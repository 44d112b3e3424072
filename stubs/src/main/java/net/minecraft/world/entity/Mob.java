// Stand-in for net.minecraft.world.entity.Mob (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;

/**
 * Goal and target selectors, controls and navigation, all run from {@link #serverAiStep} every tick on the server;
 * equipment with drop chances; restriction to a home area; despawn in peaceful and far from every player.
 */
public abstract class Mob extends LivingEntity {
    public static final EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID = SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BYTE);
    public static final int MOB_FLAG_NO_AI = 1;
    public static final int MOB_FLAG_LEFTHANDED = 2;
    public static final int MOB_FLAG_AGGRESSIVE = 4;
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;

    public int ambientSoundTime;
    public int xpReward;
    public LookControl lookControl;
    public MoveControl moveControl;
    public JumpControl jumpControl;
    public PathNavigation navigation;
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    public LivingEntity target;
    public final Sensing sensing;
    public final float[] handDropChances = new float[2];
    public final float[] armorDropChances = new float[4];
    public float bodyArmorDropChance = DEFAULT_EQUIPMENT_DROP_CHANCE;
    public boolean canPickUpLoot;
    public boolean persistenceRequired;
    public BlockPos restrictCenter = BlockPos.ZERO;
    public float restrictRadius = -1.0F;
    public final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        Arrays.fill(armorDropChances, DEFAULT_EQUIPMENT_DROP_CHANCE);
        Arrays.fill(handDropChances, DEFAULT_EQUIPMENT_DROP_CHANCE);
        if (level != null && !level.isClientSide) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && player.getAbilities().invulnerable) && target.isAlive() && canAttackType(target.getType());
    }

    public boolean canAttackType(EntityType<?> type) {
        return true;
    }

    public float getPathfindingMalus(PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : 0.0F;
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getMaxHeadYRot() {
        return 75;
    }

    public int getHeadRotSpeed() {
        return 10;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    // ---- flags ------------------------------------------------------------------------------------------------------

    public boolean isNoAi() {
        return (entityData.get(DATA_MOB_FLAGS_ID) & MOB_FLAG_NO_AI) != 0;
    }

    public void setNoAi(boolean noAi) {
        setMobFlag(MOB_FLAG_NO_AI, noAi);
    }

    public boolean isLeftHanded() {
        return (entityData.get(DATA_MOB_FLAGS_ID) & MOB_FLAG_LEFTHANDED) != 0;
    }

    public void setLeftHanded(boolean leftHanded) {
        setMobFlag(MOB_FLAG_LEFTHANDED, leftHanded);
    }

    public boolean isAggressive() {
        return (entityData.get(DATA_MOB_FLAGS_ID) & MOB_FLAG_AGGRESSIVE) != 0;
    }

    public void setAggressive(boolean aggressive) {
        setMobFlag(MOB_FLAG_AGGRESSIVE, aggressive);
    }

    public void setMobFlag(int flag, boolean set) {
        byte b = entityData.get(DATA_MOB_FLAGS_ID);
        entityData.set(DATA_MOB_FLAGS_ID, (byte) (set ? b | flag : b & ~flag));
    }

    @Override
    public HumanoidArm getMainArm() {
        return isLeftHanded() ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isNoAi();
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /** Removes the mob in peaceful (when it should) and when no player is within 128 blocks and it may despawn far away. */
    public void checkDespawn() {
        if (level.getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (isPersistenceRequired() || requiresCustomPersistence()) {
            noActionTime = 0;
            return;
        }
        // Unlike Minecraft, this stub has no idle despawn: the real class also randomly removes a
        // mob idle over 600 ticks with the nearest player beyond 32 blocks, but here only the
        // 128-block cutoff applies.
        Entity player = level.getNearestPlayer(this, -1.0);
        if (player != null) {
            double d = player.distanceToSqr(this);
            if (d > 16384.0 && removeWhenFarAway(d)) {
                discard();
            }
        }
    }

    public boolean canBeLeashed() {
        return true;
    }

    // ---- spawning ---------------------------------------------------------------------------------------------------

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        RandomSource r = level.getRandom();
        var followRange = getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange != null && !followRange.hasModifier(net.minecraft.resources.ResourceLocation.withDefaultNamespace("random_spawn_bonus"))) {
            followRange.addPermanentModifier(new AttributeModifier(net.minecraft.resources.ResourceLocation.withDefaultNamespace("random_spawn_bonus"),
                    r.triangle(0.0, 0.11485000000000001), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        setLeftHanded(r.nextFloat() < 0.05F);
        return spawnGroupData;
    }

    /** The spawn puff: told to the client copy (entity event 20); its particles are not drawn. */
    public void spawnAnim() {
        if (!level.isClientSide) {
            level.broadcastEntityEvent(this, (byte) 20);
        }
    }

    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType spawnType) {
        return true;
    }

    public boolean checkSpawnObstruction(LevelReader level) {
        return level.isUnobstructed(this);
    }

    public int getMaxSpawnClusterSize() {
        return 4;
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        return spawnType == MobSpawnType.SPAWNER || level.getBlockState(below).isValidSpawn(level, below, type);
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    protected void populateDefaultEquipmentEnchantments(ServerLevelAccessor level, RandomSource random, DifficultyInstance difficulty) {
    }

    /** Replaces this mob by a new one of {@code type} at the same place with the same name, equipment and no-AI flag. */
    public <T extends Mob> T convertTo(EntityType<T> type, boolean transferInventory) {
        if (isRemoved()) {
            return null;
        }
        T mob = type.create(level);
        if (mob == null) {
            return null;
        }
        mob.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        mob.setBaby(isBaby());
        mob.setNoAi(isNoAi());
        if (hasCustomName()) {
            mob.setCustomName(getCustomName());
            mob.setCustomNameVisible(isCustomNameVisible());
        }
        if (isPersistenceRequired()) {
            mob.setPersistenceRequired();
        }
        mob.setInvulnerable(isInvulnerable());
        if (transferInventory) {
            mob.setCanPickUpLoot(canPickUpLoot());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    mob.setItemSlot(slot, stack.copyAndClear());
                    mob.setDropChance(slot, getEquipmentDropChance(slot));
                }
            }
        }
        level.addFreshEntity(mob);
        if (isPassenger()) {
            Entity vehicle = getVehicle();
            stopRiding();
            mob.startRiding(vehicle, true);
        }
        discard();
        return mob;
    }

    public void setBaby(boolean baby) {
    }

    // ---- equipment --------------------------------------------------------------------------------------------------

    public void setDropChance(EquipmentSlot slot, float chance) {
        switch (slot.getType()) {
            case HAND -> handDropChances[slot.getIndex()] = chance;
            case HUMANOID_ARMOR -> armorDropChances[slot.getIndex()] = chance;
            case ANIMAL_ARMOR -> bodyArmorDropChance = chance;
        }
    }

    public float getEquipmentDropChance(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handDropChances[slot.getIndex()];
            case HUMANOID_ARMOR -> armorDropChances[slot.getIndex()];
            case ANIMAL_ARMOR -> bodyArmorDropChance;
        };
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            // Unlike Minecraft, this stub drops gear with a curse or enchantment that should stop
            // the drop, and keeps full durability on drops below certainty, where the real class
            // damages them at random.
            if (!stack.isEmpty() && chance != 0.0F && (recentlyHit || chance > 1.0F) && random.nextFloat() < chance) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected int getBaseExperienceReward() {
        return xpReward;
    }

    // ---- interaction and combat -------------------------------------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Unlike Minecraft, this stub skips the leash and name-tag or spawn-egg handling that the
        // real class runs before mobInteract, so those items do nothing on a mob here.
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = mobInteract(player, hand);
        return result;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean doHurtTarget(Entity target) {
        // Unlike Minecraft, this stub adds no enchantment damage or post-attack weapon effects
        // from the held item, so the hit deals only the attribute value.
        float damage = (float) attributeOr(Attributes.ATTACK_DAMAGE, 2.0);
        DamageSource source = damageSources().mobAttack(this);
        float knockback = (float) attributeOr(Attributes.ATTACK_KNOCKBACK, 0.0);
        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                float rad = getYRot() * (float) (Math.PI / 180.0);
                living.knockback(knockback * 0.5F, Mth.sin(rad), -Mth.cos(rad));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    public AABB getAttackBoundingBox() {
        // Unlike Minecraft, this stub uses only the mob's own box; the real class merges it with
        // its vehicle's box when riding, widening melee reach for mounted mobs.
        AABB box = getBoundingBox();
        return box.inflate(Math.sqrt(2.04F) - 0.6F, 0.0, Math.sqrt(2.04F) - 0.6F);
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getAttackBoundingBox().intersects(target.getBoundingBox());
    }

    // ---- home restriction -------------------------------------------------------------------------------------------

    public boolean isWithinRestriction() {
        return isWithinRestriction(blockPosition());
    }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    public void restrictTo(BlockPos pos, int distance) {
        restrictCenter = pos;
        restrictRadius = (float) distance;
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    public float getRestrictRadius() {
        return restrictRadius;
    }

    public void clearRestriction() {
        restrictRadius = -1.0F;
    }

    public boolean hasRestriction() {
        return restrictRadius != -1.0F;
    }

    // ---- sounds -----------------------------------------------------------------------------------------------------

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    // ---- tick -------------------------------------------------------------------------------------------------------

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level.isClientSide && tickCount % 5 == 0) {
            updateControlFlags();
        }
    }

    protected void updateControlFlags() {
        boolean notControlled = !(getControllingPassenger() instanceof Mob);
        // Unlike Minecraft, which clears JUMP for a mob riding a boat, this stub fixes the flag at
        // true, so a mob in a boat keeps its jump goals.
        boolean notInBoat = true;
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, notControlled);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.JUMP, notControlled && notInBoat);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK, notControlled);
    }

    /** Sensing, target and goal selectors, navigation, the mob's own step, then the move, look and jump controls. */
    @Override
    protected void serverAiStep() {
        noActionTime++;
        checkDespawn();
        if (isRemoved()) {
            return;
        }
        sensing.tick();
        int i = tickCount + getId();
        if (i % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    public boolean isSunBurnTick() {
        if (level.isDay() && !level.isClientSide) {
            float brightness = getLightLevelDependentMagicValue();
            BlockPos pos = BlockPos.containing(getX(), getEyeY(), getZ());
            // Unlike Minecraft, this stub does not count powder snow as protection, so a mob
            // standing in powder snow can still burn here.
            boolean wet = isInWaterRainOrBubble();
            return brightness > 0.5F && random.nextFloat() * 30.0F < (brightness - 0.4F) * 2.0F && !wet && level.canSeeSky(pos);
        }
        return false;
    }

    // ---- save -------------------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike Minecraft, this stub writes no equipment, drop chances, leash or death loot
        // table, so those are lost across a save and load.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot());
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", isLeftHanded());
        if (isNoAi()) {
            tag.putBoolean("NoAI", true);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Like the save above, this stub restores only these four values; equipment and drop
        // chances keep their constructor defaults after loading.
        super.readAdditionalSaveData(tag);
        if (tag.contains("CanPickUpLoot", Tag.TAG_BYTE)) {
            setCanPickUpLoot(tag.getBoolean("CanPickUpLoot"));
        }
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        setLeftHanded(tag.getBoolean("LeftHanded"));
        setNoAi(tag.getBoolean("NoAI"));
    }
}
