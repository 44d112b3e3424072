/*
 * A hostile mob that picks its weapon at spawn and attacks with a bow, a wand blast or in melee,
 * depending on what it holds. It collects dropped items into a nine-slot loot container, and turns
 * tame when it picks up items with trade value. Synched data carries the variant, anger and tamed
 * state to clients. On the server, tick decays anger and retargets the last attacker, while entity
 * events 16 to 19 drive client mumbling and particles. A player hitting one pech angers and
 * untames every other pech in a wide box around it, and tamed pechs open a menu when
 * right-clicked. State and loot persist in save data, and the loot is partly dropped on death.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import thaumcraft.api.aspects.Aspect;

/** Hostile creature with randomized weapons, ranged attacks and trading behaviour. */
public final class PechEntity extends Monster implements RangedAttackMob {

    /**
     * Variant shown in names; the setter clamps it to 0..2, and finalizeSpawn assigns 1 to wand
     * holders and 2 to bow holders.
     */
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.defineId(
            PechEntity.class, EntityDataSerializers.INT);
    /**
     * Remaining anger ticks: tick lowers it by one per server tick, becomeAngryAt refills it to
     * 400-799, and clients read it to show angry particles.
     */
    private static final EntityDataAccessor<Integer> ANGER = SynchedEntityData.defineId(
            PechEntity.class, EntityDataSerializers.INT);
    /**
     * Set when a trade-value pickup succeeds. It enables TradeGoal and the menu, disables the
     * player-avoid goal, and is cleared by becomeAngryAt.
     */
    private static final EntityDataAccessor<Boolean> TAMED = SynchedEntityData.defineId(
            PechEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Filled by pickupItem, saved under Loot, counted by removeWhenFarAway and dropped on death.
     */
    public final SimpleContainer loot = new SimpleContainer(9);

    /**
     * Read by TradeGoal, which runs only while it is true and resets it when stopping; this class
     * never sets it to true.
     */
    public boolean trading;
    /**
     * Mouth-motion value set by handleEntityEvent to PI or TWO_PI and multiplied by 0.75 every
     * tick, so from TWO_PI it falls below 1 after seven ticks.
     */
    public float mumble;
    /**
     * Last player that hurt this pech or a nearby one; tick retargets it while anger lasts. It is
     * not saved, so a reload keeps anger but forgets whom to chase.
     */
    private LivingEntity angryAt;
    /**
     * Counts retarget ticks so the charge sound replays only after a hundred of them.
     */
    private int chargecount;

    /**
     * ItemGotoGoal searches only on ticks whose count is a multiple of this.
     */
    private static final int GOLEM_DELAY = 5;

    public PechEntity(EntityType<? extends PechEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
        // Default main-hand drop chance; finalizeSpawn lowers it to 0.1 when the pech spawns with
        // a wand.
        this.setDropChance(EquipmentSlot.MAINHAND, 0.2f);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30D)
                .add(Attributes.ATTACK_DAMAGE, 6D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.ARMOR, 2D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TYPE, 0);
        builder.define(ANGER, 0);
        builder.define(TAMED, false);
    }

    public int variant() {
        return this.entityData.get(TYPE);
    }

    public void variant(int type) {
        // Out-of-range values are clamped, e.g. 5 becomes 2 and -1 becomes 0, so only the two
        // translated variant names or the default can be chosen.
        this.entityData.set(TYPE, Math.max(0, Math.min(2, type)));
    }

    public boolean tamed() {
        return this.entityData.get(TAMED);
    }

    public void tamed(boolean value) {
        this.entityData.set(TAMED, value);
    }

    public int anger() {
        return this.entityData.get(ANGER);
    }

    private void anger(int value) {
        // Clamped to 0..32767 so the short written by addAdditionalSaveData never wraps.
        this.entityData.set(ANGER, Math.max(0, Math.min(Short.MAX_VALUE, value)));
    }

