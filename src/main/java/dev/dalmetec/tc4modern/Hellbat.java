/*
 * Registers a fire bat monster and a wand focus that summons it, and defines how both behave.
 * Static mod-bus handlers register the entity type, the focus and a spawn egg, then attach base
 * attributes and a spawn rule. When the focus is used, it picks the living entity the player is
 * looking at and spawns a FireBat aimed at it. The bat's flags come from the focus upgrades and
 * its damage bonus from the wand's potency, and vis is charged. The bat keeps its five flags in
 * one synced byte, and `damage()` recomputes attack damage from those flags plus `damBonus`, so
 * the bonus must be set before the flags that call it.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Listens on the mod event bus, so each static handler below runs once during mod loading rather
 * than per game event.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class Hellbat {
    private Hellbat() {}

    /**
     * Only an id at this point; `get()` resolves after `register` has added an entity type under
     * the same id via `FIREBAT.getId()`.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FireBat>> FIREBAT =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("firebat"));
    public static final DeferredHolder<Item, Item> FOCUS =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("focus_hellbat"));
    // Focus upgrade ids
    static final int BATBOMBS = 13;
    static final int DEVILBATS = 14;
    static final int VAMPIREBATS = 19;

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The hitbox is 0.5 wide and 0.9 tall, and fire immunity keeps it from burning. The
        // tracking range is in chunks and the update interval is in ticks.
        event.register(Registries.ENTITY_TYPE, h -> h.register(FIREBAT.getId(),
                EntityType.Builder.of(FireBat::new, MobCategory.MONSTER)
                        .sized(0.5F, 0.9F)
                        .fireImmune()
                        .clientTrackingRange(4)
                        .updateInterval(3)
                        .build("firebat")));
        // The spawn egg takes the `FIREBAT` holder rather than the type itself, so the entity type
        // need not be resolved yet.
        event.register(Registries.ITEM, h -> {
            h.register(FOCUS.getId(), new Focus());
            h.register(AlchemyContent.id("firebat_spawn_egg"),
                    new DeferredSpawnEggItem(FIREBAT, 0x600000, 0xFF8800, new Item.Properties()));
        });
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent event) {
        // The base 5 health is raised to 15 only for devil bats. Attack damage is overwritten by
        // `FireBat.damage()` once the bat is summoned.
        event.put(FIREBAT.get(), Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 5.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.7)
                .build());
    }

    @SubscribeEvent
    static void spawns(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any earlier placement for this type; `canSpawn` adds a block-light
        // check on top of the vanilla monster rules.
        event.register(FIREBAT.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, FireBat::canSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static final class Focus extends FociContent.Focus {
        /**
         * Each cost variant moves 100 vis between aspects; `getVisCost` selects one per focus
         * stack.
         */
        private static final AspectList COST = new AspectList()
                .add(Aspect.FIRE, 200).add(Aspect.ENTROPY, 100).add(Aspect.AIR, 100);
        private static final AspectList COST_BOMB = new AspectList()
                .add(Aspect.FIRE, 100).add(Aspect.ENTROPY, 200).add(Aspect.AIR, 100);
        private static final AspectList COST_DEVIL = new AspectList()
                .add(Aspect.FIRE, 100).add(Aspect.ENTROPY, 100)
                .add(Aspect.AIR, 100).add(Aspect.EARTH, 100);

        @Override
        public AspectList getVisCost(ItemStack f) {
            // BATBOMBS is tested first, so a stack carrying both upgrades would be charged
            // `COST_BOMB`.
            return isUpgradedWith(f, BATBOMBS) ? COST_BOMB
                    : isUpgradedWith(f, DEVILBATS) ? COST_DEVIL : COST;
        }

        @Override
        public int getActivationCooldown(ItemStack f) { return 1000; }

        @Override
        public String getSortingHelperBase() { return "HH"; }

        @Override
        public int getFocusColor(ItemStack f) { return 0xDC3602; }

        @Override
        public int[] getPossibleUpgradesByRank(ItemStack f, int rank) {
            // Arrays are chosen by rank. The third rank offers BATBOMBS or DEVILBATS and the fifth
            // offers VAMPIREBATS, alongside ids 1 and 0, which every rank lists.
            return FociContent.byRank(rank, new int[]{1, 0}, new int[]{1, 0}, new int[]{1, 0, BATBOMBS, DEVILBATS},
                    new int[]{1, 0}, new int[]{1, 0, VAMPIREBATS});
        }

        @Override
        public boolean canApplyUpgrade(ItemStack f, Player player, int type, int rank) {
            // Only the vampire upgrade is gated. The server reads completed research from the
            // player's persistent data, and the client reads the locally cached knowledge tag.
            if (type != VAMPIREBATS) return true;
            return player instanceof ServerPlayer server
                    ? ResearchProgress.completed(server.getPersistentData()).contains("VAMPBAT")
                    : ClientKnowledgeAccess.has("VAMPBAT");
        }

        @Override
        public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
            // The target is searched within 32 blocks; a null or non-living result ends the method
            // with true and no swing.
            Entity pointed = pointed(player, 32.0);
            // The spawn origin sits 0.16 to the side of the player, based on yaw in radians. For
            // example, at yaw 0, cos is 1 and sin is 0, so x shifts by -0.16 and z is unchanged.
            double px = player.getX() - Mth.cos(player.getYRot() / 180.0F * 3.14159265F) * 0.16F;
            // The height is mid-body plus a net 0.2, then lines below push the point 0.5 further
            // along the view vector.
            double py = player.getBoundingBox().minY + player.getBbHeight() / 2.0F + 0.25 - 0.05000000014901161;
            double pz = player.getZ() - Mth.sin(player.getYRot() / 180.0F * 3.14159265F) * 0.16F;
            Vec3 look = player.getViewVector(1.0F);
            px += look.x * 0.5;
            py += look.y * 0.5;
            pz += look.z * 0.5;
            if (pointed instanceof LivingEntity target) {
                if (!level.isClientSide) {
                    // With PvP off, a player target aborts before any vis is spent or a bat is
                    // created.
                    if (pointed instanceof Player && !level.getServer().isPvpAllowed()) return true;
                    ItemStack focus = FociContent.getFocusItem(wand);
                    FireBat bat = new FireBat(FIREBAT.get(), level);
                    bat.moveTo(px, py + bat.getBbHeight(), pz, player.getYRot(), 0.0F);
                    bat.setTarget(target);
                    // `damBonus` must be assigned before `setSummoned`, because `setSummoned`
                    // calls `damage()`, which reads it. With potency 2 the attack is 4, or 5 once
                    // `setDevil` recomputes it.
                    bat.damBonus = FociContent.getFocusPotency(wand);
                    bat.setSummoned(true);
                    bat.setHanging(false);
                    if (isUpgradedWith(focus, DEVILBATS)) bat.setDevil(true);
                    if (isUpgradedWith(focus, BATBOMBS)) bat.setExplosive(true);
                    if (isUpgradedWith(focus, VAMPIREBATS)) {
                        bat.owner = player;
                        bat.setVampire(true);
                    }
                    // Short-circuit order: `addFreshEntity` is attempted only after vis was taken.
                    // Either failure plays the wandfail sound instead of the spawn effects.
                    if (FociContent.consumeAllVis(wand, player, getVisCost(FociContent.getFocusItem(wand)), true)
                            && level.addFreshEntity(bat)) {
                        level.levelEvent(2004, BlockPos.containing(px, py, pz), 0);
                        level.playSound(null, bat.getX(), bat.getY(), bat.getZ(), FociContent.sound("ice"),
                                SoundSource.PLAYERS, 0.2F, 0.95F + level.random.nextFloat() * 0.1F);
                    } else {
                        level.playSound(null, player.getX(), player.getY(), player.getZ(), FociContent.sound("wandfail"),
                                SoundSource.PLAYERS, 0.1F, 0.8F + level.random.nextFloat() * 0.1F);
                    }
                }
                // Runs on both sides whenever a living entity was found, even if the server bailed
                // out for PvP.
                player.swing(InteractionHand.MAIN_HAND);
                return true;
            }
            return true;
        }

        /**
         * Finds the first pickable entity along the look ray, stopping at the first solid block.
         * The block clip runs first and gives a squared distance, `max`, used both to shorten the
         * ray and as the squared search limit. For example, a wall 10 blocks away gives a `max` of
         * 100, so an entity at 12 blocks is not returned. FireBats are excluded so earlier summons
         * don't block aim.
         */
        static Entity pointed(Player p, double range) {
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getViewVector(1.0F);
            Vec3 end = eye.add(look.scale(range));
            BlockHitResult block = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            double max = block.getLocation().distanceToSqr(eye);
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, eye.add(look.scale(Math.sqrt(max))),
                    p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                    e -> !e.isSpectator() && e.isPickable() && !(e instanceof FireBat), max);
            return hit == null ? null : hit.getEntity();
        }
    }

    static final class ClientKnowledgeAccess {
        /**
         * Tag type 8 is the NBT string type, so only string entries of the Research list are
         * compared; no cached knowledge means false.
         */
        static boolean has(String key) {
            CompoundTag data = ClientKnowledge.knowledge;
            if (data == null) return false;
            ListTag list = data.getList("Research", 8);
            for (int i = 0; i < list.size(); i++) if (key.equals(list.getString(i))) return true;
            return false;
        }
    }

    /**
     * Flying monster driven by `customServerAiStep` rather than goals. It hangs under solid blocks
     * until disturbed, wanders toward random nearby points or chases its target, and attacks by
     * exploding, biting without knockback or igniting.
     */
    public static class FireBat extends Monster {
        // Bits: 0 hanging, 1 summoned, 2 explosive, 3 devil, 4 vampire
        private static final EntityDataAccessor<Byte> FLAGS = SynchedEntityData.defineId(FireBat.class,
                EntityDataSerializers.BYTE);
        /**
         * The wander destination is dropped when it becomes non-empty or lies below y 1, and is
         * re-rolled when reached or at random.
         */
        private BlockPos flightTarget;
        public Player owner;
        /**
         * Potency from the focus. It is added to summoned attack damage and scales the explosive
         * blast radius, and it is saved as a signed byte.
         */
        public int damBonus;
        /**
         * Attack cooldown in server AI steps: it is set to 20 after each attack and counts down
         * once per step.
         */
        private int attackTime;

        public FireBat(EntityType<? extends FireBat> type, Level level) {
            super(type, level);
            // Naturally spawned bats start roosting; the focus clears this right after
            // construction.
            setHanging(true);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder b) {
            super.defineSynchedData(b);
            b.define(FLAGS, (byte) 0);
        }

        /**
         * Reads bit n of the flag byte. For example, a byte of 0b10110 reports explosive, summoned
         * and vampire.
         */
        private boolean bit(int n) { return (entityData.get(FLAGS) >> n & 1) != 0; }

        /**
         * Sets or clears a single bit and writes the whole byte back, which syncs it to clients.
         * For example, with v = 0b00001, n = 2 and on, the result is 0b00101.
         */
        private void bit(int n, boolean on) {
            byte v = entityData.get(FLAGS);
            entityData.set(FLAGS, (byte) (on ? v | 1 << n : v & ~(1 << n)));
        }

        public boolean isHanging() { return bit(0); }

        public void setHanging(boolean b) { bit(0, b); }

        public boolean isSummoned() { return bit(1); }

        /**
         * Summoned status changes the damage formula, so attack damage is recomputed immediately.
         */
        public void setSummoned(boolean b) {
            bit(1, b);
            damage();
        }

        public boolean isExplosive() { return bit(2); }

        public void setExplosive(boolean b) { bit(2, b); }

        public boolean isDevil() { return bit(3); }

        public void setDevil(boolean b) {
            bit(3, b);
            // Only switching devil on touches attributes: it recomputes damage and sets both max
            // and current health to 15.
            if (b) {
                damage();
                getAttribute(Attributes.MAX_HEALTH).setBaseValue(15);
                setHealth(15);
            }
        }

        public boolean isVampire() { return bit(4); }

        public void setVampire(boolean b) { bit(4, b); }

        /**
         * Summoned bats deal 2 + `damBonus`, or 3 + `damBonus` as devils; unsummoned bats deal 1.
         * For example, a devil with a bonus of 2 deals 5.
         */
        private void damage() {
            getAttribute(Attributes.ATTACK_DAMAGE)
                    .setBaseValue(isSummoned() ? (isDevil() ? 3 : 2) + damBonus : 1.0);
        }

        static boolean canSpawn(EntityType<FireBat> type, ServerLevelAccessor level, MobSpawnType reason,
                BlockPos pos, RandomSource random) {
            // Block light is compared with a roll from 0 to 6. Light 0 always passes and light 7
            // or more always fails; at light 3 the spawn passes only on rolls 3 to 6, which is 4
            // in 7.
            if (level.getBrightness(LightLayer.BLOCK, pos) > random.nextInt(7)) return false;
            return Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
        }

        @Override public float getLightLevelDependentMagicValue() { return 1.0F; }
        @Override protected float getSoundVolume() { return 0.1F; }
        @Override public float getVoicePitch() { return super.getVoicePitch() * 0.95F; }
        protected SoundEvent getAmbientSound() {
            // While hanging, the ambient sound is suppressed three times out of four.
            return isHanging() && random.nextInt(4) != 0 ? null : SoundEvents.BAT_AMBIENT;
        }
        protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.BAT_HURT; }
        protected SoundEvent getDeathSound() { return SoundEvents.BAT_DEATH; }
        @Override public boolean isPushable() { return false; }
        @Override protected void doPush(Entity entity) { }
        @Override protected void pushEntities() { }
        @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
        @Override protected void checkFallDamage(double y, boolean ground, BlockState state, BlockPos pos) { }
        @Override public boolean isIgnoringBlockTriggers() { return true; }
        @Override protected Entity.MovementEmission getMovementEmission() { return Entity.MovementEmission.NONE; }
        /**
         * Summoned bats are never despawned for distance; natural ones follow the vanilla rule.
         */
        @Override public boolean removeWhenFarAway(double d) { return !isSummoned() && super.removeWhenFarAway(d); }

        @Override
        public void aiStep() {
            // Water, rain or bubble columns deal 1 drowning damage on every AI step.
            if (isInWaterRainOrBubble()) hurt(damageSources().drown(), 1.0F);
            super.aiStep();
        }

        @Override
        public void tick() {
            super.tick();
            Level level = level();
            // Explosive bats emit an extra custom particle each client tick, jittered up to ±0.1
            // around the previous position.
            if (level.isClientSide && isExplosive()) {
                FociFx.generic(xo + (random.nextFloat() - random.nextFloat()) * 0.1F,
                        yo + getBbHeight() / 2.0F + (random.nextFloat() - random.nextFloat()) * 0.1F,
                        zo + (random.nextFloat() - random.nextFloat()) * 0.1F,
                        0.0, 0.0, 0.0, 1.0F, 1.0F, 1.0F, 0.8F, false, 151, 9, 1, 7 + random.nextInt(5), 0,
                        1.0F + random.nextFloat() * 0.5F);
            }
            if (isHanging()) {
                setDeltaMovement(0.0, 0.0, 0.0);
                // Snaps the bat so the top of its box meets the next block boundary. For example,
                // at y 64.3 it is placed at 65 − 0.9 = 64.1.
                setPos(getX(), (double) Mth.floor(getY()) + 1.0 - getBbHeight(), getZ());
            } else {
                // In flight, vertical speed is damped to 60% each tick; horizontal speed is left
                // to the server AI.
                setDeltaMovement(getDeltaMovement().multiply(1.0, 0.6, 1.0));
            }
            // Every non-vampire bat trails smoke and flame on the client.
            if (level.isClientSide && !isVampire()) {
                RandomSource r = level.random;
                level.addParticle(ParticleTypes.SMOKE, xo + (r.nextFloat() - r.nextFloat()) * 0.2F,
                        yo + getBbHeight() / 2.0F + (r.nextFloat() - r.nextFloat()) * 0.2F,
                        zo + (r.nextFloat() - r.nextFloat()) * 0.2F, 0.0, 0.0, 0.0);
                level.addParticle(ParticleTypes.FLAME, xo + (r.nextFloat() - r.nextFloat()) * 0.2F,
                        yo + getBbHeight() / 2.0F + (r.nextFloat() - r.nextFloat()) * 0.2F,
                        zo + (r.nextFloat() - r.nextFloat()) * 0.2F, 0.0, 0.0, 0.0);
            }
        }

        @Override
        protected void customServerAiStep() {
            super.customServerAiStep();
            if (attackTime > 0) attackTime--;
            LivingEntity target = getTarget();
            // Unsummoned bats pick the nearest player within 12 blocks, skipping invulnerable
            // players and spectators. Summoned bats never acquire a new target.
            if (target == null) {
                if (!isSummoned()) {
                    Player p = level().getNearestPlayer(this, 12.0);
                    if (p != null && !p.getAbilities().invulnerable && !p.isSpectator()) {
                        target = p;
                        setTarget(p);
                    }
                }
            } else if (!target.isAlive()) {
                target = null;
                setTarget(null);
            } else if (hasLineOfSight(target)) {
                attack(target, distanceTo(target));
            }

            Level level = level();
            BlockPos above = BlockPos.containing(getX(), Mth.floor(getY()) + 1, getZ());
            // A roosting bat drops when the block above stops being a redstone conductor or when a
            // player comes within 4 blocks. The early return skips all flight code while it hangs.
            if (isHanging()) {
                if (!level.getBlockState(above).isRedstoneConductor(level, above)) {
                    setHanging(false);
                    level.levelEvent(null, 1025, blockPosition(), 0);
                } else {
                    if (random.nextInt(200) == 0) yHeadRot = random.nextInt(360);
                    if (level.getNearestPlayer(this, 4.0) != null) {
                        setHanging(false);
                        level.levelEvent(null, 1025, blockPosition(), 0);
                    }
                }
                return;
            }

            double dx;
            double dy;
            double dz;
            if (target == null) {
                // A summoned bat without a target takes 2 generic damage per step, so once its
                // target dies it wastes away instead of lingering.
                if (isSummoned()) hurt(damageSources().generic(), 2.0F);
                if (flightTarget != null && (!level.isEmptyBlock(flightTarget) || flightTarget.getY() < 1)) {
                    flightTarget = null;
                }
                // A new point is rolled when there is none, on a 1 in 30 chance, or when within 2
                // blocks (squared distance under 4). X and z offsets range from −6 to 6, and y
                // from −2 to +3.
                if (flightTarget == null || random.nextInt(30) == 0
                        || flightTarget.distToCenterSqr((int) getX(), (int) getY(), (int) getZ()) < 4.0) {
                    flightTarget = new BlockPos((int) getX() + random.nextInt(7) - random.nextInt(7),
                            (int) getY() + random.nextInt(6) - 2, (int) getZ() + random.nextInt(7) - random.nextInt(7));
                }
                dx = (double) flightTarget.getX() + 0.5 - getX();
                dy = (double) flightTarget.getY() + 0.1 - getY();
                dz = (double) flightTarget.getZ() + 0.5 - getZ();
            } else {
                dx = target.getX() - getX();
                // Aims at two thirds of the target's eye height rather than its feet.
                dy = target.getY() + target.getEyeHeight() * 0.66F - getY();
                dz = target.getZ() - getZ();
            }

            Vec3 m = getDeltaMovement();
            // Each axis eases 10% toward a fixed speed in the direction of the goal: 0.5
            // horizontally and 0.7 vertically. For example, from rest with dx > 0, mx becomes
            // 0.05, approaching 0.5 over later steps.
            double mx = m.x + (Math.signum(dx) * 0.5 - m.x) * 0.10000000149011612;
            double my = m.y + (Math.signum(dy) * 0.699999988079071 - m.y) * 0.10000000149011612;
            double mz = m.z + (Math.signum(dz) * 0.5 - m.z) * 0.10000000149011612;
            setDeltaMovement(mx, my, mz);
            // The heading is derived from the new velocity and offset by −90 to Minecraft's yaw
            // convention. Adding the wrapped difference keeps the yaw continuous instead of
            // jumping across ±180.
            float yaw = (float) (Math.atan2(mz, mx) * 180.0 / Math.PI) - 90.0F;
            zza = 0.5F;
            setYRot(getYRot() + Mth.wrapDegrees(yaw - getYRot()));
            // A wandering bat under a solid block roosts again on a 1 in 100 chance per step.
            if (target == null && random.nextInt(100) == 0
                    && level.getBlockState(above).isRedstoneConductor(level, above)) {
                setHanging(true);
            }
            if (target instanceof Player p && p.getAbilities().invulnerable) setTarget(null);
        }

        private void attack(LivingEntity e, float dist) {
            // The hit requires the cooldown to be at zero and the distance to be under max(2.5,
            // 1.1 × target width). The two boxes must also overlap vertically.
            if (attackTime > 0 || dist >= Math.max(2.5F, e.getBbWidth() * 1.1F)
                    || e.getBoundingBox().maxY <= getBoundingBox().minY
                    || e.getBoundingBox().minY >= getBoundingBox().maxY) return;

            if (isSummoned()) e.setLastHurtByMob(this);
            if (isVampire()) {
                // Regeneration is only given when the owner has none, so repeated bites don't keep
                // refreshing it; the bat heals 1 on every hit.
                if (owner != null && !owner.hasEffect(MobEffects.REGENERATION)) {
                    owner.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 26, 1));
                }
                heal(1.0F);
            }
            attackTime = 20;
            Level level = level();
            // Explosive bats always blow up and others do so 1 time in 10, but devils never do.
            // For example, an explosive bat with a bonus of 3 makes a radius of 1.5 + 0.99 = 2.49.
            // The explosion breaks no blocks, and the bat is removed.
            if ((isExplosive() || level.random.nextInt(10) == 0) && !isDevil()) {
                // Clearing invulnerability frames lets the blast land even right after another
                // hit.
                e.invulnerableTime = 0;
                level.explode(this, getX(), getY(), getZ(), 1.5F + (isExplosive() ? damBonus * 0.33F : 0.0F), false,
                        Level.ExplosionInteraction.NONE);
                discard();
            } else if (isVampire() || level.random.nextBoolean()) {
                // Melee hit without knockback on the target
                Vec3 keep = e.getDeltaMovement();
                doHurtTarget(e);
                // Restoring the prior velocity and clearing both impulse flags undoes any
                // knockback `doHurtTarget` applied.
                e.hasImpulse = false;
                e.setDeltaMovement(keep);
                e.hurtMarked = false;
            } else {
                // Summoned bats set targets on fire for 4 seconds, natural ones for 2.
                e.igniteForSeconds(isSummoned() ? 4.0F : 2.0F);
            }
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BAT_HURT, SoundSource.HOSTILE, 0.5F,
                    0.9F + level.random.nextFloat() * 0.2F);
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // Fire and explosion damage are ignored, so bats are unhurt by their own or each
            // other's blasts.
            if (isInvulnerableTo(source) || source.is(DamageTypeTags.IS_FIRE)
                    || source.is(DamageTypeTags.IS_EXPLOSION)) {
                return false;
            }
            // Any accepted damage knocks a roosting bat loose on the server.
            if (!level().isClientSide && isHanging()) setHanging(false);
            return super.hurt(source, amount);
        }

        @Override
        protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
            super.dropCustomDeathLoot(level, source, recent);
            // Only natural bats drop 0 to 2 gunpowder; a roll of 0 drops nothing.
            if (!isSummoned()) {
                int n = random.nextInt(3);
                if (n > 0) spawnAtLocation(new ItemStack(Items.GUNPOWDER, n));
            }
        }

        @Override
        public void addAdditionalSaveData(CompoundTag t) {
            super.addAdditionalSaveData(t);
            // The whole flag byte is stored at once. `damBonus` is narrowed to a byte, so values
            // above 127 wrap.
            t.putByte("BatFlags", entityData.get(FLAGS));
            t.putByte("damBonus", (byte) damBonus);
        }

        @Override
        public void readAdditionalSaveData(CompoundTag t) {
            super.readAdditionalSaveData(t);
            entityData.set(FLAGS, t.getByte("BatFlags"));
            damBonus = t.getByte("damBonus");
            // Setters are bypassed on load, so damage is recomputed from the restored flags and
            // bonus, and devil max health is set here explicitly.
            damage();
            if (isDevil()) getAttribute(Attributes.MAX_HEALTH).setBaseValue(15);
        }
    }
}
