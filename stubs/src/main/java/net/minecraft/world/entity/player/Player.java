// Stand-in for net.minecraft.world.entity.player.Player (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.food.FoodData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Inventory (hands and armour are its slots), abilities, food, experience, item cooldowns and the open menu. Each tick posts
 * {@code PlayerTickEvent.Pre}/{@code Post}, ticks food (server) and cooldowns, runs the inventory items' ticks and touches the
 * entities within reach of its box ({@code playerTouch}: item and orb pick-up).
 */
public abstract class Player extends LivingEntity {
    /**
     * Equipment calls read and write the shared Inventory directly: the main hand is the items
     * slot at inventory.selected, and the offhand and armour are its own lists, so a change
     * through either object shows in the other. The abilities flags steer flight speed, gravity,
     * fall damage, invulnerability and creative handling of items. containerMenu goes back to
     * inventoryMenu whenever a menu is closed or stops being valid.
     */
    public static final EntityDataAccessor<Float> DATA_PLAYER_ABSORPTION_ID = SynchedEntityData.defineId(Player.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Integer> DATA_SCORE_ID = SynchedEntityData.defineId(Player.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MAIN_HAND = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    public static final float DEFAULT_EYE_HEIGHT = 1.62F;

    public final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public FoodData foodData = new FoodData();
    public final Abilities abilities = new Abilities();
    public final ItemCooldowns cooldowns;
    public final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public int takeXpDelay;
    public int enchantmentSeed;
    public int attackStrengthTicker;
    public ItemStack lastItemInMainHand = ItemStack.EMPTY;
    public double xCloakO, yCloakO, zCloakO, xCloak, yCloak, zCloak;
    public float oBob, bob;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        this.gameProfile = profile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        this.cooldowns = createItemCooldowns();
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
        this.enchantmentSeed = random.nextInt();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0);
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_ABSORPTION_ID, 0.0F);
        builder.define(DATA_SCORE_ID, 0);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
        builder.define(DATA_PLAYER_MAIN_HAND, (byte) 1);
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isLocalPlayer() {
        return false;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public float getLuck() {
        return (float) attributeOr(Attributes.LUCK, 0.0);
    }

    public int getScore() {
        return entityData.get(DATA_SCORE_ID);
    }

    public void setScore(int score) {
        entityData.set(DATA_SCORE_ID, score);
    }

    public void increaseScore(int score) {
        setScore(getScore() + score);
    }

    public boolean isHurt() {
        return getHealth() > 0.0F && getHealth() < getMaxHealth();
    }

    @Override
    public float getAbsorptionAmount() {
        return entityData.get(DATA_PLAYER_ABSORPTION_ID);
    }

    @Override
    public void setAbsorptionAmount(float amount) {
        entityData.set(DATA_PLAYER_ABSORPTION_ID, Math.max(0.0F, amount));
    }

    @Override
    public HumanoidArm getMainArm() {
        return entityData.get(DATA_PLAYER_MAIN_HAND) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void setMainArm(HumanoidArm arm) {
        entityData.set(DATA_PLAYER_MAIN_HAND, (byte) (arm == HumanoidArm.LEFT ? 0 : 1));
    }

    public double blockInteractionRange() {
        return attributeOr(Attributes.BLOCK_INTERACTION_RANGE, 4.5);
    }

    public double entityInteractionRange() {
        return attributeOr(Attributes.ENTITY_INTERACTION_RANGE, 3.0);
    }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean canInteractWithEntity(Entity entity, double extra) {
        double range = entityInteractionRange() + extra;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < range * range;
    }

    // ---- equipment through the inventory ----------------------------------------------------------------------------

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public Iterable<ItemStack> getHandSlots() {
        return java.util.List.of(inventory.getSelected(), inventory.offhand.get(0));
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) {
                    inventory.items.set(inventory.selected, stack);
                } else {
                    inventory.offhand.set(0, stack);
                }
            }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack);
            case ANIMAL_ARMOR -> {
            }
        }
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    /** Throws {@code stack} from the eyes (or around the feet) as an item entity; captured during death drops. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        if (level.isClientSide) {
            swing(InteractionHand.MAIN_HAND);
        }
        double y = getEyeY() - 0.3F;
        ItemEntity item = new ItemEntity(level, getX(), y, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) {
            item.setThrower(this);
        }
        if (dropAround) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Mth.sin(angle) * speed, 0.2F, Mth.cos(angle) * speed);
        } else {
            float pitch = Mth.sin(getXRot() * (float) (Math.PI / 180.0));
            float cosPitch = Mth.cos(getXRot() * (float) (Math.PI / 180.0));
            float yaw = Mth.sin(getYRot() * (float) (Math.PI / 180.0));
            float cosYaw = Mth.cos(getYRot() * (float) (Math.PI / 180.0));
            float spread = random.nextFloat() * (float) (Math.PI * 2);
            float spreadSize = 0.02F * random.nextFloat();
            item.setDeltaMovement(-yaw * cosPitch * 0.3F + Math.cos(spread) * spreadSize,
                    -pitch * 0.3F + 0.1F + (random.nextFloat() - random.nextFloat()) * 0.1F,
                    cosYaw * cosPitch * 0.3F + Math.sin(spread) * spreadSize);
        }
        if (!level.isClientSide) {
            if (captureDrops() != null) {
                captureDrops().add(item);
            } else {
                level.addFreshEntity(item);
            }
        }
        return item;
    }

    // ---- menus and messages -----------------------------------------------------------------------------------------

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** Opens a menu whose client side is built from {@code extraData} (only a server player opens anything). */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void onUpdateAbilities() {
    }

    public void awardStat(ResourceLocation stat) {
    }

    public void awardStat(ResourceLocation stat, int amount) {
    }

    public void crit(Entity target) {
    }

    public void magicCrit(Entity target) {
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, net.minecraft.world.level.GameType type) {
        // With building not allowed this stub always restricts; Minecraft still lets an
        // adventure-mode player act when the held item may break the block at pos.
        if (!type.isBlockPlacingRestricted()) {
            return false;
        }
        if (type == net.minecraft.world.level.GameType.SPECTATOR) {
            return true;
        }
        return !mayBuild();
    }

    /** The ammunition a projectile weapon would use: held first, then the inventory; an arrow for creative players. */
    public ItemStack getProjectile(ItemStack weapon) {
        // The stack found is returned as it is; NeoForge passes the chosen stack through its
        // projectile event before returning it.
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem projectileWeapon)) {
            return ItemStack.EMPTY;
        }
        java.util.function.Predicate<ItemStack> held = projectileWeapon.getSupportedHeldProjectiles();
        if (held.test(getOffhandItem())) {
            return getOffhandItem();
        }
        if (held.test(getMainHandItem())) {
            return getMainHandItem();
        }
        java.util.function.Predicate<ItemStack> all = projectileWeapon.getAllSupportedProjectiles();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (all.test(stack)) {
                return stack;
            }
        }
        return abilities.instabuild ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // pos, face and stack are ignored; Minecraft also allows use without building rights when
        // the stack may be placed on that block in adventure mode.
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean hasContainerOpen() {
        return containerMenu != inventoryMenu;
    }

    // ---- experience -------------------------------------------------------------------------------------------------

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        increaseScore(points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Mth.clamp(totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public void onEnchantmentPerformed(ItemStack stack, int levels) {
        giveExperienceLevels(-levels);
        enchantmentSeed = random.nextInt();
    }

    public int getEnchantmentSeed() {
        return enchantmentSeed;
    }

    @Override
    public int getExperienceReward(net.minecraft.server.level.ServerLevel level, Entity killer) {
        if (level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || isSpectator()) {
            return 0;
        }
        return Math.min(experienceLevel * 7, 100);
    }

    @Override
    protected boolean isAlwaysExperienceDropper() {
        return true;
    }

    // ---- food -------------------------------------------------------------------------------------------------------

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level.isClientSide) {
            foodData.addExhaustion(exhaustion);
        }
    }

    @Override
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        foodData.eat(properties);
        return super.eat(level, food, properties);
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public boolean isHungry() {
        return foodData.needsFood();
    }

    // ---- mining -----------------------------------------------------------------------------------------------------

    public float getDestroySpeed(BlockState state) {
        // Haste adds 20% per level, so amplifier 1 gives a factor of 1.4, and water and leaving
        // the ground each divide by 5. Minecraft also adds the mining-efficiency attribute and
        // counts conduit power as haste. NeoForge's getDigSpeed posts a break-speed event, which
        // this stub's does not.
        float speed = inventory.getDestroySpeed(state);
        if (hasEffect(MobEffects.DIG_SPEED)) {
            speed *= 1.0F + (getEffect(MobEffects.DIG_SPEED).getAmplifier() + 1) * 0.2F;
        }
        if (hasEffect(MobEffects.DIG_SLOWDOWN)) {
            speed *= switch (getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier()) {
                case 0 -> 0.3F;
                case 1 -> 0.09F;
                case 2 -> 0.0027F;
                default -> 8.1E-4F;
            };
        }
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
            speed /= 5.0F;
        }
        if (!onGround()) {
            speed /= 5.0F;
        }
        return speed;
    }

    public float getDigSpeed(BlockState state, BlockPos pos) {
        return getDestroySpeed(state);
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        return hasCorrectToolForDrops(state);
    }

    // ---- combat -----------------------------------------------------------------------------------------------------

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / attributeOr(Attributes.ATTACK_SPEED, 4.0) * 20.0);
    }

    public float getAttackStrengthScale(float adjust) {
        return Mth.clamp((attackStrengthTicker + adjust) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * A melee hit: {@code AttackEntityEvent} and the item's {@code onLeftClickEntity} may stop it; damage from the attack-damage
     * attribute scaled by the attack strength, a critical hit while falling, knockback, then the item's hurt-enemy hooks.
     */
    public void attack(Entity target) {
        // Damage scales by 0.2 + 0.8 × strength², so a half-charged swing (0.5) deals 0.4 of the
        // attribute. Unlike Minecraft, this stub has no sweep attack, no enchantment damage or
        // knockback, no critical-hit event and no sounds or stats.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        ItemStack weapon = getMainHandItem();
        if (!weapon.isEmpty() && weapon.getItem().onLeftClickEntity(weapon, this, target)) {
            return;
        }
        if (!target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        float damage = (float) attributeOr(Attributes.ATTACK_DAMAGE, 1.0);
        float strength = getAttackStrengthScale(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        resetAttackStrengthTicker();
        if (damage <= 0.0F) {
            return;
        }
        boolean strong = strength > 0.9F;
        float knockback = (float) attributeOr(Attributes.ATTACK_KNOCKBACK, 0.0);
        if (isSprinting() && strong) {
            knockback += 1.0F;
        }
        boolean crit = strong && fallDistance > 0.0F && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(MobEffects.BLINDNESS) && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        if (crit) {
            damage *= 1.5F;
        }
        Vec3 motion = target.getDeltaMovement();
        DamageSource source = damageSources().playerAttack(this);
        if (!target.hurt(source, damage)) {
            return;
        }
        if (knockback > 0.0F) {
            float rad = getYRot() * (float) (Math.PI / 180.0);
            if (target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5F, Mth.sin(rad), -Mth.cos(rad));
            } else {
                target.push(-Mth.sin(rad) * knockback * 0.5F, 0.1, Mth.cos(rad) * knockback * 0.5F);
            }
            setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            setSprinting(false);
        }
        if (target instanceof net.minecraft.server.level.ServerPlayer && target.hurtMarked) {
            target.hurtMarked = false;
            target.setDeltaMovement(motion);
        }
        if (crit) {
            crit(target);
        }
        setLastHurtMob(target);
        if (target instanceof LivingEntity living) {
            ItemStack stack = getMainHandItem();
            if (!stack.isEmpty()) {
                if (stack.hurtEnemy(living, this)) {
                    stack.postHurtEnemy(living, this);
                }
                if (stack.isEmpty()) {
                    setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                }
            }
        }
        causeFoodExhaustion(0.1F);
    }

    /** Right click on an entity: the entity's own interaction first, then the held item's. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // NeoForge first posts an entity-interact event that can end the interaction with its own
        // result; this stub posts none.
        if (isSpectator()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = getItemInHand(hand);
        ItemStack copy = stack.copy();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            return result;
        }
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            if (abilities.instabuild) {
                stack = copy;
            }
            InteractionResult itemResult = stack.interactLivingEntity(this, living, hand);
            if (itemResult.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) {
                    setItemInHand(hand, ItemStack.EMPTY);
                }
                return itemResult;
            }
        }
        return InteractionResult.PASS;
    }

    public boolean canHarmPlayer(Player other) {
        // Always true here; Minecraft returns false for a teammate when the team forbids friendly
        // fire.
        return true;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also makes drowning, fall, fire and freezing damage harmless when their game
        // rules are off; this stub checks no game rules.
        if (super.isInvulnerableTo(source)) {
            return true;
        }
        return abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        noActionTime = 0;
        if (isDeadOrDying()) {
            return false;
        }
        if (source.scalesWithDifficulty()) {
            Difficulty difficulty = level.getDifficulty();
            if (difficulty == Difficulty.PEACEFUL) {
                amount = 0.0F;
            } else if (difficulty == Difficulty.EASY) {
                amount = Math.min(amount / 2.0F + 1.0F, amount);
            } else if (difficulty == Difficulty.HARD) {
                amount = amount * 3.0F / 2.0F;
            }
        }
        return amount != 0.0F && super.hurt(source, amount);
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount, net.neoforged.neoforge.common.damagesource.DamageContainer container) {
        if (isInvulnerableTo(source)) {
            return;
        }
        super.actuallyHurt(source, amount, container);
        causeFoodExhaustion(source.getFoodExhaustion());
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying && super.isPushable();
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        if (!level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            // Items with curse of vanishing drop along with the rest here; Minecraft destroys them
            // before dropping the inventory.
            inventory.dropAll();
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        setPos(getX(), getY(), getZ());
        if (!isSpectator()) {
            setSharedFlagOnFire(false);
        }
        clearFire();
        // The death push is always straight up here; Minecraft pushes the body away along the
        // direction of the last hurt when there is a damage source.
        setDeltaMovement(0.0, 0.1, 0.0);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
    }

    // ---- movement ---------------------------------------------------------------------------------------------------

    @Override
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) {
            return isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed();
        }
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    @Override
    public void travel(Vec3 input) {
        // Only flight is special-cased; Minecraft also steers a swimming player up or down by
        // where it looks.
        if (abilities.flying && !isPassenger()) {
            double dy = getDeltaMovement().y;
            super.travel(input);
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, dy * 0.6, v.z);
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override
    protected double getDefaultGravity() {
        return abilities.flying ? 0.0 : super.getDefaultGravity();
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        if (abilities.mayfly) {
            return false;
        }
        return super.causeFallDamage(distance, multiplier, source);
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || isSleeping();
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    public void stopFallFlying() {
        setSharedFlag(FLAG_FALL_FLYING, true);
        setSharedFlag(FLAG_FALL_FLYING, false);
    }

    // ---- tick -------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        noPhysics = isSpectator();
        if (isSpectator()) {
            setOnGround(false);
        }
        if (takeXpDelay > 0) {
            takeXpDelay--;
        }
        super.tick();
        if (!level.isClientSide && containerMenu != null && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        xCloakO = xCloak;
        yCloakO = yCloak;
        zCloakO = zCloak;
        // The cloak position jumps to the player's position each tick; Minecraft eases it a
        // quarter of the way there and snaps only after a gap of more than 10 blocks.
        xCloak = getX();
        yCloak = getY();
        zCloak = getZ();
        attackStrengthTicker++;
        ItemStack main = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, main)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, main)) {
                resetAttackStrengthTicker();
            }
            lastItemInMainHand = main.copy();
        }
        cooldowns.tick();
        if (!level.isClientSide) {
            foodData.tick(this);
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        inventory.tick();
        oBob = bob;
        setSpeed((float) attributeOr(Attributes.MOVEMENT_SPEED, 0.1));
        super.aiStep();
        float target = onGround() && !isDeadOrDying() && !isSwimming() ? (float) Math.min(0.1, getDeltaMovement().horizontalDistance()) : 0.0F;
        bob += (target - bob) * 0.4F;
        if (getHealth() > 0.0F && !isSpectator()) {
            AABB reach = isPassenger() && !getVehicle().isRemoved()
                    ? getBoundingBox().minmax(getVehicle().getBoundingBox()).inflate(1.0, 0.0, 1.0)
                    : getBoundingBox().inflate(1.0, 0.5, 1.0);
            // Every entity in reach is touched, experience orbs included; Minecraft touches only
            // one randomly chosen orb per tick. Minecraft's peaceful-difficulty regeneration of
            // health and food is also left out.
            for (Entity entity : level.getEntities(this, reach, e -> true)) {
                if (!entity.isRemoved()) {
                    touch(entity);
                }
            }
        }
    }

    public boolean mayFlyNow() {
        return abilities.mayfly;
    }

    protected void touch(Entity entity) {
        entity.playerTouch(this);
    }

    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        yHeadRot = getYRot();
    }

    // ---- save -------------------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        // SleepTimer is always saved as 0 here, where Minecraft saves the sleep counter; ender
        // chest contents and shoulder entities are not written at all.
        tag.putShort("SleepTimer", (short) 0);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("XpSeed", enchantmentSeed);
        tag.putInt("Score", getScore());
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setUUID(gameProfile.getId());
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        enchantmentSeed = tag.getInt("XpSeed");
        setScore(tag.getInt("Score"));
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
