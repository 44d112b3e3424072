/*
 * Makes ten attempts to place a pod in a random column within 16 blocks of the feature origin.
 * Each attempt walks down to the first block that sits on dirt, then climbs at most 64 blocks
 * looking for two empty blocks where the pod can survive. Each pod placed gets an age from 3 to 7
 * and a random primal aspect. place returns true if at least one pod was placed.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import thaumcraft.api.aspects.Aspect;

/** In-worldgen mana pods: scattered grown pods under logs in magical forests. */
public final class ManaPodFeature extends Feature<NoneFeatureConfiguration>
{
	public ManaPodFeature()
	{
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx)
	{
		var level = ctx.level();
		RandomSource rand = ctx.random();
		boolean placed = false;
		for(int attempts = 0; attempts < 10; ++attempts)
		{
			int x = ctx.origin().getX() + rand.nextInt(16);
			int z = ctx.origin().getZ() + rand.nextInt(16);
			// The first column is kept so that the jitter stays within 3 blocks of it instead of
			// drifting.
			int ox = x, oz = z;
			// walk down to the first block above dirt
			int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
			// Without dirt in the column, the walk stops at the minimum build height.
			while(y > level.getMinBuildHeight() && !level.getBlockState(new BlockPos(x, y - 1, z))
				.is(BlockTags.DIRT))
				--y;

			// scan upwards; on blocked spots, jitter the column around the start
			for(int tries = 0; y + tries < Math.min(level.getMaxBuildHeight(), y + 64); ++tries)
			{
				BlockPos pos = new BlockPos(x, y + tries, z);
				// The chosen spot and the block below it must both be empty.
				if(level.isEmptyBlock(pos) && level.isEmptyBlock(pos.below()))
				{
					BlockState state = BasicsContent.MANA_POD.get().defaultBlockState();
					if(state.canSurvive(level, pos))
					{
						state = state.setValue(ManaPodBlock.AGE, 3 + rand.nextInt(5));
						// Flag 2 sends the change to clients without updating neighbours.
						level.setBlock(pos, state, 2);
						if(level.getBlockEntity(pos) instanceof ManaPodEntity pod)
						{
							ArrayList<Aspect> primals = Aspect.getPrimalAspects();
							pod.aspect = primals.get(rand.nextInt(primals.size()));
							// Only setChanged is called here, not changed(), so no block update is
							// sent.
							pod.setChanged();
						}
						placed = true;
						break;
					}
				}
				else
				{
					// Both offsets fall in -3 to 3 and tries keeps rising, so the next check is
					// one block higher in a nearby column.
					x = ox + rand.nextInt(4) - rand.nextInt(4);
					z = oz + rand.nextInt(4) - rand.nextInt(4);
				}
			}
		}
		return placed;
	}
}
