// Stand-in for net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Registers the client extensions of blocks, items and fluid types; each may have only one. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public RegisterClientExtensionsEvent() {
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            if (standin.ClientExtensions.BLOCKS.putIfAbsent(block, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for block " + block);
            }
        }
    }

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) {
            if (standin.ClientExtensions.ITEMS.putIfAbsent(item.asItem(), extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for item " + item.asItem());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void registerItem(IClientItemExtensions extensions, Holder<Item>... items) {
        for (Holder<Item> item : items) {
            registerItem(extensions, item.value());
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) {
            if (standin.ClientExtensions.FLUID_TYPES.putIfAbsent(type, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for fluid type " + type);
            }
        }
    }

    public boolean isBlockRegistered(Block block) {
        return standin.ClientExtensions.BLOCKS.containsKey(block);
    }

    public boolean isItemRegistered(Item item) {
        return standin.ClientExtensions.ITEMS.containsKey(item);
    }
}
