/*
 * A crystal cluster block that attaches to the face it was placed on and needs a sturdy face on
 * the block behind it to stay. Placement and every neighbour shape update check that support,
 * refusing the placement or turning the block to air when the support is missing. When broken
 * without silk touch it drops shards chosen by its variant number, and on the client it now and
 * then emits a rising end-rod particle.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CrystalClusterBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Indexes into TC4Modern.SHARDS for drops; values below 6 name one shard type, and 6 or more
     * mean a mixed cluster.
     */
    public final int variant;

    public CrystalClusterBlock(BlockBehaviour.Properties properties, int variant) {
        super(properties);
        this.variant = variant;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face becomes FACING, so clicking the top of a block makes the cluster point
        // up; returning null refuses the placement when the supporting face is not sturdy.
        BlockState state = defaultBlockState().setValue(FACING, context.getClickedFace());
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The support lies opposite the facing: a cluster facing UP at y 65 checks the block at y
        // 64 and needs that block's top face to be sturdy.
        BlockPos support = pos.relative(facing.getOpposite());
        return level.getBlockState(support).isFaceSturdy(level, support, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // This runs on every neighbour change, not only the support's, so any shape update
        // rechecks the support.
        if (!state.canSurvive(level, pos)) {
            // Air makes the host destroy the block, and that spawns its drops.
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // The same 12 by 14 by 12 box is returned for every facing.
        return Block.box(2, 0, 2, 14, 14, 14);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder lootParams) {
        ItemStack tool = lootParams.getOptionalParameter(LootContextParams.TOOL);
        // A tool with silk touch returns the cluster itself; loot with no tool parameter skips
        // this and gives shards.
        if (tool != null
                && EnchantmentHelper.getItemEnchantmentLevel(lootParams.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), tool) > 0) {
            return List.of(new ItemStack(this));
        }

        List<ItemStack> drops = new ArrayList<>();
        // Variant 2 yields six of shard 2; variant 6 or higher yields one each of shards 0 to 5,
        // so six shards either way.
        if (variant < 6) {
            drops.add(new ItemStack(TC4Modern.SHARDS.get(variant).get(), 6));
        } else {
            for (int shard = 0; shard < 6; shard++) {
                drops.add(new ItemStack(TC4Modern.SHARDS.get(shard).get()));
            }
        }
        return drops;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one call in 17 spawns a particle at a random point inside the block cube, drifting
        // upward at 0.01 per tick.
        if (random.nextInt(17) == 0) {
            level.addParticle(ParticleTypes.END_ROD, pos.getX() + random.nextDouble(),
                    pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(), 0, 0.01, 0);
        }
    }
}