    @Override
    protected net.minecraft.network.chat.Component getTypeName() {
        // Variant 0 keeps the entity type's own name; 1 and 2 use the keys entity.tc4modern.pech.1
        // and .2.
        return this.variant() == 0 ? super.getTypeName()
                : net.minecraft.network.chat.Component.translatable("entity.tc4modern.pech." + this.variant());
    }

    /** Whether the main hand holds the given item. */
    private boolean holding(net.minecraft.world.item.Item item) {
        return this.getMainHandItem().is(item);
    }

    private boolean holdingWand() {
        return this.getMainHandItem().getItem() instanceof BasicWandItem;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers go first: trading (1) outranks attacking (2), item hunting (3) and fleeing
        // players (4), and TradeGoal's MOVE flag pauses the movement goals while it runs.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new TradeGoal());
        // Bow goal attacks every 20 to 50 ticks within 15 blocks. The held-item checks split bow,
        // wand and everything else, so only one of the three attack goals can start.
        this.goalSelector.addGoal(2, new RangedAttackGoal(this, 0.6D, 20, 50, 15F) {
            @Override
            public boolean canUse() {
                return PechEntity.this.holding(Items.BOW) && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return PechEntity.this.holding(Items.BOW) && super.canContinueToUse();
            }
        });
        // Wand goal attacks more often, every 20 to 30 ticks; the shot itself comes from
        // performRangedAttack.
        this.goalSelector.addGoal(2, new RangedAttackGoal(this, 0.6D, 20, 30, 15F) {
            @Override
            public boolean canUse() {
                return PechEntity.this.holdingWand() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return PechEntity.this.holdingWand() && super.canContinueToUse();
            }
        });
        // Melee covers an empty hand and every item that is neither a bow nor a wand.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.6D, false) {
            @Override
            public boolean canUse() {
                return !PechEntity.this.holding(Items.BOW) && !PechEntity.this.holdingWand()
                        && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !PechEntity.this.holding(Items.BOW) && !PechEntity.this.holdingWand()
                        && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(3, new ItemGotoGoal());
        // Untamed pechs flee players within 8 blocks at speed factors 0.5 walking and 0.6
        // sprinting; taming switches this off.
        this.goalSelector.addGoal(4, new AvoidEntityGoal<>(this, Player.class, 8F, 0.5D, 0.6D) {
            @Override
            public boolean canUse() {
                return !PechEntity.this.tamed() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !PechEntity.this.tamed() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal(this, 0.5D));
        this.goalSelector.addGoal(9, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(9, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 3F, 1F));
        this.goalSelector.addGoal(10, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Mob.class, 8F));
        this.goalSelector.addGoal(11, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
        // Retaliates against whatever hurt this pech, while hurt separately spreads anger against
        // players to nearby pechs.
        this.targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this));
    }

    /** Stands still while trading. */
    private final class TradeGoal extends Goal {
        TradeGoal() {
            // Claiming MOVE and JUMP pauses movement goals that share those flags, so the pech
            // stays put for the trade.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Every condition must hold: alive, dry, tamed, on the ground, not knocked back this
            // tick, and trading set.
            return PechEntity.this.isAlive() && !PechEntity.this.isInWater() && PechEntity.this.tamed()
                    && PechEntity.this.onGround() && !PechEntity.this.hurtMarked && PechEntity.this.trading;
        }

        @Override
        public void start() {
            // Halts any path already in progress so the pech stops where it is.
            PechEntity.this.getNavigation().stop();
        }

        @Override
        public void stop() {
            // Clearing the flag keeps the goal from restarting until trading is set true again.
            PechEntity.this.trading = false;
        }
    }

    /** Goes to nearby dropped items it can pick up. */
    private final class ItemGotoGoal extends Goal {
        /**
         * Used for both the search box and the distance checks, whose squared form is 256.
         */
        private static final float RANGE = 16.0F;
        private ItemEntity target;
        /**
         * count throttles searching and repathing; failedPathFindingPenalty lengthens the repath
         * wait after paths that end away from the item.
         */
        private int count;
        private int failedPathFindingPenalty;

        ItemGotoGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Because || short-circuits, count only drops on every fifth tick, so a leftover count
            // delays the next search by that many five-tick steps.
            if (PechEntity.this.tickCount % GOLEM_DELAY > 0 || --this.count > 0) {
                return false;
            }
            this.target = null;
            double best = Double.MAX_VALUE;
            for (ItemEntity item : PechEntity.this.level().getEntitiesOfClass(ItemEntity.class,
                    PechEntity.this.getBoundingBox().inflate(RANGE))) {
                // Items flagged PechDrop in their persistent data are skipped, as are items
                // canPickup rejects.
                if (!PechEntity.this.canPickup(item.getItem()) || item.getPersistentData().getBoolean("PechDrop")) {
                    continue;
                }
                double distance = item.distanceToSqr(PechEntity.this);
                // The inflated box is square, so this check trims its corners to a 16-block sphere
                // and keeps the closest item.
                if (distance < best && distance <= RANGE * RANGE) {
                    best = distance;
                    this.target = item;
                }
            }
            return this.target != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Stops when the item is gone, the path is finished, or the item is 16 blocks or more
            // away.
            return this.target != null && this.target.isAlive() && !PechEntity.this.getNavigation().isDone()
                    && this.target.distanceToSqr(PechEntity.this) < RANGE * RANGE;
        }

        @Override
        public void start() {
            PechEntity.this.getNavigation().moveTo(this.target, 1.5D);
            // Zero count makes the first tick repath at once if the item is in sight.
            this.count = 0;
        }

        @Override
        public void stop() {
            this.target = null;
        }

        @Override
        public void tick() {
            PechEntity.this.getLookControl().setLookAt(this.target, 30.0F, 30.0F);
            // Repaths only with line of sight and after 4 to 7 ticks plus the penalty have passed.
            if (PechEntity.this.getSensing().hasLineOfSight(this.target) && --this.count <= 0) {
                this.count = this.failedPathFindingPenalty + 4 + PechEntity.this.random.nextInt(4);
                PechEntity.this.getNavigation().moveTo(this.target, 1.5D);
                var path = PechEntity.this.getNavigation().getPath();
                var node = path == null ? null : path.getEndNode();
                // A path ending within 1 block of the item (squared distance below 1) resets the
                // penalty, and any other path adds 10. E.g. after three bad paths the next wait is
                // 34 to 37 ticks.
                this.failedPathFindingPenalty = node != null && this.target.distanceToSqr(node.x, node.y, node.z) < 1 ? 0
                        : this.failedPathFindingPenalty + 10;
            }

            // Within squared distance 1.5 (about 1.22 blocks) of the item's base, the pech takes
            // it. pickupItem works on a copy, so the entity is replaced by the remainder or
            // discarded when none is left.
            if (PechEntity.this.distanceToSqr(this.target.getX(), this.target.getBoundingBox().minY,
                    this.target.getZ()) <= 1.5D) {
                this.count = 0;
                int before = this.target.getItem().getCount();
                var rest = PechEntity.this.pickupItem(this.target.getItem().copy());
                if (rest.isEmpty()) {
                    this.target.discard();
                } else {
                    this.target.setItem(rest);
                }
                // Comparing counts plays the pickup sound only when something was actually taken,
                // including the single item a trade consumes.
                if (rest.getCount() != before) {
                    this.target.playSound(SoundEvents.ITEM_PICKUP, 0.2F,
                            ((PechEntity.this.random.nextFloat() - PechEntity.this.random.nextFloat()) * 0.7F + 1.0F) * 2.0F);
                }
            }
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data) {
        // Equipment is rolled after the superclass, and the result picks the variant. A wand gives
        // 1 and a 0.1 drop chance, a bow gives 2, and any non-wand item gets difficulty-based
        // enchantments.
        data = super.finalizeSpawn(level, difficulty, reason, data);
        this.populateDefaultEquipmentSlots(this.random, difficulty);
        var held = this.getMainHandItem();
        if (held.getItem() instanceof BasicWandItem) {
            this.variant(1);
            this.setDropChance(EquipmentSlot.MAINHAND, 0.1F);
        } else if (!held.isEmpty()) {
            if (held.is(Items.BOW)) {
                this.variant(2);
            }
            this.populateDefaultEquipmentEnchantments(level, this.random, difficulty);
        }
        // Pickup chance is 0.75 times the difficulty's special multiplier, e.g. a multiplier of
        // 0.5 gives 37.5%.
        this.setCanPickUpLoot(this.random.nextFloat() < 0.75F * difficulty.getSpecialMultiplier());
        return data;
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        super.populateDefaultEquipmentSlots(random, difficulty);
        net.minecraft.world.item.Item item;
        // Of 20 outcomes, 2 give a wand, 5 give a bow, 7 give a single tool, sword or rod, and the
        // other 6 leave the hand as the superclass set it.
        switch (random.nextInt(20)) {
            case 0, 12 -> item = null;
            case 1 -> item = Items.STONE_SWORD;
            case 2, 4, 10, 11, 13 -> item = Items.BOW;
            case 3 -> item = Items.STONE_AXE;
            case 5 -> item = Items.IRON_SWORD;
            case 6 -> item = Items.IRON_AXE;
            case 7 -> item = Items.FISHING_ROD;
            case 8 -> item = Items.STONE_PICKAXE;
            case 9 -> item = Items.IRON_PICKAXE;
            default -> item = Items.AIR;
        }
        // null marks the wand roll and AIR marks no change, since only other items overwrite the
        // main hand.
        if (item == null) {
            // The wand has iron caps and a wood rod, carries the pech focus, and gets 2 to 7
            // earth, entropy and water vis and 0 to 3 each of air, fire and order.
            var wand = WandParts.make(WandParts.CAPS.get("iron"), WandParts.RODDEFS.get("wood"));
            FociContent.setFocus(wand, new ItemStack(PechContent.FOCUS.get()));
            WandData.add(wand, Aspect.EARTH, 2 + random.nextInt(6), true);
            WandData.add(wand, Aspect.ENTROPY, 2 + random.nextInt(6), true);
            WandData.add(wand, Aspect.WATER, 2 + random.nextInt(6), true);
            WandData.add(wand, Aspect.AIR, random.nextInt(4), true);
            WandData.add(wand, Aspect.FIRE, random.nextInt(4), true);
            WandData.add(wand, Aspect.ORDER, random.nextInt(4), true);
            this.setItemSlot(EquipmentSlot.MAINHAND, wand);
        } else if (item != Items.AIR) {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        // A held bow fires an arrow and variant 1 casts a blast. Any other pech only swings.
        if (this.holding(Items.BOW)) {
            var weapon = this.getMainHandItem();
            var arrow = net.minecraft.world.entity.projectile.ProjectileUtil.getMobArrow(this,
                    new ItemStack(Items.ARROW), power, weapon);
            // Aim rises by 20% of the horizontal distance to offset arrow drop. Inaccuracy is 14
            // minus 4 per difficulty id, e.g. 10 on easy (id 1) and 2 on hard (id 3).
            double dx = target.getX() - this.getX();
            double dy = target.getEyeY() - 0.7D - arrow.getY();
            double dz = target.getZ() - this.getZ();
            arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F,
                    14 - this.level().getDifficulty().getId() * 4);
            this.playSound(SoundEvents.ARROW_SHOOT, 1.0F, 1.0F / (this.random.nextFloat() * 0.4F + 0.8F));
            this.level().addFreshEntity(arrow);
        } else if (this.variant() == 1) {
            // The last constructor argument is true for about one shot in ten. Aim leads the
            // target by one tick of horizontal motion and adds a 10% arc.
            var blast = new PechBlast(this.level(), this, 1, 0, this.random.nextFloat() < 0.1F);
            var motion = target.getDeltaMovement();
            double dx = target.getX() + motion.x - this.getX();
            double dy = target.getY() + target.getEyeHeight() - 1.5D - this.getY();
            double dz = target.getZ() + motion.z - this.getZ();
            blast.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.1D, dz, 1.5F, 4.0F);
            this.playSound(sound("ice"), 0.4F, 1.0F + this.random.nextFloat() * 0.1F);
            this.level().addFreshEntity(blast);
        }
        // Every call swings the arm, even when no projectile was fired.
        this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /**
     * Creates a variable-range event for the id from AlchemyContent.id each time it is called.
     */
    static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(AlchemyContent.id(name));
    }

