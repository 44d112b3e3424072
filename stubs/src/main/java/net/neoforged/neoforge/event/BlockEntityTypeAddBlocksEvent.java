// Stand-in for net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.List;

/** Lets blocks be added to existing block entity types' valid blocks. */
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public void modify(ResourceKey<BlockEntityType<?>> blockEntityTypeResourceKey, Block... blocksToAdd) {
        modify(BuiltInRegistries.BLOCK_ENTITY_TYPE.getOrThrow(blockEntityTypeResourceKey), blocksToAdd);
    }

    public void modify(BlockEntityType<?> blockEntityType, Block... blocksToAdd) {
        blockEntityType.getValidBlocks().addAll(List.of(blocksToAdd));
    }
}
