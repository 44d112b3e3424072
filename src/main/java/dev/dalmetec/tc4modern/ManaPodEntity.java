/*
 * Holds a pod's aspect while its age lives on the block state. ManaPodBlock's random tick calls
 * grow, which raises AGE and sets the aspect at age 3 from this pod and its horizontal neighbours.
 * grow falls back to a random aspect if none is set. changed saves the state and sends it to
 * clients, using the update tag and packet below so the renderer can see the aspect.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.ResearchManager;

/** Mana pod's live state: age (carried on the block state) and its aspect. */
public final class ManaPodEntity extends BlockEntity
{
	public Aspect aspect;

	public ManaPodEntity(BlockPos pos, BlockState state)
	{
		super((BlockEntityType) BasicsContent.MANA_POD_ENTITY.get(), pos, state);
	}

	/** One growth step; combines neighbouring pods' aspects mid-growth. */
	public void grow()
	{
		// Age stops at 7; the pre-increment makes the code below see the new age.
		int age = getBlockState().getValue(ManaPodBlock.AGE);
		if(age < 7)
			level.setBlock(worldPosition, getBlockState().setValue(ManaPodBlock.AGE, ++age), 3);
		// Pods that have just reached age 2 or less get no aspect yet.
		if(age <= 2)
			return;

		// The mixing runs only on the step that brings the age to 3.
		if(age == 3)
		{
			AspectList donors = new AspectList();
			if(aspect != null)
				donors.add(aspect, 1);
			for(Direction d : Direction.Plane.HORIZONTAL)
				if(level.getBlockEntity(worldPosition.relative(d)) instanceof ManaPodEntity n
					&& n.aspect != null)
					donors.add(n.aspect, 1);
			if(donors.size() > 1)
			{
				// Every donor goes into the pool once and every combination twice. For donors A
				// and B whose combination is C in both orders, the pool is A, C, C, B, C, C, so C
				// is picked 4 times out of 6.
				ArrayList<Aspect> pool = new ArrayList<>();
				var as = donors.getAspects();
				for(int a = 0; a < as.length; a++)
				{
					pool.add(as[a]);
					for(int b = 0; b < as.length; b++)
						if(a != b)
						{
							Aspect combo = ResearchManager.getCombinationResult(as[a], as[b]);
							if(combo != null)
							{
								pool.add(combo);
								pool.add(combo); // combos weigh double
							}
						}
				}
				aspect = pool.get(level.random.nextInt(pool.size()));
			}
			// With a single donor, the pod takes that donor's aspect.
			if(donors.size() > 0 && aspect == null)
				aspect = donors.getAspectsSortedAmount()[0];
		}
		// A pod past age 2 that still has no aspect gets PLANT 1 time in 8, or else a random
		// primal.
		if(aspect == null)
		{
			ArrayList<Aspect> primals = Aspect.getPrimalAspects();
			aspect = level.random.nextInt(8) == 0
				? Aspect.PLANT
				: primals.get(level.random.nextInt(primals.size()));
		}
		changed();
	}

	public void changed()
	{
		setChanged();
		// The level is null before the entity is placed, so only the dirty mark happens then.
		if(level != null)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
	{
		super.saveAdditional(tag, registries);
		if(aspect != null)
			tag.putString("aspect", aspect.getTag());
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
	{
		super.loadAdditional(tag, registries);
		aspect = Aspect.getAspect(tag.getString("aspect"));
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries)
	{
		// The client gets the full saved data, aspect included.
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket()
	{
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
