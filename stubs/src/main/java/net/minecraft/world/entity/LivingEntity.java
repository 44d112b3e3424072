// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Health and max health from attributes; damage goes through {@code LivingIncomingDamageEvent}, invulnerability frames, armour
 * ({@link #getDamageAfterArmorAbsorb}), resistance, absorption and {@code LivingDamageEvent.Post}; death posts
 * {@code LivingDeathEvent}, drops the loot table, custom loot and equipment through {@code LivingDropsEvent}. Effects tick every
 * tick; equipment changes apply the items' attribute modifiers; {@link #travel} walks with friction and gravity.
 */
public abstract class LivingEntity extends Entity {
    public static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BYTE);
    public static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Integer> DATA_ARROW_COUNT_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Optional<BlockPos>> SLEEPING_POS_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    public static final int LIVING_ENTITY_FLAG_IS_USING = 1;
    public static final int LIVING_ENTITY_FLAG_OFF_HAND = 2;
    public static final int LIVING_ENTITY_FLAG_SPIN_ATTACK = 4;

    public final AttributeMap attributes;
    public final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    public final NonNullList<ItemStack> handItems = NonNullList.withSize(2, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armorItems = NonNullList.withSize(4, ItemStack.EMPTY);
    public ItemStack bodyArmorItem = ItemStack.EMPTY;
    public final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float attackAnim, oAttackAnim;
    public int hurtTime;
    public int hurtDuration;
    public float hurtDir;
    public int deathTime;
    public float lastHurt;
    public boolean dead;
    public Player lastHurtByPlayer;
    public int lastHurtByPlayerTime;
    public LivingEntity lastHurtByMob;
    public int lastHurtByMobTimestamp;
    public LivingEntity lastHurtMob;
    public int lastHurtMobTimestamp;
    public DamageSource lastDamageSource;
    public long lastDamageStamp;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    public boolean jumping;
    public int noJumpDelay;
    public int noActionTime;
    public float speed;
    public float absorptionAmount;
    public ItemStack useItem = ItemStack.EMPTY;
    public int useItemRemaining;
    public boolean effectsDirty = true;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(supplierFor(type));
        setHealth(getMaxHealth());
        this.maxUpStep = 0.6F;
        this.blocksBuilding = true;
        this.yRot = (float) (Math.random() * 360.0);
        this.yHeadRot = this.yRot;
        this.yBodyRot = this.yRot;
    }

    /** The attribute supplier registered for the type (mod types through the creation event, vanilla types from their classes). */
    @SuppressWarnings("unchecked")
    public static AttributeSupplier supplierFor(EntityType<?> type) {
        AttributeSupplier supplier = DefaultAttributes.SUPPLIERS.get(type);
        if (supplier == null) {
            supplier = standin.VanillaEntities.attributes(type);
        }
        // Holds the hurt-flash visuals that the game applies from its damage packet.
        return supplier != null ? supplier : DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        builder.define(DATA_HEALTH_ID, 1.0F);
        builder.define(DATA_ARROW_COUNT_ID, 0);
        builder.define(SLEEPING_POS_ID, Optional.empty());
    }

    // ---- attributes -------------------------------------------------------------------------------------------------

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    /** The attribute's value, or {@code fallback} when the entity's supplier lacks it. */
    public double attributeOr(Holder<Attribute> attribute, double fallback) {
        AttributeInstance instance = attributes.hasAttribute(attribute) ? attributes.getInstance(attribute) : null;
        return instance != null ? instance.getValue() : fallback;
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public float getMaxHealth() {
        // When the supplier lacks max health this stub falls back to 20, unlike the game, where
        // reading an attribute the entity does not have throws.
        return (float) attributeOr(Attributes.MAX_HEALTH, 20.0);
    }

    public void heal(float amount) {
        float health = getHealth();
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        absorptionAmount = Mth.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public float getMaxAbsorption() {
        return (float) attributeOr(Attributes.MAX_ABSORPTION, 0.0);
    }

    public int getArmorValue() {
        return Mth.floor(attributeOr(Attributes.ARMOR, 0.0));
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getScale() {
        return (float) attributeOr(Attributes.SCALE, 1.0);
    }

    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    @Override
    public float maxUpStep() {
        return (float) attributeOr(Attributes.STEP_HEIGHT, maxUpStep);
    }

    @Override
    protected double getDefaultGravity() {
        return attributeOr(Attributes.GRAVITY, 0.08);
    }

    public boolean isBaby() {
        return false;
    }

    /**
     * This stub always gives false, unlike the game, which decides by the entity type's tag for
     * inverted healing and harm.
     */
    public boolean isInvertedHealAndHarm() {
        return false;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    public boolean isAffectedByPotions() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    public int getArrowCount() {
        return entityData.get(DATA_ARROW_COUNT_ID);
    }

    public void setArrowCount(int count) {
        entityData.set(DATA_ARROW_COUNT_ID, count);
    }

    public boolean isSleeping() {
        return entityData.get(SLEEPING_POS_ID).isPresent();
    }

    public Optional<BlockPos> getSleepingPos() {
        return entityData.get(SLEEPING_POS_ID);
    }

    public void stopSleeping() {
        entityData.set(SLEEPING_POS_ID, Optional.empty());
    }

    public boolean onClimbable() {
        if (isSpectator()) {
            return false;
        }
        // Only the climbable block tag counts here; the game also lets an open trapdoor above a
        // ladder act as a ladder, and NeoForge lets blocks decide through their own ladder hook.
        return getInBlockState().is(BlockTags.CLIMBABLE);
    }

    public boolean isBlocking() {
        // This stub always gives false, unlike the game, which reports blocking while a
        // shield-like item is in use.
        return false;
    }

    // ---- rotation ---------------------------------------------------------------------------------------------------

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public float getVisualRotationYInDegrees() {
        return yBodyRot;
    }

    // ---- equipment --------------------------------------------------------------------------------------------------

    public Iterable<ItemStack> getArmorSlots() {
        return armorItems;
    }

    public Iterable<ItemStack> getHandSlots() {
        return handItems;
    }

    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> all = new ArrayList<>();
        getHandSlots().forEach(all::add);
        getArmorSlots().forEach(all::add);
        return all;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems.get(slot.getIndex());
            case HUMANOID_ARMOR -> armorItems.get(slot.getIndex());
            case ANIMAL_ARMOR -> bodyArmorItem;
        };
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armorItems.set(slot.getIndex(), stack);
            case ANIMAL_ARMOR -> bodyArmorItem = stack;
        }
    }

    public boolean hasItemInSlot(EquipmentSlot slot) {
        return !getItemBySlot(slot).isEmpty();
    }

    public HumanoidArm getMainArm() {
        // The game declares this method abstract for subclasses to supply; this stub always
        // answers the right arm.
        return HumanoidArm.RIGHT;
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isHolding(Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        EquipmentSlot slot = stack.getEquipmentSlot();
        if (slot != null) {
            return slot;
        }
        // Only the stack's own slot is consulted before falling back to the main hand; the game
        // also checks the item's equippable slot before that fallback.
        return EquipmentSlot.MAINHAND;
    }

    @Override
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    /** Applies the attribute modifiers of equipment that changed since the last check (the game does this every tick). */
    public void detectEquipmentUpdates() {
        // No equipment-change event is posted and nothing is synced to clients, unlike NeoForge's
        // game, which posts one for each changed slot.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) {
                continue;
            }
            if (!before.isEmpty()) {
                before.forEachModifier(slot, (attribute, modifier) -> {
                    AttributeInstance instance = getAttribute(attribute);
                    if (instance != null) {
                        instance.removeModifier(modifier.id());
                    }
                });
            }
            if (!now.isEmpty()) {
                now.forEachModifier(slot, (attribute, modifier) -> {
                    AttributeInstance instance = getAttribute(attribute);
                    if (instance != null) {
                        instance.removeModifier(modifier.id());
                        instance.addTransientModifier(modifier);
                    }
                });
            }
            lastEquipment.put(slot, now.copy());
        }
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    // ---- hands: swinging and using ----------------------------------------------------------------------------------

    public void swing(InteractionHand hand) {
        // This overload passes false, so the arm swing is never echoed to the swinging entity
        // itself.
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
            // The updateSelf flag is ignored, and the swing goes out as entity event 0 or 1 rather
            // than as the game's animate packet.
            if (level instanceof ServerLevel) {
                level.broadcastEntityEvent(this, hand == InteractionHand.MAIN_HAND ? (byte) 0 : (byte) 1);
            }
        }
    }

    public int getCurrentSwingDuration() {
        // This stub always gives 6 ticks, unlike the game, which shortens the swing under Haste
        // and lengthens it under Mining Fatigue.
        return 6;
    }

    public void updateSwingTime() {
        int duration = getCurrentSwingDuration();
        if (swinging) {
            swingTime++;
            if (swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / (float) duration;
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) {
            d++;
        }
        return oAttackAnim + d * partialTick;
    }

    /**
     * The server reads the using flag, as the game does, so the item is still in use on the tick its time runs out and
     * completes; the client side (which sets no flag of its own) goes by its use time.
     */
    public boolean isUsingItem() {
        if (!level.isClientSide) {
            return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & LIVING_ENTITY_FLAG_IS_USING) != 0;
        }
        return !useItem.isEmpty() && useItemRemaining > 0;
    }

    public InteractionHand getUsedItemHand() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & LIVING_ENTITY_FLAG_OFF_HAND) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            int duration = stack.getUseDuration(this);
            // No item-use start event is posted, so nothing can cancel the use or change its
            // duration, unlike NeoForge's game.
            if (duration <= 0) {
                return;
            }
            useItem = stack;
            useItemRemaining = duration;
            if (!level.isClientSide) {
                setLivingEntityFlag(LIVING_ENTITY_FLAG_IS_USING, true);
                setLivingEntityFlag(LIVING_ENTITY_FLAG_OFF_HAND, hand == InteractionHand.OFF_HAND);
            }
        }
    }

    public void setLivingEntityFlag(int flag, boolean set) {
        byte b = entityData.get(DATA_LIVING_ENTITY_FLAGS);
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (set ? b | flag : b & ~flag));
    }

    public void updatingUsingItem() {
        if (isUsingItem()) {
            if (ItemStack.isSameItem(getItemInHand(getUsedItemHand()), useItem)) {
                useItem = getItemInHand(getUsedItemHand());
                // No item-use tick event is posted, so listeners cannot alter the remaining time
                // as they can in NeoForge's game.
                useItem.onUseTick(level, this, useItemRemaining);
                if (--useItemRemaining == 0 && !level.isClientSide && !useItem.useOnRelease()) {
                    completeUsingItem();
                }
            } else {
                stopUsingItem();
            }
        }
    }

    public void completeUsingItem() {
        if (level.isClientSide && !isUsingItem()) {
            return;
        }
        InteractionHand hand = getUsedItemHand();
        if (!useItem.equals(getItemInHand(hand))) {
            releaseUsingItem();
            return;
        }
        if (!useItem.isEmpty() && isUsingItem()) {
            ItemStack copy = useItem.copy();
            ItemStack result = useItem.finishUsingItem(level, this);
            LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, copy, getUseItemRemainingTicks(), result);
            NeoForge.EVENT_BUS.post(event);
            result = event.getResultStack();
            if (result != useItem) {
                setItemInHand(hand, result);
            }
            stopUsingItem();
        }
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            // No item-use stop event is posted, so the release cannot be cancelled as it can in
            // NeoForge's game.
            useItem.releaseUsing(level, this, getUseItemRemainingTicks());
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        if (!level.isClientSide) {
            setLivingEntityFlag(LIVING_ENTITY_FLAG_IS_USING, false);
            setLivingEntityFlag(LIVING_ENTITY_FLAG_OFF_HAND, false);
        }
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Eating: the food's effects apply and one item is used up (players also fill their food data). */
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        // No eating sound or game event is made here, unlike the game.
        if (!level.isClientSide) {
            for (var possible : properties.effects()) {
                if (random.nextFloat() < possible.probability()) {
                    addEffect(possible.effect());
                }
            }
        }
        food.consume(1, this);
        return food;
    }

    public ItemStack eat(Level level, ItemStack food) {
        var properties = food.getFoodProperties(this);
        return properties != null ? eat(level, food, properties) : food;
    }

    // ---- effects ----------------------------------------------------------------------------------------------------

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // No effect events are posted when an effect is checked or added, so listeners cannot veto
        // or observe it, unlike NeoForge's game.
        if (!canBeAffected(effect)) {
            return false;
        }
        MobEffectInstance existing = activeEffects.get(effect.getEffect());
        if (existing == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            effect.onEffectAdded(this);
            return true;
        }
        if (existing.update(effect)) {
            onEffectUpdated(existing, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) {
            return;
        }
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old == null) {
            onEffectAdded(effect, source);
        } else {
            onEffectUpdated(effect, true, source);
        }
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        if (isInvertedHealAndHarm() && (effect.is(MobEffects.REGENERATION) || effect.is(MobEffects.POISON))) {
            return false;
        }
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        effectsDirty = true;
        if (!level.isClientSide) {
            effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
            effect.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean forced, Entity source) {
        effectsDirty = true;
        if (forced && !level.isClientSide) {
            MobEffect value = effect.getEffect().value();
            value.removeAttributeModifiers(this);
            value.addAttributeModifiers(this, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effectsDirty = true;
        if (!level.isClientSide) {
            effect.getEffect().value().removeAttributeModifiers(this);
        }
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed != null) {
            onEffectRemoved(removed);
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (level.isClientSide) {
            return false;
        }
        boolean any = false;
        for (Holder<MobEffect> effect : new ArrayList<>(activeEffects.keySet())) {
            any |= removeEffect(effect);
        }
        return any;
    }

    protected void tickEffects() {
        for (Holder<MobEffect> key : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance effect = activeEffects.get(key);
            if (effect == null) {
                continue;
            }
            if (!effect.tick(this, () -> onEffectUpdated(effect, true, null))) {
                // An expired effect is removed without the expiry event NeoForge's game posts.
                if (!level.isClientSide && activeEffects.get(key) == effect) {
                    activeEffects.remove(key);
                    onEffectRemoved(effect);
                }
            }
        }
    }

    // ---- damage -----------------------------------------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level.isClientSide || isDeadOrDying()) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        if (isSleeping()) {
            stopSleeping();
        }
        noActionTime = 0;
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, container);
        if (NeoForge.EVENT_BUS.post(incoming).isCanceled()) {
            return false;
        }
        amount = Math.max(0.0F, container.getNewDamage());
        walkAnimation.setSpeed(1.5F);
        // The game's shield-block event and the blocker's knockback are absent; a blocked hit is
        // simply zeroed.
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            amount = 0.0F;
        }
        // The game's extra damage to freeze-sensitive types and the 0.75 reduction with helmet
        // wear for helmet-damaging sources are absent.
        boolean fresh = true;
        if (invulnerableTime > 10.0F && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt, container);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.is(DamageTypeTags.NO_ANGER)) {
                setLastHurtByMob(living);
            }
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            } else if (attacker instanceof TamableAnimal tame && tame.isTame()) {
                lastHurtByPlayerTime = 100;
                LivingEntity owner = tame.getOwner();
                lastHurtByPlayer = owner instanceof Player p ? p : null;
            }
        }
        if (fresh) {
            // The hurt flash goes out as entity event 2, which handleEntityEvent replays, in place
            // of the game's separate damage packet.
            level.broadcastEntityEvent(this, (byte) 2);
            if (!source.is(DamageTypeTags.NO_IMPACT)) {
                markHurt();
            }
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                Vec3 from = source.getSourcePosition();
                if (from != null) {
                    double dx = from.x - getX();
                    double dz = from.z - getZ();
                    while (dx * dx + dz * dz < 1.0E-4) {
                        dx = (Math.random() - Math.random()) * 0.01;
                        dz = (Math.random() - Math.random()) * 0.01;
                    }
                    knockback(0.4, dx, dz);
                    hurtDir = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI - getYRot());
                }
            }
        }
        // No totem check is made before dying, unlike the game, where a held totem can prevent the
        // death.
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (fresh && death != null) {
                playSound(death, getSoundVolume(), getVoicePitch());
            }
            die(source);
        } else if (fresh) {
            playHurtSound(source);
        }
        lastDamageSource = source;
        lastDamageStamp = level.getGameTime();
        return fresh;
    }

    /**
     * This stub always gives false, unlike the game, which checks an active shield and the
     * direction the hit comes from.
     */
    public boolean isDamageSourceBlocked(DamageSource source) {
        return false;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        actuallyHurt(source, amount, new DamageContainer(source, amount));
    }

    /**
     * No combat tracker entry, statistic or damage game event is recorded, unlike the game.
     */
    protected void actuallyHurt(DamageSource source, float amount, DamageContainer container) {
        if (isInvulnerableTo(source)) {
            return;
        }
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        container.setNewDamage(afterAbsorption);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        afterAbsorption = container.getNewDamage();
        if (afterAbsorption > 0.0F) {
            setHealth(getHealth() - afterAbsorption);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    /** Armour: the damage left after armour points and toughness, as the game's combat rules compute it. */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            hurtArmor(source, damage);
            float armor = getArmorValue();
            float toughness = (float) attributeOr(Attributes.ARMOR_TOUGHNESS, 0.0);
            float f = 2.0F + toughness / 4.0F;
            // The game also lets enchantments such as Breach change armour effectiveness at this
            // point; this stub does not.
            float effective = Mth.clamp(armor - damage / f, armor * 0.2F, 20.0F);
            damage *= 1.0F - effective / 25.0F;
        }
        return damage;
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float damage) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            return damage;
        }
        // The game also subtracts enchantment protection after resistance unless the source
        // bypasses enchantments; this stub applies resistance only.
        if (hasEffect(MobEffects.DAMAGE_RESISTANCE) && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            int level = (getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() + 1) * 5;
            damage = Math.max(damage * (25 - level) / 25.0F, 0.0F);
        }
        return damage;
    }

    protected void hurtArmor(DamageSource source, float damage) {
    }

    public void knockback(double strength, double x, double z) {
        // No knockback event is posted, so listeners cannot cancel or rescale the push, unlike
        // NeoForge's game.
        strength *= 1.0 - attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        if (strength > 0.0) {
            hasImpulse = true;
            Vec3 v = getDeltaMovement();
            while (x * x + z * z < 1.0E-5) {
                x = (Math.random() - Math.random()) * 0.01;
                z = (Math.random() - Math.random()) * 0.01;
            }
            Vec3 d = new Vec3(x, 0.0, z).normalize().scale(strength);
            setDeltaMovement(v.x / 2.0 - d.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - d.z);
        }
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // No fall event is posted and no fall or landing sound is played, unlike NeoForge's game.
        int damage = calculateFallDamage(distance, multiplier);
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    protected int calculateFallDamage(float distance, float multiplier) {
        // The game instead resets the fall distance while Slow Falling during travel and skips
        // types tagged as immune to fall damage.
        if (hasEffect(MobEffects.SLOW_FALLING)) {
            return 0;
        }
        double safe = attributeOr(Attributes.SAFE_FALL_DISTANCE, 3.0);
        double scale = attributeOr(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0);
        return Mth.ceil((distance - safe) * multiplier * scale);
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public DamageSource getLastDamageSource() {
        if (level.getGameTime() - lastDamageStamp > 40L) {
            lastDamageSource = null;
        }
        return lastDamageSource;
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) {
            return lastHurtByPlayer;
        }
        return lastHurtByMob;
    }

    /** The pick-up animation of {@code entity} flying to this one (nothing to do without a renderer). */
    public void take(Entity entity, int amount) {
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level) {
            return false;
        }
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) {
            return false;
        }
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- death ------------------------------------------------------------------------------------------------------

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        if (!isRemoved() && !dead) {
            Entity killer = source.getEntity();
            LivingEntity credit = getKillCredit();
            dead = true;
            // The game also awards kill score to the killer, stops sleeping and can spawn a wither
            // rose here; this stub does none of these.
            if (level instanceof ServerLevel serverLevel) {
                if (killer == null || killer.killedEntity(serverLevel, this)) {
                    dropAllDeathLoot(serverLevel, source);
                }
                level.broadcastEntityEvent(this, (byte) 3);
            }
            if (credit != null && credit != killer) {
                credit.setLastHurtMob(this);
            }
            setPose(Pose.DYING);
        }
    }

    /** Loot table, custom loot, equipment and experience; the items go through {@code LivingDropsEvent} before landing. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        captureDrops(new ArrayList<>());
        boolean recent = lastHurtByPlayerTime > 0;
        if (shouldDropLoot() && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            dropFromLootTable(source, recent);
            dropCustomDeathLoot(level, source, recent);
        }
        dropEquipment();
        dropExperience(source.getEntity());
        Collection<ItemEntity> drops = captureDrops(null);
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, recent);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
    }

    protected boolean shouldDropLoot() {
        return !isBaby();
    }

    public ResourceKey<LootTable> getLootTable() {
        return getType().getDefaultLootTable();
    }

    public long getLootTableSeed() {
        return 0L;
    }

    protected void dropFromLootTable(DamageSource source, boolean recent) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        ResourceKey<LootTable> key = getLootTable();
        if (key == null) {
            return;
        }
        LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(key);
        LootParams.Builder builder = new LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity());
        if (recent && lastHurtByPlayer != null) {
            builder = builder.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, lastHurtByPlayer).withLuck(lastHurtByPlayer.getLuck());
        }
        LootParams params = builder.create(LootContextParamSets.ENTITY);
        // The loot table seed is ignored here, whereas the game passes it, so a non-zero seed does
        // not fix the rolls.
        for (ItemStack stack : table.getRandomItems(params)) {
            spawnAtLocation(stack);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    protected void dropExperience(Entity killer) {
        if (level instanceof ServerLevel serverLevel && (isAlwaysExperienceDropper()
                || lastHurtByPlayerTime > 0 && shouldDropExperience() && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT))) {
            // No experience-drop event is posted and enchantments do not adjust the reward, unlike
            // NeoForge's game.
            ExperienceOrb.award(serverLevel, position(), getExperienceReward(serverLevel, killer));
        }
    }

    public int getExperienceReward(ServerLevel level, Entity killer) {
        return getBaseExperienceReward();
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    public boolean shouldDropExperience() {
        return !isBaby();
    }

    protected boolean isAlwaysExperienceDropper() {
        return false;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level.isClientSide && !isRemoved()) {
            level.broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    // ---- sounds -----------------------------------------------------------------------------------------------------

    protected SoundEvent getHurtSound(DamageSource source) {
        // This stub gives null, so entities are silent, unlike the game, which falls back to the
        // generic hurt sound.
        return null;
    }

    protected SoundEvent getDeathSound() {
        // This stub gives null, unlike the game, which falls back to the generic death sound.
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            // In this stub codes 0, 1 and 2 carry the arm swings and hurt flash, which the game
            // sends through their own packets.
            case 0 -> swing(InteractionHand.MAIN_HAND, true);
            case 1 -> swing(InteractionHand.OFF_HAND, true);
            case 2 -> {
                walkAnimation.setSpeed(1.5F);
                invulnerableTime = 20;
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            // The game also plays the death sound and runs death for non-players on event 3; this
            // stub only zeroes health.
            case 3 -> setHealth(0.0F);
            default -> super.handleEntityEvent(id);
        }
    }

    // ---- tick and movement ------------------------------------------------------------------------------------------

    @Override
    public void baseTick() {
        // Much of the game's base tick is absent, including world-border damage, freezing damage
        // and the bubble particles on drowning.
        oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive()) {
            if (isInWall()) {
                hurt(damageSources().inWall(), 1.0F);
            }
            if (isEyeInFluid(FluidTags.WATER) && !canBreatheUnderwater() && !hasEffect(MobEffects.WATER_BREATHING)) {
                setAirSupply(decreaseAirSupply(getAirSupply()));
                if (getAirSupply() == -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(increaseAirSupply(getAirSupply()));
            }
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0 && !(this instanceof net.minecraft.server.level.ServerPlayer)) {
            invulnerableTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        } else {
            lastHurtByPlayer = null;
        }
        if (lastHurtMob != null && !lastHurtMob.isAlive()) {
            lastHurtMob = null;
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            setLastHurtByMob(null);
        }
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Air always drops by one here, unlike the game, whose Oxygen Bonus attribute (Respiration)
     * can randomly skip the loss.
     */
    protected int decreaseAirSupply(int air) {
        return air - 1;
    }

    protected int increaseAirSupply(int air) {
        return Math.min(air + 4, getMaxAirSupply());
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!level.isClientSide) {
            detectEquipmentUpdates();
        }
        if (!isRemoved()) {
            aiStep();
        }
        double dx = getX() - xo;
        double dz = getZ() - zo;
        if (dx * dx + dz * dz > 0.0025F) {
            float target = (float) Mth.atan2(dz, dx) * (180.0F / (float) Math.PI) - 90.0F;
            yBodyRot += Mth.wrapDegrees(target - yBodyRot) * 0.3F;
        }
        float headDiff = Mth.wrapDegrees(yHeadRot - yBodyRot);
        if (Math.abs(headDiff) > 75.0F) {
            yBodyRot = yHeadRot - Math.signum(headDiff) * 75.0F;
        }
    }

    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        Vec3 v = getDeltaMovement();
        double vx = Math.abs(v.x) < 0.003 ? 0.0 : v.x;
        double vy = Math.abs(v.y) < 0.003 ? 0.0 : v.y;
        double vz = Math.abs(v.z) < 0.003 ? 0.0 : v.z;
        setDeltaMovement(vx, vy, vz);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping) {
            if (isInWater() || isInLava()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isAlive() && isControlledByLocalInstance()) {
            travel(new Vec3(xxa, yya, zza));
        }
        if (!level.isClientSide && isSensitiveToWater() && isInWaterRainOrBubble()) {
            hurt(damageSources().drown(), 1.0F);
        }
        // No cramming damage is dealt, unlike the game, which hurts entities crowded past the
        // maxEntityCramming rule.
        pushEntities();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected void serverAiStep() {
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected float getJumpPower() {
        // The block's jump factor (as with honey) is not applied, unlike the game, which
        // multiplies jump strength by it.
        return (float) attributeOr(Attributes.JUMP_STRENGTH, 0.42) + getJumpBoostPower();
    }

    public float getJumpBoostPower() {
        return hasEffect(MobEffects.JUMP) ? 0.1F * (getEffect(MobEffects.JUMP).getAmplifier() + 1.0F) : 0.0F;
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power > 1.0E-5F) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, power, v.z);
            if (isSprinting()) {
                float rad = getYRot() * (float) (Math.PI / 180.0);
                addDeltaMovement(new Vec3(-Mth.sin(rad) * 0.2, 0.0, Mth.cos(rad) * 0.2));
            }
            hasImpulse = true;
            NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
        }
    }

    protected float getFlyingSpeed() {
        return getControllingPassenger() instanceof Player ? getSpeed() * 0.1F : 0.02F;
    }

    protected float getFrictionInfluencedSpeed(float friction) {
        return onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
    }

    /** One tick of walking, swimming or falling: input relative to the facing, friction of the block below, gravity. */
    public void travel(Vec3 input) {
        double gravity = getGravity();
        boolean falling = getDeltaMovement().y <= 0.0;
        if (falling && hasEffect(MobEffects.SLOW_FALLING)) {
            gravity = Math.min(gravity, 0.01);
        }
        if (isInWater()) {
            float slow = isSprinting() ? 0.9F : 0.8F;
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            if (horizontalCollision && onClimbable()) {
                v = new Vec3(v.x, 0.2, v.z);
            }
            v = v.multiply(slow, 0.8F, slow);
            if (gravity != 0.0 && !isSprinting()) {
                v = new Vec3(v.x, v.y - gravity / 16.0, v.z);
            }
            setDeltaMovement(v);
        } else if (isInLava()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.5));
            if (gravity != 0.0) {
                setDeltaMovement(getDeltaMovement().add(0.0, -gravity / 4.0, 0.0));
            }
        } else {
            BlockPos below = BlockPos.containing(getX(), getBoundingBox().minY - 0.5000001, getZ());
            BlockState belowState = level.getBlockState(below);
            float friction = onGround() ? belowState.getFriction(level, below, this) : 1.0F;
            float inertia = onGround() ? friction * 0.91F : 0.91F;
            moveRelative(getFrictionInfluencedSpeed(friction), input);
            if (onClimbable()) {
                Vec3 c = getDeltaMovement();
                setDeltaMovement(Mth.clamp(c.x, -0.15, 0.15), Math.max(c.y, -0.15), Mth.clamp(c.z, -0.15, 0.15));
                resetFallDistance();
            }
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            if ((horizontalCollision || jumping) && onClimbable()) {
                v = new Vec3(v.x, 0.2, v.z);
            }
            double dy = v.y;
            if (hasEffect(MobEffects.LEVITATION)) {
                dy += (0.05 * (getEffect(MobEffects.LEVITATION).getAmplifier() + 1) - v.y) * 0.2;
            } else {
                dy -= gravity;
            }
            // The vertical damping is always 0.98 here, unlike the game, where flying animals damp
            // vertical speed by the same inertia as horizontal speed.
            setDeltaMovement(v.x * inertia, dy * 0.98F, v.z * inertia);
        }
        calculateEntityAnimation(false);
    }

    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        float distance = Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F);
        walkAnimation.update(distance, 0.4F);
    }

    protected void pushEntities() {
        if (level.isClientSide) {
            return;
        }
        AABB box = getBoundingBox();
        for (Entity other : level.getEntities(this, box, e -> e.isPushable() && !e.isSpectator())) {
            doPush(other);
        }
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // The game also spawns landing particles and runs location-based enchantment effects at
        // this point; this stub does not.
        if (!isInWater()) {
            updateFluidState();
        }
        super.checkFallDamage(y, onGround, state, pos);
    }

    // ---- save -------------------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) {
                effects.add(effect.save());
            }
            tag.put("active_effects", effects);
        }
    }

    /**
     * Sleeping position, team and brain are neither saved nor read, unlike the game.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST) && !level.isClientSide) {
            attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        }
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
                if (effect != null) {
                    activeEffects.put(effect.getEffect(), effect);
                }
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        lastHurtByMobTimestamp = tag.getInt("HurtByTimestamp");
    }
}
