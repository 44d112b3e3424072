/*
 * A hostile boss base class. While spawnTimer is positive it has no effective AI, cannot be hurt
 * and cannot be pushed. After that it regenerates and records damage per attacker in the aggro
 * map, which hurt fills and updateAggro reads every 20 ticks to pick a target and scale stats to
 * the number of players. The synced anger counter is set by hits over 35 damage, counts down each
 * tick and drives client particles. A purple boss bar follows the players who can see the boss,
 * and the home area set at spawn is saved to and restored from NBT.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import thaumcraft.api.entities.IEldritchMob;
import thaumcraft.common.entities.EntitySpecialItem;

public abstract class ThaumcraftBoss extends Monster implements Champions.Boss
{
   /**
    * The anger value is synced to clients so the client branch of tick can show particles; it
    * holds the enraged ticks still left.
    */
   private static final EntityDataAccessor<Integer> ANGER = SynchedEntityData.defineId(ThaumcraftBoss.class, EntityDataSerializers.INT);
   /**
    * Ticks left in the spawn phase; tick lowers it by one, and this class does not write it to
    * NBT.
    */
   protected int spawnTimer;
   /**
    * Maps entity id to total damage, truncated to int, dealt after the spawn phase; updateAggro
    * drops an entry only when that attacker passes the switch threshold but is dead, missing or
    * too far away.
    */
   private final Map<Integer, Integer> aggro = new HashMap<>();
   /**
    * The viewer set follows startSeenByPlayer and stopSeenByPlayer, and tick refreshes progress
    * and name on every server tick.
    */
   private final ServerBossEvent bar = new ServerBossEvent(getName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

   protected ThaumcraftBoss(EntityType<? extends Monster> type, Level level)
   {
      super(type, level);
      xpReward = 50;
   }

   @Override
   protected void defineSynchedData(SynchedEntityData.Builder builder)
   {
      super.defineSynchedData(builder);
      // Zero means the boss is not enraged.
      builder.define(ANGER, 0);
   }

   public int anger()
   {
      return entityData.get(ANGER);
   }

   public int spawnTimer()
   {
      return spawnTimer;
   }

   /**
    * tick lowers the counter on both sides, while hurt sets it to 200 on the server.
    */
   protected void anger(int value)
   {
      entityData.set(ANGER, value);
   }

   public static AttributeSupplier.Builder attributes()
   {
      return Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 40.0D);
   }

   protected Component championTitle()
   {
      // A negative type means no champion title and gives an empty component; otherwise the index
      // selects the name from Champions.NAMES for the translation key.
      int type = Champions.type(this);
      return type >= 0 ? Component.translatable("champion.mod." + Champions.NAMES[type]) : Component.empty();
   }

   @Override
   protected Component getTypeName()
   {
      // The champion title is passed as the argument of the entity's description translation.
      return Component.translatable(getType().getDescriptionId(), championTitle());
   }

   public void generateName()
   {
      // Stores the computed type name as the custom name, which setCustomName also copies into the
      // boss bar.
      setCustomName(getTypeName());
   }

   @Override
   public boolean isEffectiveAi()
   {
      return spawnTimer <= 0 && super.isEffectiveAi();
   }

   @Override
   public boolean isInvulnerableTo(DamageSource source)
   {
      return spawnTimer > 0 || super.isInvulnerableTo(source);
   }

   @Override
   public boolean isPushable()
   {
      return spawnTimer <= 0 && super.isPushable();
   }

   @Override
   public boolean isAlliedTo(Entity other)
   {
      // Only IEldritchMob entities count as allies; super is not consulted, so team membership
      // plays no part.
      return other instanceof IEldritchMob;
   }

   @Override
   public boolean removeWhenFarAway(double distance)
   {
      // Never despawns by distance.
      return false;
   }

   @Override
   protected int decreaseAirSupply(int air)
   {
      // Returns the air unchanged, so the boss's air never drops and it cannot drown.
      return air;
   }

   @Override
   public void startSeenByPlayer(ServerPlayer player)
   {
      super.startSeenByPlayer(player);
      bar.addPlayer(player);
   }

   @Override
   public void stopSeenByPlayer(ServerPlayer player)
   {
      super.stopSeenByPlayer(player);
      bar.removePlayer(player);
   }

   @Override
   public void setCustomName(Component name)
   {
      super.setCustomName(name);
      // called from the superclass constructor before the field is set
      if (bar != null)
         bar.setName(getDisplayName());
   }

   @Override
   public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data)
   {
      // Limits the home area to a radius of 24 around the spawn position and returns the given
      // data without calling super.finalizeSpawn.
      restrictTo(blockPosition(), 24);
      return data;
   }

   @Override
   public void tick()
   {
      super.tick();
      // Both timers count down on client and server before the split below.
      if (spawnTimer > 0)
         spawnTimer--;
      if (anger() > 0)
         anger(anger() - 1);

      if (level().isClientSide)
      {
         // On a client tick the only work is a 1 in 15 chance of an angry particle above the head
         // while anger is positive; the return skips all server logic.
         if (anger() > 0 && random.nextInt(15) == 0)
            level().addParticle(ParticleTypes.ANGRY_VILLAGER, getRandomX(1.0D), getY() + getBbHeight() + random.nextFloat() * 0.5D, getRandomZ(1.0D), random.nextGaussian() * 0.02D, random.nextGaussian() * 0.02D, random.nextGaussian() * 0.02D);
         return;
      }

      // Heals 1 health every 30 ticks.
      if (tickCount % 30 == 0)
         heal(1.0F);

      // A dead target is cleared so the checks below only see a living one.
      if (getTarget() != null && !getTarget().isAlive())
         setTarget(null);

      // Aggro is re-evaluated once every 20 ticks, and only while there is a target.
      if (getTarget() != null && tickCount % 20 == 0)
         updateAggro();

      // The bar shows the health fraction, for example 150 of 200 shows 0.75.
      bar.setProgress(getHealth() / getMaxHealth());
      bar.setName(getDisplayName());
   }

   // Switches to an attacker that dealt clearly more damage than the current target
   // and scales health and damage with the number of players involved.
   private void updateAggro()
   {
      // A target that never hurt the boss counts as 0 damage.
      int current = aggro.getOrDefault(getTarget().getId(), 0);
      int largest = current;
      int players = 0;
      LivingEntity next = null;
      ArrayList<Integer> remove = new ArrayList<>();

      for (Map.Entry<Integer, Integer> entry : aggro.entrySet())
      {
         int amount = entry.getValue();
         // Counts every living player in the map, whether or not it becomes the target.
         if (level().getEntity(entry.getKey()) instanceof Player player && player.isAlive())
            players++;
         // A switch needs more than 25 above the current target's total and more than 10% above
         // it, and it must beat earlier candidates because largest starts at current; for a
         // current total of 100 the bar is over 125, and for 500 it is over 550.
         if (amount > current + 25 && !(amount <= current * 1.1D) && amount > largest)
         {
            Entity entity = level().getEntity(entry.getKey());
            // 16384 is 128 squared, so a candidate must be within 128 blocks.
            if (entity instanceof LivingEntity living && living.isAlive() && !(distanceToSqr(living) > 16384.0D))
            {
               next = living;
               largest = amount;
            }
            else
                   remove.add(entry.getKey());
         }
      }

      // Removal waits until after the loop because removing while iterating the entry set would
      // throw.
      remove.forEach(aggro::remove);
      if (next != null)
         setTarget(next);

      // The old maximum is kept so the health can be rescaled afterwards.
      float old = getMaxHealth();
      // All five modifier ids are cleared and the first min(5, players - 1) are added back, each
      // worth +50 max health and +0.5 attack; with 3 players ids 0 and 1 give +100 health and +1
      // damage, and with 0 or 1 player none are added.
      for (int i = 0; i < 5; i++)
      {
         ResourceLocation id = AlchemyContent.id("boss_players_" + i);
         getAttribute(Attributes.MAX_HEALTH).removeModifier(id);
         getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(id);
         if (i < Math.min(5, players - 1))
         {
            getAttribute(Attributes.MAX_HEALTH).addTransientModifier(new AttributeModifier(id, 50.0D, AttributeModifier.Operation.ADD_VALUE));
            getAttribute(Attributes.ATTACK_DAMAGE).addTransientModifier(new AttributeModifier(id, 0.5D, AttributeModifier.Operation.ADD_VALUE));
         }
      }
      // Keeps the health fraction: 150 of 200 with a new maximum of 300 becomes 225.
      if (old > 0.0F)
         setHealth(getHealth() * getMaxHealth() / old);
   }

   @Override
   public boolean hurt(DamageSource source, float damage)
   {
      // Aggro tracking and the damage cap apply only on the server once the spawn phase is over.
      if (!level().isClientSide && spawnTimer <= 0)
      {
         if (source.getEntity() instanceof LivingEntity attacker)
            aggro.merge(attacker.getId(), (int) damage, Integer::sum);

         // large hits are capped and enrage the boss
         if (damage > 35.0F)
         {
            // Effects start only when the boss is not already angry; a 60 damage hit gives
            // Resistance amplifier 4 and Strength and Speed amplifier 1, all for 200 ticks,
            // matching the anger length.
            if (anger() == 0)
            {
               addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, (int) (damage / 15.0F)));
               addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, (int) (damage / 40.0F)));
               addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, (int) (damage / 40.0F)));
               anger(200);
               if (source.getEntity() instanceof ServerPlayer player)
                  player.sendSystemMessage(getName().copy().append(" ").append(Component.translatable("tc.boss.enrage")));
            }
            // The cap applies even while the boss is already angry.
            damage = 35.0F;
         }
      }
      return super.hurt(source, damage);
   }

   @Override
   protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit)
   {
      super.dropCustomDeathLoot(level, source, recentlyHit);
      // Drops a special item holding a pearl at the boss's mid-height.
      EntitySpecialItem item = TC4Modern.SPECIAL_ITEM.get().create(level);
      item.setPos(getX(), getY() + getBbHeight() / 2.0F, getZ());
      item.setItem(new ItemStack(TaintacleContent.PEARL.get()));
      level.addFreshEntity(item);
      // Adds the third loot bag entry, spawned 1.5 blocks up.
      spawnAtLocation(new ItemStack(LootBags.ITEMS.get(2).get()), 1.5F);
   }

   @Override
   public void addAdditionalSaveData(CompoundTag tag)
   {
      super.addAdditionalSaveData(tag);
      // The home is written only when a restriction exists, with the radius truncated to int.
      if (hasRestriction())
      {
         BlockPos center = getRestrictCenter();
         tag.putInt("HomeX", center.getX());
         tag.putInt("HomeY", center.getY());
         tag.putInt("HomeZ", center.getZ());
         tag.putInt("HomeD", (int) getRestrictRadius());
      }
   }

   @Override
   public void readAdditionalSaveData(CompoundTag tag)
   {
      super.readAdditionalSaveData(tag);
      // The presence of HomeD decides whether the home is restored.
      if (tag.contains("HomeD"))
         restrictTo(new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ")), tag.getInt("HomeD"));
   }
}
