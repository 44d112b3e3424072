/*
 * Registers a single block on the mod bus and gives it all its behaviour. Once placed on the
 * server it schedules one tick that removes it. Any entity standing in its space is handled by
 * entityInside on each tick it is there. The client draws it only through particles from
 * OuterBossClient, not a model.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.entities.IEldritchMob;

/**
 * The eldritch field the warden spreads around itself in a frenzy: a crackling floor layer with
 * no collision that weakens and slows whatever walks through it, except eldritch mobs, and fades
 * on its own after a few seconds.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterHazard {
    private OuterHazard() {
    }

    public static final DeferredBlock<Block> BLOCK = DeferredBlock.createBlock(AlchemyContent.id("eldritch_field"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Hardness -1 makes it unbreakable by hand, and it drops nothing. Replaceable lets placed
        // blocks overwrite it, it gives light level 6, and mobs never spawn on it.
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new FieldBlock(
                BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noCollission().noOcclusion()
                        .noLootTable().replaceable().lightLevel(state -> 6).isValidSpawn((s, l, p, t) -> false))));
    }

    static final class FieldBlock extends Block {
        /** A sliver on the floor, so the field can be seen and aimed at. */
        private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

        FieldBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            // The codec rebuilds the block through the properties constructor.
            return simpleCodec(FieldBlock::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // With no model drawn, the field is seen only through the particles from animateTick.
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // An empty collision shape lets entities walk into the block's space, which is what
            // lets entityInside reach them.
            return Shapes.empty();
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
            // The delay is 120 plus 0 to 79 ticks, so 120 to 199 ticks, and the client never
            // schedules it.
            super.onPlace(state, level, pos, old, moved);
            // Each field lasts 6 to 10 seconds.
            if (!level.isClientSide) level.scheduleTick(pos, this, 120 + level.random.nextInt(80));
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // The only scheduled tick ends the field, turning its position into air or into the
            // fluid held there.
            level.removeBlock(pos, false);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Non-living entities such as dropped items pass through untouched.
            if (!(entity instanceof LivingEntity living) || entity instanceof IEldritchMob) return;
            // Weakness lasts 40 ticks and is reapplied each tick inside, so it keeps going for two
            // seconds after leaving.
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            // Horizontal speed is cut to 66% on every tick spent in the field.
            Vec3 motion = living.getDeltaMovement();
            // For example, an x speed of 0.3 becomes 0.198 after one tick and about 0.13 after
            // two. Vertical speed is left alone, so jumping and falling are unaffected.
            living.setDeltaMovement(motion.x * 0.66, motion.y, motion.z * 0.66);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            OuterBossClient.fieldEffects(level, pos);
        }
    }
}
