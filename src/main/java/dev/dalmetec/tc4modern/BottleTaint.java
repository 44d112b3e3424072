/*
 * Registers a throwable bottle item and its projectile entity under the same id, and defines what
 * happens when the projectile lands. Using the item plays a throw sound and, on the server only,
 * spawns the projectile just below the player's eyes, aimed 20 degrees above the look direction
 * with a small random spread. On hit, the server gives flux taint to nearby living entities and
 * spreads taint at random spots around the impact. It then broadcasts entity event 3, so clients
 * run the replaceable burst hook, and discards the entity.
 */
package dev.dalmetec.tc4modern;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.entities.ITaintedMob;

/**
 * Bottled taint: a thrown bottle whose impact inflicts flux taint on nearby
 * untainted mobs and spreads taint and taint fibres around the impact point.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class BottleTaint {
    /**
     * Bound to an id only; get() resolves once register below has run for the item registry.
     */
    public static final DeferredHolder<Item, Item> ITEM =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("bottle_taint"));
    /**
     * Same id as the item, so the entity type and the item share one registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Projectile>> ENTITY =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("bottle_taint"));
    /** Client-side burst effect, run when the projectile shatters. */
    public static Consumer<Projectile> burst = p -> {};

    /**
     * Both objects are created inside the registry event, and the holders above find them by id.
     * The entity is a 0.25 block cube, tracked within 4 chunks, with position updates every 10
     * ticks.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, h -> h.register(ITEM.getId(), new Bottle()));
        event.register(Registries.ENTITY_TYPE, h -> h.register(ENTITY.getId(),
                EntityType.Builder.<Projectile>of(Projectile::new, MobCategory.MISC)
                        .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10)
                        .build(ENTITY.getId().toString())));
    }

    public static final class Bottle extends Item {
        Bottle() {
            super(new Properties().stacksTo(8));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // The pitch is 0.4 divided by a value in 0.8 to 1.2, so it ranges from about 0.33 to
            // 0.5.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.5f, 0.4f / (level.random.nextFloat() * 0.4f + 0.8f));
            // Only the server spawns the entity; the client just plays the sound and shrinks its
            // own copy of the stack.
            if (!level.isClientSide) {
                Projectile projectile = new Projectile(ENTITY.get(), level);
                projectile.setOwner(player);
                double yaw = Math.toRadians(player.getYRot());
                double pitch = Math.toRadians(player.getXRot());
                // The start point is shifted 0.16 blocks sideways from the player and 0.1 below
                // eye height; at yaw 0 the shift is -0.16 on x.
                projectile.setPos(player.getX() - Math.cos(yaw) * 0.16, player.getEyeY() - 0.1,
                        player.getZ() - Math.sin(yaw) * 0.16);
                // Subtracting 20 degrees from the pitch before taking the sine raises the aim.
                // When looking level (pitch 0), y is sin 20° ≈ 0.34, which is about 0.32 after
                // normalizing.
                Vec3 direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch),
                        -Math.sin(pitch - Math.toRadians(20.0)), Math.cos(yaw) * Math.cos(pitch)).normalize();
                // Gaussian jitter of 0.0075 is added on each axis, then the whole vector is
                // halved, so the launch speed is about 0.5 blocks per tick.
                projectile.setDeltaMovement(direction.add(
                        level.random.nextGaussian() * 0.0075, level.random.nextGaussian() * 0.0075,
                        level.random.nextGaussian() * 0.0075).scale(0.5));
                level.addFreshEntity(projectile);
            }
            // Creative players keep the stack.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    public static final class Projectile extends ThrowableItemProjectile {
        public Projectile(EntityType<? extends Projectile> type, Level level) {
            super(type, level);
        }

        @Override
        protected Item getDefaultItem() {
            return ITEM.get();
        }

        @Override
        protected double getDefaultGravity() {
            return 0.05;
        }

        @Override
        protected void onHit(HitResult hit) {
            super.onHit(hit);
            // Impact effects run only on the server; clients learn of the hit through entity event
            // 3.
            if (level().isClientSide) return;
            impact();
        }

        public void impact() {
            if (!(level() instanceof ServerLevel serverLevel)) return;
            // The search box is a zero-size box grown by 5 each way, which makes a 10-block cube,
            // so its corners lie more than 5 blocks away in straight-line distance.
            for (LivingEntity living : serverLevel.getEntitiesOfClass(LivingEntity.class,
                    new AABB(position(), position()).inflate(5.0))) {
                // Entities that are already ITaintedMob, and those for which heal and harm are
                // inverted, are skipped. The others get 100 ticks of flux taint at amplifier 0
                // with visible particles.
                if (!(living instanceof ITaintedMob) && !living.isInvertedHealAndHarm()) {
                    living.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 100, 0, false, true));
                }
            }
            // Flooring rounds toward negative infinity, so a coordinate of -0.5 becomes -1, not 0.
            int x = Mth.floor(getX());
            int y = Mth.floor(getY());
            int z = Mth.floor(getZ());
            // Ten attempts are made. Each offset is (a−b)·5, which lies between −5 and 5, and the
            // int cast truncates toward zero, so offsets run from −4 to 4 and cluster near 0; for
            // example, 0.9−0.1 gives 4.0, which becomes 4. The height stays at the impact y.
            for (int i = 0; i < 10; i++) {
                BlockPos pos = new BlockPos(x + (int) ((random.nextFloat() - random.nextFloat()) * 5f), y,
                        z + (int) ((random.nextFloat() - random.nextFloat()) * 5f));
                // A coin flip per attempt means about five spots are tried on average, and spots
                // that are already tainted are skipped.
                if (serverLevel.random.nextBoolean() && !TaintBiomes.isTainted(serverLevel, pos)) {
                    TaintBiomes.spread(serverLevel, pos);
                    // Fibres are placed only where the block below renders as solid and the target
                    // block can be replaced.
                    if (serverLevel.getBlockState(pos.below()).isSolidRender(serverLevel, pos.below())
                            && serverLevel.getBlockState(pos).canBeReplaced()) {
                        serverLevel.setBlock(pos, TC4Modern.TAINT_FIBRES.get().defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
            // The broadcast must come before discard so clients still have the entity when the
            // event arrives.
            serverLevel.broadcastEntityEvent(this, (byte) 3);
            discard();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void handleEntityEvent(byte id) {
            // Id 3 is taken over for the burst hook, and every other id falls back to the
            // inherited handling.
            if (id == 3) burst.accept(this);
            else super.handleEntityEvent(id);
        }
    }
}
