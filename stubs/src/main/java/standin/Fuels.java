// Part of the stand-in host (not Minecraft or NeoForge code): the vanilla furnace fuel list (the game's
// furnace_fuels data map), by item and by item tag.
package standin;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only the items and tags listed here count as fuel, so burnTime gives 0 for the many other fuels
 * the game accepts, such as the coal block.
 */
public final class Fuels {
    private Fuels() {
    }

    public static final Map<Item, Integer> BY_ITEM = new LinkedHashMap<>();
    public static final Map<TagKey<Item>, Integer> BY_TAG = new LinkedHashMap<>();

    static {
        BY_ITEM.put(Items.LAVA_BUCKET, 20000);
        BY_ITEM.put(Items.COAL, 1600);
        BY_ITEM.put(Items.CHARCOAL, 1600);
        BY_ITEM.put(Items.BLAZE_ROD, 2400);
        BY_ITEM.put(Items.BOOKSHELF, 300);
        BY_ITEM.put(Items.CHEST, 300);
        BY_ITEM.put(Items.CRAFTING_TABLE, 300);
        BY_ITEM.put(Items.OAK_TRAPDOOR, 300);
        BY_ITEM.put(Items.BOW, 300);
        BY_ITEM.put(Items.FISHING_ROD, 300);
        BY_ITEM.put(Items.STICK, 100);
        BY_ITEM.put(Items.BOWL, 100);
        BY_ITEM.put(Items.DEAD_BUSH, 100);
        tag("logs_that_burn", 300);
        tag("planks", 300);
        tag("wooden_stairs", 300);
        tag("wooden_slabs", 150);
        tag("wooden_trapdoors", 300);
        tag("saplings", 100);
        tag("wool", 100);
        BY_ITEM.putIfAbsent(Items.OAK_LOG, 300);
        BY_ITEM.putIfAbsent(Items.SPRUCE_LOG, 300);
        BY_ITEM.putIfAbsent(Items.OAK_PLANKS, 300);
        BY_ITEM.putIfAbsent(Items.BIRCH_PLANKS, 300);
        BY_ITEM.putIfAbsent(Items.OAK_SLAB, 150);
        BY_ITEM.putIfAbsent(Items.OAK_STAIRS, 300);
        BY_ITEM.putIfAbsent(Items.OAK_SAPLING, 100);
    }

    private static void tag(String name, int ticks) {
        BY_TAG.put(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)), ticks);
    }

    /** The vanilla burn time of the stack's item, 0 when it is no fuel. */
    public static int burnTime(ItemStack stack) {
        Integer ticks = BY_ITEM.get(stack.getItem());
        if (ticks != null) {
            return ticks;
        }
        for (Map.Entry<TagKey<Item>, Integer> e : BY_TAG.entrySet()) {
            if (stack.is(e.getKey())) {
                return e.getValue();
            }
        }
        return 0;
    }
}
