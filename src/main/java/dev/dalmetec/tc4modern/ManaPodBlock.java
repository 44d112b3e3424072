/*
 * A block with an AGE from 0 to 7 and a ManaPodEntity that holds its aspect. It survives only in
 * biomes tagged greatwood/magical and only with a log directly above it; updateShape and
 * randomTick remove it when either is lost. Random ticks hand growth to the entity. The shape
 * hangs further down as the pod ages, breaking takes longer, and the drops are beans carrying the
 * entity's aspect.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import thaumcraft.api.aspects.Aspect;

/** Mana pod — hangs from magical-forest logs, grows over time, drops an aspect bean. */
public final class ManaPodBlock extends BaseEntityBlock
{
	public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
	/**
	 * The codec rebuilds the block from its properties alone, as BaseEntityBlock requires.
	 */
	public static final MapCodec<ManaPodBlock> CODEC = simpleCodec(ManaPodBlock::new);

	public ManaPodBlock(BlockBehaviour.Properties props)
	{
		super(props);
		registerDefaultState(stateDefinition.any().setValue(AGE, 0));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec()
	{
		return CODEC;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state)
	{
		// BaseEntityBlock renders nothing by default; MODEL makes the block model draw as well as
		// the block entity renderer.
		return RenderShape.MODEL;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b)
	{
		b.add(AGE);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
	{
		return new ManaPodEntity(pos, state);
	}

	public static boolean magical(LevelReader level, BlockPos pos)
	{
		// The biome tag key is built anew on each call.
		return level.getBiome(pos).is(TagKey.create(Registries.BIOME,
			AlchemyContent.id("greatwood/magical")));
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
	{
		// The block directly above must be in the logs tag.
		return magical(level, pos) && level.getBlockState(pos.above()).is(BlockTags.LOGS);
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
		LevelAccessor level, BlockPos pos, BlockPos neighborPos)
	{
		// Air makes the host destroy the block, and that spawns its drops with the block entity's
		// aspect.
		if(!state.canSurvive(level, pos))
			return Blocks.AIR.defaultBlockState();
		return state;
	}

	@Override
	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand)
	{
		// On a random tick, a pod that lost its support breaks with its drops; otherwise there is
		// a 1 in 30 chance to grow.
		if(!state.canSurvive(level, pos))
			level.destroyBlock(pos, true);
		else if(rand.nextInt(30) == 0 && level.getBlockEntity(pos) instanceof ManaPodEntity pod)
			pod.grow();
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
		CollisionContext ctx)
	{
		// This is the bottom y for each age, with the top fixed at 16: age 0 gives a box 4 pixels
		// tall (12 to 16), and age 7 one 14 pixels tall (2 to 16).
		int[] ys = {12, 10, 8, 6, 5, 4, 3, 2};
		return Block.box(4, ys[state.getValue(AGE)], 4, 12, 16, 12);
	}

	@Override
	public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos)
	{
		// Break progress is multiplied by 8 at age 0 and by 1 at age 7, so older pods take longer
		// to break.
		return super.getDestroyProgress(state, player, level, pos) * (8 - state.getValue(ManaPodBlock.AGE));
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder ctx)
	{
		int age = state.getValue(AGE);
		// Pods younger than age 2 drop nothing.
		if(age < 2)
			return List.of();
		BlockEntity be = ctx.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		// When there is no block entity or no aspect, the bean gets PLANT.
		Aspect aspect = (be instanceof ManaPodEntity pod && pod.aspect != null)
			? pod.aspect
			: Aspect.PLANT;
		// fully grown pods sometimes drop a double
		return List.of(ManaBeanItem.of(aspect,
			age == 7 && ctx.getLevel().random.nextFloat() > 0.33f ? 2 : 1));
	}
}
