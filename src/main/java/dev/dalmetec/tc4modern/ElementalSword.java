/*
 * Holding right-click starts an item use that never times out in practice, so onUseTick runs every
 * tick to lift the player, push entities and wear the blade. The blocking check looks at that same
 * use state and lets the high-priority damage listener shrink incoming hits. A left click on an
 * entity sweeps the Mobs around it through attack, which rebuilds a player attack by hand, and
 * then returns false so the ordinary hit on the clicked entity still happens.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.mixin.HoverFloatCounterAccessor;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

// Elemental sword:
//  - holding right-click makes the player hover upward, softens falls, resets the
//    server's floating counter, pushes nearby non-player entities away, shows wind
//    and costs 1 durability every 20 ticks
//  - hitting an entity also attacks every other non-owned Mob close to it
//  - while held in use, damage that doesn't bypass armor is reduced
@EventBusSubscriber(modid = "tc4modern")
public final class ElementalSword extends SwordItem {

    ElementalSword() {
        super(ElementalTools.TIER, new Item.Properties()
                .rarity(Rarity.RARE)
                .attributes(SwordItem.createAttributes(ElementalTools.TIER, 4, -2.4F)));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // The long duration keeps the use going until the player lets go, and it is also the start
        // value that onUseTick subtracts from to get the held time.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starting the use here is what makes onUseTick fire each tick and makes blocking() return
        // true.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    /**
     * Used by incoming to decide whether the damage reduction applies.
     */
    public static boolean blocking(LivingEntity entity) {
        return entity.isUsingItem() && entity.getUseItem().getItem() instanceof ElementalSword;
    }

    // While blocking, damage that doesn't bypass armor becomes (1 + amount) / 2.
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void incoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player && blocking(event.getEntity())
                && !event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)
                && event.getAmount() > 0) {
            // Example: 10 damage becomes (1 + 10) * 0.5 = 5.5, and 0.5 damage becomes 0.75.
            event.setAmount((1 + event.getAmount()) * 0.5F);
        }
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (!(user instanceof Player player)) return;
        // remaining counts down once per tick, so held counts up once per tick and held % 20 == 0
        // matches every twentieth tick.
        int held = getUseDuration(stack, user) - remaining;

        Vec3 motion = player.getDeltaMovement();
        double y = motion.y;
        // Falling speed is divided by 1.2, and so is fall distance, which builds up less damage
        // while hovering.
        if (y < 0) {
            y /= 1.2F;
            player.fallDistance /= 1.2F;
        }
        y += 0.08F;
        // Example: y = -0.6 becomes -0.5 and then -0.42, while y = 0.45 rises to 0.53 and is then
        // reset to 0.2, so the climb tops out.
        if (y > 0.5) y = 0.2F;
        player.setDeltaMovement(motion.x, y, motion.z);
        // keep the server from treating the hover as illegal flight
        if (player instanceof ServerPlayer serverPlayer) {
            ((HoverFloatCounterAccessor) serverPlayer.connection)
                    .tc4modern$floatCounter(0);
        }

        // push nearby non-player entities away from the player
        for (Entity ent : level.getEntities(player, player.getBoundingBox().inflate(2.5D))) {
            // Skips other players, dead entities and whatever the player is riding, so the mount
            // is not pushed away.
            if (ent instanceof Player || !ent.isAlive() || player.getVehicle() == ent) continue;
            Vec3 fromPlayer = ent.position().subtract(player.position());
            // The push has length d / (2.5 * (d + 0.1)) for a distance d. An entity 2 blocks away
            // gets about 2 / 5.25 ≈ 0.38, one 0.5 away gets about 0.33, and the push never exceeds
            // 0.4.
            ent.setDeltaMovement(ent.getDeltaMovement()
                    .add(fromPlayer.scale(1.0D / (2.5D * (fromPlayer.length() + 0.1D)))));
        }

        // The client draws wind on every tick, while the server plays the sound only every 20
        // ticks.
        if (level.isClientSide) {
            ElementalSwordClient.wind(player);
        } else if (held % 20 == 0) {
            ElementalTools.sound(level, player.blockPosition(), "wind",
                    0.5F, 0.9F + level.random.nextFloat() * 0.2F);
        }
        // This runs on both sides, so durability is charged on the same ticks as the sound.
        if (held % 20 == 0) {
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
    }

    // Attacks every other living Mob close to the primary target, except the player's own pets.
    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity primary) {
        if (player.level().isClientSide || !primary.isAlive()) return false;
        // The player is left out, but the primary target is inside its own enlarged box, so the
        // list counts it too.
        List<Entity> nearby = player.level().getEntities(player, primary.getBoundingBox().inflate(1.2D, 1.1D, 1.2D));
        int swept = 0;
        // A size above 1 means at least one entity besides the primary target is in range.
        if (nearby.size() > 1) {
            for (Entity ent : nearby) {
                if (!(ent instanceof Mob target) || ent == primary || !ent.isAlive()) continue;
                // the player's own pets are spared
                if (ent instanceof OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID())) continue;
                attack(player, target, stack);
                swept++;
            }
        }
        if (swept > 0) {
            ElementalTools.sound(player.level(), primary.blockPosition(), "swing",
                    1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        }
        // Returning false leaves the normal attack on the primary target to go ahead.
        return false;
    }

    // A full player attack on a secondary target: attack damage plus enchantment bonuses,
    // critical hits, knockback, fire aspect, post-attack effects, durability, stats and exhaustion.
    static void attack(Player player, Mob target, ItemStack stack) {
        AttackEntityEvent event = new AttackEntityEvent(player, target);
        NeoForge.EVENT_BUS.post(event);
        // Posting the event first lets other listeners cancel a swept hit exactly as they can
        // cancel a direct attack.
        if (event.isCanceled() || !target.isAttackable() || target.skipAttackInteraction(player)) return;

        float base = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = player.damageSources().playerAttack(player);

        // Example: Sharpness III adds 3.75, and Smite II on an undead target adds a further 5.
        float bonus = BasicsEnchantments.level(player, stack, Enchantments.SHARPNESS) * 1.25F;
        if (target.getType().is(EntityTypeTags.UNDEAD)) bonus += BasicsEnchantments.level(player, stack, Enchantments.SMITE) * 2.5F;
        if (target.getType().is(EntityTypeTags.ARTHROPOD)) bonus += BasicsEnchantments.level(player, stack, Enchantments.BANE_OF_ARTHROPODS) * 2.5F;
        int knock = BasicsEnchantments.level(player, stack, Enchantments.KNOCKBACK)
                + (player.isSprinting() ? 1 : 0);
        // A crit needs the player to be falling, airborne, not climbing, not in water, not blinded
        // and not riding anything.
        boolean crit = player.fallDistance > 0.0F && !player.onGround() && !player.onClimbable()
                && !player.isInWater() && !player.hasEffect(MobEffects.BLINDNESS) && !player.isPassenger();
        // Example: base 7 with a crit becomes 10.5, and adding a 3.75 bonus gives 14.25.
        if (crit && base > 0.0F) base *= 1.5F; // the crit multiplies only the base damage
        float amount = base + bonus;
        if (amount <= 0.0F) return;

        int fire = BasicsEnchantments.level(player, stack, Enchantments.FIRE_ASPECT);
        // A short ignition before hurt means the target is already burning when the damage lands.
        // If the hit fails, that temporary fire is cleared again below.
        boolean lit = fire > 0 && !target.isOnFire();
        if (lit) target.igniteForSeconds(1.0F);

        boolean hurt = target.hurt(source, amount);
        if (hurt) {
            if (knock > 0) {
                double rad = Math.toRadians(player.getYRot());
                // The push points along the player's yaw. Knockback 2 gives a horizontal push of
                // 1.0.
                target.push(-Math.sin(rad) * knock * 0.5D, 0.1D, Math.cos(rad) * knock * 0.5D);
                player.setDeltaMovement(player.getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
                player.setSprinting(false);
            }
            if (crit) player.crit(target);
            if (bonus > 0.0F) player.magicCrit(target);
            player.setLastHurtMob(target);
            // The ServerLevel cast depends on attack being called only from the server branch of
            // onLeftClickEntity.
            EnchantmentHelper.doPostAttackEffectsWithItemSource((ServerLevel) player.level(), target, source, null);
        }

        // Durability is spent even when hurt returns false.
        stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        if (hurt && fire > 0) target.igniteForSeconds(fire * 4);
        else if (lit) target.clearFire();

        // The stat is kept in tenths of damage, so 14.25 is recorded as 143.
        player.awardStat(Stats.DAMAGE_DEALT, Math.round(amount * 10.0F));
        player.causeFoodExhaustion(0.3F);
    }
}
