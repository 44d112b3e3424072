/*
 * Adds six elemental arrow items, a bone bow and a custom arrow entity. It also hooks the bow nock
 * and loose events, so that any bow with an elemental arrow in the main inventory fires an
 * ArrowEntity instead of vanilla ammo. The nock handler starts the draw. The loose handler turns
 * the charge ticks into power, spawns the entity with its element index and cancels the event.
 * That index is shared by NAMES, the registered items, the synced TYPE value and the client
 * colors, and it selects damage scaling, knockback, effects and damage type on hit. With no
 * elemental arrow, the bone bow shoots plain vanilla arrows itself.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.ArrowNockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Primal arrows and bone bow: TC4 arrow traits. */
@EventBusSubscriber(modid = "tc4modern")
public final class PrimalArrows {
    /**
     * Element names indexed by the type number used throughout: 0 air, 1 fire, 2 water, 3 earth, 4
     * order, 5 entropy. Each builds the item id "<name>_arrow", and the order must match COLORS in
     * the client renderer.
     */
    static final String[] NAMES = {"air", "fire", "water", "earth", "order", "entropy"};
    /**
     * Filled when Registration registers the entity type under this id, so get() only works after
     * registration has run.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArrowEntity>> ENTITY =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("primal_arrow"));

    public static Item bow() { return BuiltInRegistries.ITEM.get(AlchemyContent.id("bone_bow")); }
    /**
     * An index outside 0 to 5 throws from the array access.
     */
    public static Item arrow(int type) { return BuiltInRegistries.ITEM.get(AlchemyContent.id(NAMES[type] + "_arrow")); }

    /**
     * Lets any bow start drawing when an elemental arrow is present, even with no vanilla arrows.
     * With none, the event is left untouched and normal nocking applies.
     */
    @SubscribeEvent static void nock(ArrowNockEvent event) {
        if (first(event.getEntity()).isEmpty()) return;
        event.getEntity().startUsingItem(event.getHand());
        event.setAction(InteractionResultHolder.consume(event.getBow()));
    }

