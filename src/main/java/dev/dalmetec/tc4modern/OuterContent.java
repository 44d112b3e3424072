/*
 * Declares and registers the ancient-stone blocks, their items, and the eldritch void block with
 * its block entity. The holders are created from ids up front, and register fills them when the
 * mod bus fires RegisterEvent. The block-entity and item steps call get() on block holders, so
 * they depend on the blocks being registered first. Most blocks start from the shared stone()
 * properties and get per-block changes. Glyphed stone has fixed drops and gives experience. The
 * void block cannot be broken, is not drawn as a block, and damages entities inside it.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterContent {
    public static final DeferredHolder<Block, Block> STONE = block("ancient_stone");
    public static final DeferredHolder<Block, Block> ROCK = block("ancient_rock");
    public static final DeferredHolder<Block, Block> NO_SPAWN = block("ancient_stone_no_spawn");
    public static final DeferredHolder<Block, Block> CRUST = block("crusted_stone");
    public static final DeferredHolder<Block, Block> PEDESTAL = block("ancient_pedestal");
    public static final DeferredHolder<Block, Block> GLOWING = block("glowing_crusted_stone");
    public static final DeferredHolder<Block, Block> GLYPHED = block("glyphed_stone");
    public static final DeferredHolder<Block, Block> VOID = block("eldritch_void");
    public static final DeferredHolder<Block, StairBlock> STAIRS = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("ancient_stone_stairs"));
    public static final DeferredHolder<Block, SlabBlock> SLAB = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("ancient_stone_slab"));
    /**
     * The block-entity type for the void block, registered under the same id as the block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VoidEntity>> VOID_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("eldritch_void"));

    private static DeferredHolder<Block, Block> block(String path) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(path));
    }

    /**
     * Returns a new Properties object on each call, so the per-block changes made in register do
     * not carry over to other blocks.
     */
    static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of()
                .strength(2F, TC4SoundTypes.res(10F))
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops();
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (var block : List.of(STONE, ROCK, NO_SPAWN, CRUST, PEDESTAL, GLOWING, GLYPHED)) {
                var properties = stone();
                // Mobs cannot spawn on these three blocks.
                if (block == NO_SPAWN || block == GLOWING || block == GLYPHED) {
                    properties.isValidSpawn((state, level, pos, type) -> false);
                }
                if (block == CRUST) {
                    properties.lightLevel(state -> 4);
                }
                if (block == GLOWING || block == GLYPHED) {
                    // The later strength and lightLevel calls replace the values set earlier, so
                    // these two blocks get resistance 30 and light 12 instead.
                    properties.strength(2F, 30F).lightLevel(state -> 12).noOcclusion();
                }
                // Only GLYPHED gets the GlyphedStone subclass. The rest are plain blocks with the
                // properties built above.
                helper.register(block.getId(), block == GLYPHED ? new GlyphedStone(properties) : new Block(properties));
            }
            // STONE.get() relies on the stone block registered by the loop above in this same
            // callback.
            helper.register(STAIRS.getId(), new StairBlock(STONE.get().defaultBlockState(), stone()));
            helper.register(SLAB.getId(), new SlabBlock(stone()));
            // Negative hardness makes the block unbreakable in vanilla rules. noLootTable means it
            // drops nothing.
            helper.register(VOID.getId(), new VoidBlock(BlockBehaviour.Properties.of()
                    .strength(-1F, TC4SoundTypes.res(6000000F))
                    .noOcclusion()
                    .noLootTable()
                    .lightLevel(state -> 3)
                    .isValidSpawn((state, level, pos, type) -> false)));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(
                VOID_ENTITY.getId(),
                BlockEntityType.Builder.of(VoidEntity::new, VOID.get()).build(null)));
        event.register(Registries.ITEM, helper -> {
            // GLYPHED and VOID are not in this list, so neither gets a block item here.
            for (var block : List.of(STONE, ROCK, NO_SPAWN, CRUST, PEDESTAL, GLOWING, STAIRS, SLAB)) {
                helper.register(block.getId(), new net.minecraft.world.item.BlockItem(block.get(), new net.minecraft.world.item.Item.Properties()));
            }
        });
    }

    static final class GlyphedStone extends net.minecraft.world.level.block.Block {
        GlyphedStone(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder builder) {
            // Always drops one knowledge fragment, whatever the tool or loot table.
            return List.of(new net.minecraft.world.item.ItemStack(BasicsContent.KNOWLEDGE_FRAGMENT.get()));
        }

        @Override
        public int getExpDrop(BlockState state, net.minecraft.world.level.LevelAccessor level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity, Entity breaker, net.minecraft.world.item.ItemStack tool) {
            // Gives 1 to 4 experience points.
            return 1 + level.getRandom().nextInt(4);
        }
    }

    public static final class VoidEntity extends net.minecraft.world.level.block.entity.BlockEntity {
        VoidEntity(BlockPos pos, BlockState state) {
            // VOID_ENTITY must already be registered when a void block entity is created.
            super(VOID_ENTITY.get(), pos, state);
        }
    }

    static final class VoidBlock extends BaseEntityBlock {
        VoidBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(VoidBlock::new);
        }

        @Override
        public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new VoidEntity(pos, state);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // The block's model is not drawn.
            return RenderShape.INVISIBLE;
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(
                BlockState state,
                net.minecraft.world.level.BlockGetter level,
                BlockPos pos,
                net.minecraft.world.phys.shapes.CollisionContext context) {
            // An empty shape means the block shows no outline and cannot be targeted.
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(
                BlockState state,
                net.minecraft.world.level.BlockGetter level,
                BlockPos pos,
                net.minecraft.world.phys.shapes.CollisionContext context) {
            // The collision box is inset by 1/8 on every side, which leaves a 0.75-block cube in
            // the centre.
            return net.minecraft.world.phys.shapes.Shapes.box(0.125, 0.125, 0.125, 0.875, 0.875, 0.875);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Entities in their first 20 ticks, one second, take no damage.
            if (entity.tickCount <= 20) {
                return;
            }
            // Players in creative mode (instabuild) are exempt.
            if (entity instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild) {
                return;
            }
            // Deals 8 damage of the fell-out-of-world type on each call for an entity inside the
            // block.
            entity.hurt(level.damageSources().fellOutOfWorld(), 8F);
        }
    }
}
