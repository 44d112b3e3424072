// Stand-in for net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

/** Posted once at start so that mods attach capability providers to blocks, block entity types, entities and items. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /** Starts with NeoForge's own providers: vanilla containers as item handlers, vanilla buckets as fluid handlers. */
    public RegisterCapabilitiesEvent() {
        // Any vanilla block entity that is a Container gets a wrapper of its own inventory, so a
        // double chest shows only one half; NeoForge registers chests so that they expose the
        // combined inventory.
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            if (id != null && id.getNamespace().equals("minecraft")) {
                registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, (BlockEntity be, Direction side) ->
                        be instanceof WorldlyContainer sided && side != null ? new SidedInvWrapper(sided, side)
                                : be instanceof Container container ? new InvWrapper(container) : null);
            }
        }
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (item instanceof BucketItem && id != null && id.getNamespace().equals("minecraft")) {
                registerItem(Capabilities.FluidHandler.ITEM, (stack, context) -> new FluidBucketWrapper(stack), item);
            }
        }
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block block : blocks) {
            capability.register(block, provider);
        }
    }

    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType,
                                                                  ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(blockEntityType, provider);
    }

    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
                                                       ICapabilityProvider<? super E, C, T> provider) {
        capability.register(entityType, provider);
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        for (ItemLike item : items) {
            capability.register(item.asItem(), provider);
        }
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        // Only block providers count here; NeoForge also counts block entity providers, which it
        // registers on the valid blocks of their type.
        return capability.providers.containsKey(block);
    }

    public boolean isEntityRegistered(EntityCapability<?, ?> capability, EntityType<?> entityType) {
        return capability.providers.containsKey(entityType);
    }

    public boolean isItemRegistered(ItemCapability<?, ?> capability, ItemLike item) {
        return capability.providers.containsKey(item.asItem());
    }
}
