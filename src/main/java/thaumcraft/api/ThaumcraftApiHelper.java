package thaumcraft.api;

import dev.dalmetec.tc4modern.AspectTable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class ThaumcraftApiHelper {

    /**
     * Returns the aspect(s) of the given item.
     *
     * @param is itemstack to check
     * @return AspectList of that item
     */
    public static AspectList getObjectAspects(ItemStack is) {
        // Aspect tags are looked up by the item's registry id string.
        AspectList result = new AspectList();
        AspectTable.get(BuiltInRegistries.ITEM.getKey(is.getItem()).toString()).forEach((tag, amount) -> {
            Aspect aspect = Aspect.getAspect(tag);
            // Tags with no matching Aspect are dropped rather than failing.
            if (aspect != null) result.add(aspect, amount);
        });
        return result;
    }
}
