// Stand-in for net.neoforged.neoforge.capabilities.ItemCapability (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A capability of item stacks, answered by the providers registered for the stack's item. */
public class ItemCapability<T, C> extends BaseCapability<T, C> {
    public Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new HashMap<>();

    protected ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    /**
     * Each call makes a new capability; NeoForge returns the existing one for an equal name, type
     * class and context class.
     */
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new ItemCapability<>(name, typeClass, contextClass);
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ICapabilityProvider<ItemStack, C, T>> list = providers.get(stack.getItem());
        if (list != null) {
            for (ICapabilityProvider<ItemStack, C, T> provider : list) {
                T result = provider.getCapability(stack, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }
}
