// Stand-in for net.minecraft.client.renderer.item.ItemProperties (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.HashMap;
import java.util.Map;

/** Item model properties (the values item model overrides select on), per item and name. */
public class ItemProperties {
    /**
     * Starts empty, unlike Minecraft, which registers built-in properties such as lefthanded and
     * cooldown at class load.
     */
    public static final Map<ResourceLocation, ItemPropertyFunction> GENERIC_PROPERTIES = new HashMap<>();
    public static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction registerGeneric(ResourceLocation name, ClampedItemPropertyFunction property) {
        GENERIC_PROPERTIES.put(name, property);
        return property;
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        ItemPropertyFunction generic = GENERIC_PROPERTIES.get(name);
        if (generic != null) {
            return generic;
        }
        Map<ResourceLocation, ItemPropertyFunction> forItem = PROPERTIES.get(stack.getItem());
        return forItem == null ? null : forItem.get(name);
    }
}
