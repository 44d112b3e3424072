package dev.dalmetec.tc4modern;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The primal focus and the orb it fires. The orb carries all six primal aspects: it bursts with
 * an explosion that breaks terrain, and rarely leaves a new aura node or a patch of tainted land
 * where it burst. With the seeker upgrade the orb bends toward the nearest creature ahead.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class PrimalFocus {
    private PrimalFocus() {
    }

    public static final DeferredHolder<Item, Item> FOCUS = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("focus_primal"));
    public static final DeferredHolder<EntityType<?>, EntityType<Orb>> ORB =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("primal_orb"));

    /** Upgrade id of the seeker upgrade, offered at rank 3. */
    static final int SEEKER = 16;

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(FOCUS.getId(), new Focus()));
        event.register(Registries.ENTITY_TYPE, helper -> helper.register(ORB.getId(),
                EntityType.Builder.<Orb>of(Orb::new, MobCategory.MISC).sized(0.5F, 0.5F)
                        .clientTrackingRange(4).updateInterval(1).build("primal_orb")));
    }

    /** The primal focus: one orb per click, costing a random share of every primal aspect. */
    public static final class Focus extends FociContent.Focus {
        /**
         * Each primal costs 50, 100, 150, 200 or 250 centivis, drawn afresh on every call, so no
         * two casts cost quite the same.
         */
        @Override
        public AspectList getVisCost(ItemStack focus) {
            AspectList cost = new AspectList();
            for (Aspect aspect : Aspect.getPrimalAspects()) {
                cost.add(aspect, 50 + ThreadLocalRandom.current().nextInt(5) * 50);
            }
            return cost;
        }

        @Override
        public int getActivationCooldown(ItemStack focus) {
            return 500;
        }

        @Override
        public String getSortingHelperBase() {
            return "PR";
        }

        @Override
        public int getFocusColor(ItemStack focus) {
            return 0xEECCFF;
        }

        @Override
        public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
            return FociContent.byRank(rank, new int[]{FociContent.FRUGAL, FociContent.POTENCY},
                    new int[]{FociContent.FRUGAL, FociContent.POTENCY}, new int[]{FociContent.FRUGAL, SEEKER},
                    new int[]{FociContent.FRUGAL, FociContent.POTENCY}, new int[]{FociContent.FRUGAL, FociContent.POTENCY});
        }

        /** The server pays the vis and throws the orb; both sides swing the arm. */
        @Override
        public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
            ItemStack focus = FociContent.getFocusItem(wand);
            if (!level.isClientSide && FociContent.consumeAllVis(wand, player, getVisCost(focus), true)) {
                Orb orb = new Orb(level, player, isUpgradedWith(focus, SEEKER));
                orb.potency = FociContent.getFocusPotency(wand);
                level.addFreshEntity(orb);
                level.playSound(null, player.blockPosition(), FociContent.sound("zap"), SoundSource.PLAYERS, 0.5F,
                        0.8F + level.random.nextFloat() * 0.2F);
            }
            player.swing(InteractionHand.MAIN_HAND);
            return true;
        }
    }

    /** The primal orb: flies straight, or seeks, and bursts on the first thing it touches. */
    public static final class Orb extends ThrowableProjectile {
        /** Launch speed in blocks per tick; a seeker keeps it while turning. */
        static final float SPEED = 0.4F;
        static final int LIFETIME = 200;
        /** Entity event that makes clients draw the burst. */
        static final byte BURST = 16;

        /** Whether the orb seeks; set at launch and not saved, so a reloaded orb flies straight. */
        private boolean seeker;
        /** Focus potency at launch: more damage and a bigger blast. Not saved. */
        int potency;

        public Orb(EntityType<? extends Orb> type, Level level) {
            super(type, level);
        }

        /** An orb launched from the shooter's eyes along its look. */
        public Orb(Level level, LivingEntity shooter, boolean seeker) {
            super(ORB.get(), shooter, level);
            this.seeker = seeker;
            shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot(), 0.0F, SPEED, 0.0F);
        }

        public boolean seeker() {
            return seeker;
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
        }

        @Override
        protected double getDefaultGravity() {
            return 0;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide) {
                PrimalFocusClient.trail(this);
                return;
            }
            if (tickCount > LIFETIME) {
                discard();
                return;
            }
            if (seeker) seek();
        }

        /**
         * Turns a fifth of the way toward the nearest living creature within 16 blocks that lies
         * ahead of the orb, never the shooter, at constant speed.
         */
        private void seek() {
            Vec3 motion = getDeltaMovement();
            if (motion.lengthSqr() == 0) return;
            Entity owner = getOwner();
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class, new AABB(blockPosition()).inflate(16.0),
                    e -> e != owner && e.isAlive() && !e.isSpectator())) {
                Vec3 to = candidate.getBoundingBox().getCenter().subtract(position());
                if (to.dot(motion) <= 0) continue;
                double distance = to.lengthSqr();
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            if (best == null) return;
            Vec3 to = best.getBoundingBox().getCenter().subtract(position()).normalize();
            setDeltaMovement(motion.normalize().scale(0.8).add(to.scale(0.2)).normalize().scale(motion.length()));
        }

        /**
         * The burst. The orb's own random decides first whether the rare effect happens (2 in 100)
         * and then which: tainted land or a new aura node where the orb is. The blast itself breaks
         * terrain; a creature struck directly also takes magic damage.
         */
        @Override
        public void onHit(HitResult result) {
            if (level().isClientSide || !(level() instanceof ServerLevel server)) return;
            boolean rare = random.nextInt(100) <= 1;
            boolean taint = rare && random.nextBoolean();
            Entity owner = getOwner();
            if (result instanceof EntityHitResult hit && hit.getEntity() != owner
                    && hit.getEntity() instanceof LivingEntity victim) {
                victim.hurt(damageSources().indirectMagic(this, owner), 6.0F + 2.0F * potency);
            }
            server.explode(this, getX(), getY(), getZ(), 2.0F + 0.5F * potency, Level.ExplosionInteraction.TNT);
            BlockPos at = blockPosition();
            if (rare && taint) {
                // A disc of radius 3 around the burst becomes tainted land.
                for (int x = -3; x <= 3; x++) {
                    for (int z = -3; z <= 3; z++) {
                        if (x * x + z * z <= 9) TaintBiomes.spread(server, at.offset(x, 0, z));
                    }
                }
            } else if (rare && (server.getBlockState(at).isAir() || server.getBlockState(at).canBeReplaced())) {
                AuraNodeFeature.createRandomNodeAt(server, at, random, false, false, false);
            }
            server.broadcastEntityEvent(this, BURST);
            discard();
        }

        @Override
        public void handleEntityEvent(byte id) {
            if (id == BURST) {
                if (level().isClientSide) PrimalFocusClient.burst(this);
            } else {
                super.handleEntityEvent(id);
            }
        }
    }
}