    /**
     * The element comes from the first elemental arrow stack found, not from the bow.
     */
    @SubscribeEvent static void loose(ArrowLooseEvent event) {
        final Player player = event.getEntity();
        ItemStack ammo = first(player);
        if (ammo.isEmpty()) return;
        boolean bone = event.getBow().getItem() instanceof BoneBow;
        float power = power(event.getCharge(), bone);
        // Returning here skips the cancel, so other handling of the event continues. A normal bow
        // needs at least 3 charge ticks to pass this check and a bone bow at least 2.
        if (power < 0.1) return;
        // Only the server spawns the entity and uses up ammo; the sound and the cancel below run
        // on both sides.
        if (!event.getLevel().isClientSide) {
            int type = ((ElementalArrow) ammo.getItem()).type;
            ArrowEntity arrow = new ArrowEntity(ENTITY.get(), event.getLevel());
            arrow.getEntityData().set(ArrowEntity.TYPE, type);
            arrow.setOwner(player);
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            Vec3 look = player.getLookAngle();
            double yaw = Math.toRadians(player.getYRot());
            // Spawns 0.16 blocks to the side of the eye, using the yaw, and one block along the
            // look vector, so the arrow starts ahead of the shooter.
            arrow.setPos(player.getX() - Math.cos(yaw) * 0.16 + look.x, player.getEyeY() - 0.10000000014901161 + look.y,
                    player.getZ() - Math.sin(yaw) * 0.16 + look.z);
            // At full power the arrow leaves at 3.75 from a bone bow and 3.0 from any other bow.
            arrow.shoot(look.x, look.y, look.z, power * (bone ? 3.75F : 3.0F), 1);
            // Bone bows trade the critical hit for a flat +0.5 base damage; other bows crit only
            // at exactly full power.
            if (bone) arrow.setBaseDamage(arrow.getBaseDamage() + 0.5);
            else if (power == 1) arrow.setCritArrow(true);
            int power2 = enchant(player, event.getBow(), Enchantments.POWER);
            // Power adds level*0.5+0.5, so Power III adds 2.0.
            if (power2 > 0) arrow.setBaseDamage(arrow.getBaseDamage() + power2 * 0.5 + 0.5);
            // Punch level plus one for earth arrows, stored in the entity's own knockback field,
            // which onHitEntity reads.
            arrow.knockback = enchant(player, event.getBow(), Enchantments.PUNCH) + (type == 3 ? 1 : 0);
            if (enchant(player, event.getBow(), Enchantments.FLAME) > 0) arrow.igniteForSeconds(100);
            event.getLevel().addFreshEntity(arrow);
            event.getBow().hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
            // Infinity only gives a 33% chance to keep the arrow; creative mode never uses one up.
            boolean saved = enchant(player, event.getBow(), Enchantments.INFINITY) > 0 && player.getRandom().nextFloat() < 0.33F;
            if (!player.getAbilities().instabuild && !saved) ammo.shrink(1);
        }
        // Pitch example: a random draw of 0.5 at full power gives 1/1.4+0.5, about 1.21.
        event.getLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS, 1, 1 / (event.getLevel().random.nextFloat() * .4F + 1.2F) + power * .5F);
        // Canceling makes the bone bow's onArrowLoose call report a negative charge, so
        // releaseUsing does not also fire a vanilla arrow.
        event.setCanceled(true);
    }

    /**
     * Returns the live inventory stack, so shrinking it removes the arrow from the player. Only
     * the main inventory list is searched, and the first match wins.
     */
    static ItemStack first(Player player) {
        for (ItemStack stack : player.getInventory().items) if (stack.getItem() instanceof ElementalArrow) return stack;
        return ItemStack.EMPTY;
    }
    static int enchant(Player player, ItemStack stack, ResourceKey<Enchantment> key) { return BasicsEnchantments.level(player, stack, key); }
    /**
     * Draw curve capped at 1: with f = ticks/20 (ticks/10 for bone), power = (f*f+2f)/3. For
     * example, 10 ticks on a normal bow gives f=0.5 and power about 0.42, while 10 ticks on a bone
     * bow already gives 1.
     */
    static float power(int ticks, boolean bone) { float f = ticks / (bone ? 10F : 20F); return Math.min(1, (f * f + f * 2) / 3); }

    /**
     * Ammo item; loose casts the found stack's item to this class to read its element index.
     */
    public static final class ElementalArrow extends Item {
        final int type;
        ElementalArrow(int type) { super(new Properties()); this.type = type; }
    }

    /**
     * 512-durability bow that handles vanilla arrows itself and leaves elemental arrows to the
     * event handlers above.
     */
    public static final class BoneBow extends BowItem {
        BoneBow() { super(new Properties().durability(512)); }
        @Override public int getEnchantmentValue() { return 3; }
        /**
         * Forces release once the draw passes 18 ticks; power for this bow already caps at 10
         * ticks.
         */
        @Override public void onUseTick(Level level, LivingEntity living, ItemStack stack, int left) {
            if (living instanceof Player player && getUseDuration(stack, living) - left > 18) player.releaseUsingItem();
        }
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Only vanilla arrows count here. Elemental arrows are handled through the hook below,
            // which returns non-null once the nock handler sets an action.
            boolean ammo = player.getInventory().items.stream().anyMatch(candidate -> candidate.is(Items.ARROW));
            InteractionResultHolder<ItemStack> hook = EventHooks.onArrowNock(stack, level, player, hand, ammo);
            if (hook != null) return hook;
            if (player.getAbilities().instabuild || ammo || enchant(player, stack, Enchantments.INFINITY) > 0) {
                player.startUsingItem(hand);
                return InteractionResultHolder.consume(stack);
            }
            return InteractionResultHolder.fail(stack);
        }
        @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int left) {
            if (!(living instanceof Player player)) return;
            // True for creative or Infinity; either makes the shot free and limits pickup to
            // creative players.
            boolean creative = player.getAbilities().instabuild || enchant(player, stack, Enchantments.INFINITY) > 0;
            ItemStack ammo = player.getInventory().items.stream().filter(candidate -> candidate.is(Items.ARROW)).findFirst().orElse(ItemStack.EMPTY);
            // Charge is use duration minus remaining ticks. The hook may change it, and a negative
            // result means the event was canceled.
            int charge = EventHooks.onArrowLoose(stack, level, player, getUseDuration(stack, living) - left, creative || !ammo.isEmpty());
            if (charge < 0 || (!creative && ammo.isEmpty())) return;
            float power = power(charge, true);
            if (power < 0.1) return;
            if (!level.isClientSide) {
                // Unlike loose, this arrow spawns at the eye without the one-block look offset.
                Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), null);
                Vec3 look = player.getLookAngle();
                double yaw = Math.toRadians(player.getYRot());
                arrow.setPos(player.getX() - Math.cos(yaw) * .16, player.getEyeY() - 0.10000000014901161, player.getZ() - Math.sin(yaw) * .16);
                arrow.shoot(look.x, look.y, look.z, power * 3.75F, 1);
                arrow.setBaseDamage(2.5);
                int power2 = enchant(player, stack, Enchantments.POWER);
                if (power2 > 0) arrow.setBaseDamage(arrow.getBaseDamage() + power2 * .5 + .5);
                int punch = enchant(player, stack, Enchantments.PUNCH);
                // Punch is only recorded under this persistent-data key, not applied as knockback
                // here.
                arrow.getPersistentData().putInt("TC4BonePunch", punch);
                if (enchant(player, stack, Enchantments.FLAME) > 0) arrow.igniteForSeconds(100);
                arrow.pickup = creative ? AbstractArrow.Pickup.CREATIVE_ONLY : AbstractArrow.Pickup.ALLOWED;
                stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
                if (!creative) ammo.shrink(1);
                level.addFreshEntity(arrow);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT,
                    SoundSource.PLAYERS, 1, 1 / (level.random.nextFloat() * .4F + 1.2F) + power * .5F);
        }
    }

    /**
     * Projectile whose synced element index drives damage, effects and rendering. Players can
     * never pick it up, and it despawns after lying in the ground.
     */
    public static final class ArrowEntity extends AbstractArrow {
        static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.defineId(ArrowEntity.class, EntityDataSerializers.INT);
        /**
         * groundTicks counts ticks stuck in the ground and drives both despawn and the client
         * fade; knockback is set by loose and saved.
         */
        int groundTicks, knockback;
        ArrowEntity(EntityType<? extends ArrowEntity> type, Level level) { super(type, level); pickup = AbstractArrow.Pickup.DISALLOWED; }
        public int type() { return entityData.get(TYPE); }
        @Override protected void defineSynchedData(SynchedEntityData.Builder data) { super.defineSynchedData(data); data.define(TYPE, 0); }
        @Override protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.ARROW); }
        /**
         * Empty, so touching the arrow never collects it.
         */
        @Override public void playerTouch(Player player) {}
        @Override protected float getWaterInertia() { return .8F; }
        /**
         * Earth deals 1.5x and order and entropy 0.8x the stored base damage.
         */
        @Override public double getBaseDamage() { return super.getBaseDamage() * (type() == 3 ? 1.5 : type() == 4 || type() == 5 ? .8 : 1); }
        /**
         * Despawns at 100 ground ticks, the point where the renderer's alpha reaches zero.
         */
        @Override protected void tickDespawn() { if (++groundTicks >= 100) discard(); }
        /**
         * A dislodged arrow restarts its count, and the client advances its own copy for the fade.
         */
        @Override public void tick() { super.tick(); if (!inGround) groundTicks = 0; else if (level().isClientSide) groundTicks++; }
        /**
         * Air, fire and order use their own damage types looked up by id, which throws if a type
         * is absent. The rest use the vanilla arrow source, and with no owner the arrow itself is
         * credited.
         */
        DamageSource source() {
            if (type() == 0 || type() == 1 || type() == 4) {
                String name = type() == 0 ? "airarrow" : type() == 1 ? "firearrow" : "orderarrow";
                ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, AlchemyContent.id(name));
                return new DamageSource(level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key), this, getOwner() == null ? this : getOwner());
            }
            return damageSources().arrow(this, getOwner() == null ? this : getOwner());
        }
        @Override protected void onHitEntity(EntityHitResult hit) {
            Entity target = hit.getEntity();
            // Damage is ceil(speed * scaled base); speed 3.0 and base 2.5 give 7.5, rounded up to
            // 8.
            int damage = Mth.ceil(getDeltaMovement().length() * getBaseDamage());
            // A crit adds 0 to damage/2+1 more, so up to 5 on 8.
            if (isCritArrow()) damage += random.nextInt(damage / 2 + 2);
            // Seconds of fire: 5 if the arrow is burning (except water arrows), plus 5 for fire
            // arrows, so a burning fire arrow gives 10.
            int fire = (isOnFire() && type() != 2 ? 5 : 0) + (type() == 1 ? 5 : 0);
            // Effects apply before the hurt call, so they land even if the damage is refused.
            // Amplifier 4 is level V, and durations are in ticks.
            if (target instanceof LivingEntity living) {
                if (type() == 2) living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4));
                if (type() == 4) living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 4));
                if (type() == 5) living.addEffect(new MobEffectInstance(MobEffects.WITHER, 100));
            }
            // Endermen are not set on fire, and below they do not remove the arrow either.
            if (fire > 0 && target.getType() != EntityType.ENDERMAN) target.igniteForSeconds(fire);
            DamageSource source = source();
            if (target.hurt(source, damage)) {
                if (target instanceof LivingEntity living) {
                    Vec3 motion = getDeltaMovement(); double horizontal = motion.horizontalDistance();
                    // Pushes 0.6 per knockback level along the horizontal travel direction, plus
                    // 0.1 upward. It is skipped when horizontal speed is zero to avoid dividing by
                    // it.
                    if (knockback > 0 && horizontal > 0) living.push(motion.x * knockback * .6 / horizontal, .1, motion.z * knockback * .6 / horizontal);
                    if (level() instanceof ServerLevel server) EnchantmentHelper.doPostAttackEffectsWithItemSource(server, living, source, getWeaponItem());
                    if (living instanceof Player && getOwner() instanceof ServerPlayer owner)
                        owner.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.ARROW_HIT_PLAYER, 0));
                }
                playSound(SoundEvents.ARROW_HIT, 1, 1.2F / (random.nextFloat() * .2F + .9F));
                if (target.getType() != EntityType.ENDERMAN) discard();
            } else {
                // A refused hit bounces the arrow back at a tenth of its speed and turns it
                // around, including the previous yaw so interpolation does not spin it.
                setDeltaMovement(getDeltaMovement().scale(-.1)); setYRot(getYRot() + 180); yRotO += 180;
            }
        }
        @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putByte("type", (byte) type()); tag.putInt("TC4Knockback", knockback); tag.putInt("TC4GroundTicks", groundTicks); }
        /**
         * Clamping keeps a loaded type within 0 to 5 so NAMES and COLORS stay indexable; pickup is
         * forced back to DISALLOWED after the superclass read.
         */
        @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); entityData.set(TYPE, Mth.clamp(tag.getByte("type"), 0, 5)); knockback = tag.getInt("TC4Knockback"); groundTicks = tag.getInt("TC4GroundTicks"); pickup = AbstractArrow.Pickup.DISALLOWED; }
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent static void register(RegisterEvent event) {
            event.register(Registries.ITEM, helper -> {
                helper.register(AlchemyContent.id("bone_bow"), new BoneBow());
                // Item i gets element i, keeping the id from NAMES and the type field in step.
                for (int i = 0; i < 6; i++) helper.register(AlchemyContent.id(NAMES[i] + "_arrow"), new ElementalArrow(i));
            });
            // Half-block hitbox, tracked within 10 chunks, with updates every 20 ticks. It is
            // registered under ENTITY's id so the holder resolves.
            event.register(Registries.ENTITY_TYPE, helper -> helper.register(ENTITY.getId(), EntityType.Builder.of(ArrowEntity::new, MobCategory.MISC)
                    .sized(.5F, .5F).clientTrackingRange(10).updateInterval(20).build("tc4modern:primal_arrow")));
        }
    }
}
