/*
 * Registers the eldritch crystal block and its Crystal block-entity type. The block has a FACING
 * property, hides its own model, gives light level 7 and drops a balanced shard. The block-entity
 * type is built from BLOCK.get(), so register adds the block before the type. Crystal holds no
 * state of its own. Its position and block state are what the client renderer reads to draw it.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterCrystal {
    public static final DeferredHolder<Block, CrystalBlock> BLOCK =
            DeferredHolder.create(net.minecraft.core.registries.Registries.BLOCK, AlchemyContent.id("eldritch_crystal"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Crystal>> TYPE =
            DeferredHolder.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("eldritch_crystal"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(net.minecraft.core.registries.Registries.BLOCK, helper -> helper.register(
                BLOCK.getId(),
                new CrystalBlock()));
        event.register(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(TYPE.getId(),
                BlockEntityType.Builder.of(Crystal::new, BLOCK.get()).build(null)));
    }

    public static final class CrystalBlock extends BaseEntityBlock {
        CrystalBlock() {
            super(BlockBehaviour.Properties.of()
                    .strength(0.7F, TC4SoundTypes.res(1F))
                    .lightLevel(state -> 7)
                    .sound(TC4SoundTypes.CRYSTAL)
                    .noOcclusion());
            // Any state created without an explicit facing points UP.
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.UP));
        }

        @Override
        protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() {
            // The decoded properties are ignored. The codec always builds a crystal with the fixed
            // properties from the constructor.
            return simpleCodec(properties -> new CrystalBlock());
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // FACING allows all six directions, and the client renderer rotates the model to
            // match.
            builder.add(BlockStateProperties.FACING);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // Only the block-entity renderer draws the crystal.
            return RenderShape.INVISIBLE;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Crystal(pos, state);
        }

        @Override
        protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(
                BlockState state,
                net.minecraft.world.level.storage.loot.LootParams.Builder builder) {
            // Always drops exactly one balanced shard, ignoring the loot table and the tool.
            return java.util.List.of(new net.minecraft.world.item.ItemStack(TC4Modern.BALANCED_SHARD.get()));
        }
    }

    public static final class Crystal extends BlockEntity {
        Crystal(BlockPos pos, BlockState state) {
            // TYPE must already be registered when a crystal block entity is created.
            super(TYPE.get(), pos, state);
        }
    }
}