    @Override
    protected float getSoundVolume() {
        return 0.4F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return sound("pech_idle");
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return sound("pech_hit");
    }

    @Override
    protected SoundEvent getDeathSound() {
        return sound("pech_death");
    }

    @Override
    public void playAmbientSound() {
        // On the server, if another pech is within 4 blocks horizontally and 2 vertically, there
        // is a one-in-three chance of trade chatter with event 17, skipping the usual idle sound.
        // Otherwise event 16 is sent before the usual sound.
        if (!this.level().isClientSide) {
            if (this.random.nextInt(3) == 0
                    && !this.level().getEntitiesOfClass(PechEntity.class,
                            this.getBoundingBox().inflate(4.0D, 2.0D, 4.0D),
                            other -> other != this).isEmpty()) {
                this.level().broadcastEntityEvent(this, (byte) 17);
                this.playSound(sound("pech_trade"), this.getSoundVolume(), this.getVoicePitch());
                return;
            }
            this.level().broadcastEntityEvent(this, (byte) 16);
        }
        super.playAmbientSound();
    }

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            // 16 starts a short mumble and 17 a long one, 18 shows taming particles, and 19 shows
            // anger particles with a long mumble.
            case 16 -> this.mumble = Mth.PI;
            case 17 -> this.mumble = Mth.TWO_PI;
            case 18 -> this.villagerParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, 5);
            case 19 -> {
                this.villagerParticles(net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER, 5);
                this.mumble = Mth.TWO_PI;
            }
            default -> super.handleEntityEvent(id);
        }
    }

    private void villagerParticles(net.minecraft.core.particles.SimpleParticleType type, int count) {
        // Particles scatter across twice the box width around the centre, from half a block up to
        // half a block above the top, with small Gaussian drift.
        float w = this.getBbWidth();
        float h = this.getBbHeight();
        for (int i = 0; i < count; ++i) {
            this.level().addParticle(type,
                    this.getX() + this.random.nextFloat() * w * 2.0F - w,
                    this.getY() + 0.5D + this.random.nextFloat() * h,
                    this.getZ() + this.random.nextFloat() * w * 2.0F - w,
                    this.random.nextGaussian() * 0.02D, this.random.nextGaussian() * 0.02D,
                    this.random.nextGaussian() * 0.02D);
        }
    }

    public static boolean canSpawn(EntityType<PechEntity> type, ServerLevelAccessor level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        // Requires ManaPodBlock.magical to accept the position, normal monster spawn rules, and
        // fewer than four pechs in a box reaching 16 blocks out from the position.
        return ManaPodBlock.magical(level, pos)
                && Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                && level.getLevel().getEntitiesOfClass(PechEntity.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(16D)).size() < 4;
    }

    @Override
    public void tick() {
        // Decays on both sides, but only handleEntityEvent sets it above zero.
        if (this.mumble > 0.0F) {
            this.mumble *= 0.75F;
        }
        if (!this.level().isClientSide) {
            // Anger drops one per server tick, so a fresh 400 to 799 lasts 20 to 40 seconds.
            if (this.anger() > 0) {
                this.anger(this.anger() - 1);
            }
            // While still angry and untargeted, the pech chases the living last attacker. On the
            // first such tick chargecount is 0, so the charge sound plays and the count becomes
            // 100, and each such tick also sends event 17.
            if (this.anger() > 0 && this.getTarget() == null && this.angryAt != null && this.angryAt.isAlive()) {
                this.setTarget(this.angryAt);
                if (this.chargecount > 0) {
                    this.chargecount--;
                }
                if (this.chargecount == 0) {
                    this.chargecount = 100;
                    this.playSound(sound("pech_charge"), this.getSoundVolume(), this.getVoicePitch());
                }
                this.level().broadcastEntityEvent(this, (byte) 17);
            }
        } else {
            // Client-only ambience: one chance in 15 per tick of an angry particle while angry,
            // and one in 25 of a happy particle while tamed.
            if (this.random.nextInt(15) == 0 && this.anger() > 0) {
                this.villagerParticles(net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER, 1);
            }
            if (this.random.nextInt(25) == 0 && this.tamed()) {
                this.villagerParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, 1);
            }
        }
        super.tick();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Heals 1 health every 40 ticks, so an empty 30-health bar refills in 60 seconds.
        if (this.tickCount % 40 == 0) {
            this.heal(1);
        }
    }

    public boolean canPickup(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Untamed pechs accept any item with positive trade value. Otherwise a stack fits only if
        // the first empty slot or a matching stack with room for all of it comes first in slot
        // order.
        if (!this.tamed() && PechTrades.value(stack) > 0) {
            return true;
        }
        for (int i = 0; i < this.loot.getContainerSize(); i++) {
            var held = this.loot.getItem(i);
            if (held.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(stack, held)
                    && stack.getCount() + held.getCount() <= held.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    public ItemStack pickupItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return stack;
        }
        if (!this.tamed() && PechTrades.value(stack) > 0) {
            // Taming chance is the item's value in tenths, e.g. value 3 tames 30% of the time and
            // 10 or more always tames. One item is consumed per pickup and the rest is returned.
            if (this.random.nextInt(10) < PechTrades.value(stack)) {
                this.tamed(true);
                this.level().broadcastEntityEvent(this, (byte) 18);
            }
            stack.shrink(1);
            return stack;
        }
        // The first pass tops up matching partial stacks, e.g. 40 into a 50 of max 64 moves 14 and
        // leaves 26. The second pass puts the remainder into the first empty slot.
        for (int i = 0; i < this.loot.getContainerSize() && !stack.isEmpty(); i++) {
            var held = this.loot.getItem(i);
            if (!held.isEmpty() && held.getCount() < held.getMaxStackSize()
                    && ItemStack.isSameItemSameComponents(stack, held)) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < this.loot.getContainerSize() && !stack.isEmpty(); i++) {
            if (this.loot.getItem(i).isEmpty()) {
                this.loot.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        // Notifies the container's listeners, such as an open menu, after any change.
        this.loot.setChanged();
        return stack;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Sneaking or holding a name tag takes the default path, so a tag can still be used on a
        // tamed pech.
        if (player.isShiftKeyDown() || player.getItemInHand(hand).is(Items.NAME_TAG)) {
            return super.mobInteract(player, hand);
        }
        if (this.tamed()) {
            if (player instanceof ServerPlayer serverPlayer) {
                // Only a server player opens the menu, and the buffer carries this entity's id.
                // Both sides then report success so the client does not try other interactions.
                serverPlayer.openMenu(
                        new SimpleMenuProvider((id, inventory, p) -> new PechMenu(id, inventory, this),
                                this.getDisplayName()),
                        (java.util.function.Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeInt(this.getId()));
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    private void becomeAngryAt(LivingEntity attacker) {
        this.angryAt = attacker;
        // The event-19 effect and charge sound play only when the pech was not already angry.
        // Every call resets anger to 400-799 and removes taming, so hitting a tamed pech ends
        // trading.
        if (this.anger() <= 0) {
            this.level().broadcastEntityEvent(this, (byte) 19);
            this.playSound(sound("pech_charge"), this.getSoundVolume(), this.getVoicePitch());
        }
        this.setTarget(attacker);
        this.anger(400 + this.random.nextInt(400));
        this.tamed(false);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.isInvulnerableTo(source)) {
            return false;
        }
        // Only player damage on the server spreads anger: every other pech in a box inflated 32,
        // 16 and 32 blocks turns on the player, then this one does. This happens before super.hurt
        // is applied.
        if (!this.level().isClientSide && source.getEntity() instanceof Player player) {
            for (PechEntity other : this.level().getEntitiesOfClass(PechEntity.class,
                    this.getBoundingBox().inflate(32D, 16D, 32D), other -> other != this)) {
                other.becomeAngryAt(player);
            }
            this.becomeAngryAt(player);
        }
        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Anger's clamp keeps the short cast exact. Every slot gets an entry with its index, but
        // an Item tag only when the slot holds something.
        tag.putByte("PechType", (byte) this.variant());
        tag.putShort("Anger", (short) this.anger());
        tag.putBoolean("Tamed", this.tamed());
        ListTag inventory = new ListTag();
        for (int i = 0; i < this.loot.getContainerSize(); i++) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            if (!this.loot.getItem(i).isEmpty()) {
                entry.put("Item", this.loot.getItem(i).save(this.registryAccess()));
            }
            inventory.add(entry);
        }
        tag.put("Loot", inventory);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing PechType keeps the current variant, while missing Anger and Tamed read as 0
        // and false. Type 10 selects compound entries; slots outside 0..8 or entries without Item
        // stay empty after the clear.
        if (tag.contains("PechType")) {
            this.variant(tag.getInt("PechType"));
        }
        this.anger(tag.getInt("Anger"));
        this.tamed(tag.getBoolean("Tamed"));
        this.loot.clearContent();
        ListTag inventory = tag.getList("Loot", 10);
        for (int i = 0; i < inventory.size(); ++i) {
            CompoundTag entry = inventory.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < this.loot.getContainerSize() && entry.contains("Item")) {
                this.loot.setItem(slot, ItemStack.parseOptional(this.registryAccess(), entry.getCompound("Item")));
            }
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance despawning is allowed only while fewer than five slots hold items, so a
        // well-stocked pech stays.
        int stacks = 0;
        for (int i = 0; i < this.loot.getContainerSize(); i++) {
            if (!this.loot.getItem(i).isEmpty()) {
                stacks++;
            }
        }
        return stacks < 5;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Looting level of a living killer, otherwise 0.
        int looting = source.getEntity() instanceof LivingEntity killer
                ? net.minecraft.world.item.enchantment.EnchantmentHelper.getEnchantmentLevel(
                        level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                                .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.LOOTING), killer)
                : 0;
        for (int i = 0; i < this.loot.getContainerSize(); i++) {
            // Each stored stack drops whole with an 88% chance.
            if (!this.loot.getItem(i).isEmpty() && level.random.nextFloat() < 0.88F) {
                this.spawnAtLocation(this.loot.getItem(i).copy(), 1.5F);
            }
        }
        var primals = Aspect.getPrimalAspects();
        // Makes 1 + looting rolls, each a coin flip for one bean of a random primal aspect. E.g.
        // looting 2 gives three rolls and 1.5 beans on average.
        for (int i = 0; i < 1 + looting; i++) {
            if (this.random.nextBoolean()) {
                this.spawnAtLocation(ManaBeanItem.of(primals.get(this.random.nextInt(primals.size())), 1), 1.5F);
            }
        }
        // Coin chance is (1 + looting) in 10, e.g. 30% at looting 2.
        if (level.random.nextInt(10) < 1 + looting) {
            this.spawnAtLocation(PechTrades.mod("coin"), 1.5F);
        }
        // Needs a recent player hit, and then succeeds on 5 + looting of the 200 outcomes, e.g.
        // 2.5% without looting.
        if (recentlyHit && this.random.nextInt(200) - looting < 5) {
            this.spawnAtLocation(new ItemStack(BasicsContent.KNOWLEDGE_FRAGMENT.get()), 1.5F);
        }
        super.dropCustomDeathLoot(level, source, recentlyHit);
    }
}
