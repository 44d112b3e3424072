/*
 * Registers two stair blocks and two slab blocks, plus one block item for each, when the mod-bus
 * RegisterEvent fires. The four holders are made up front from ids alone, so other code can refer
 * to them before anything is registered. The block lambda runs when the event reaches the block
 * registry and the item lambda when it reaches the item registry, where each holder is resolved
 * with get().
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Great/Silverwood stairs and slabs, with their block items. */
@SuppressWarnings("unchecked")
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
final class MagicalWoodShapes
{
	/**
	 * These holders carry only an id; get() works only after the block lambda in register has run.
	 */
	static final DeferredHolder<Block, Block> GREAT_STAIRS = ref("greatwood_stairs");
	static final DeferredHolder<Block, Block> SILVER_STAIRS = ref("silverwood_stairs");
	static final DeferredHolder<Block, Block> GREAT_SLAB = ref("greatwood_slab");
	static final DeferredHolder<Block, Block> SILVER_SLAB = ref("silverwood_slab");

	@SuppressWarnings({"unchecked", "rawtypes"})
	static DeferredHolder<Block, Block> ref(String name)
	{
		// The cast through the raw type retypes the result of create as DeferredHolder<Block,
		// Block>.
		return (DeferredHolder<Block, Block>) (DeferredHolder) DeferredHolder.create(Registries.BLOCK,
			AlchemyContent.id(name));
	}

	/** Wood block properties; slabs are a little weaker than stairs. */
	static BlockBehaviour.Properties wood(boolean slab)
	{
		// Slabs get hardness 2 and stairs 2.5; the resistance passed to strength comes from
		// TC4SoundTypes.res with 5 for slabs and 10 for stairs.
		return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
			.strength(slab ? 2f : 2.5f, TC4SoundTypes.res(slab ? 5f : 10f))
			.sound(SoundType.WOOD).ignitedByLava();
	}

	/**
	 * The stairs copy the plank blocks' default states, so those plank holders must already be
	 * bound when this runs; LOWEST priority puts this listener after higher-priority listeners on
	 * the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	static void register(RegisterEvent event)
	{
		event.register(Registries.BLOCK, helper -> {
			helper.register(GREAT_STAIRS.getId(), new StairBlock(
				AlchemyContent.GREATWOOD_PLANKS.get().defaultBlockState(), wood(false)));
			helper.register(SILVER_STAIRS.getId(), new StairBlock(
				AlchemyContent.SILVERWOOD_PLANKS.get().defaultBlockState(), wood(false)));
			helper.register(GREAT_SLAB.getId(), new SlabBlock(wood(true)));
			helper.register(SILVER_SLAB.getId(), new SlabBlock(wood(true)));
		});
		event.register(Registries.ITEM, helper -> {
			// Each holder is resolved with get() here, which relies on the block lambda above
			// having registered all four blocks.
			for(DeferredHolder<Block, Block> d : List.of(GREAT_STAIRS, SILVER_STAIRS, GREAT_SLAB, SILVER_SLAB))
				helper.register(d.getId(), new BlockItem(d.get(), new Item.Properties()));
		});
	}
}
