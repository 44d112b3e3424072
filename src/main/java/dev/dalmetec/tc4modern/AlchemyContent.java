/*
 * Registers the mod's ore and plank blocks, their block items, three plain items and one world-gen
 * feature when the mod-bus RegisterEvent fires. The static DeferredHolder fields are built from
 * the same ids that register() uses. Other code can therefore hold references before registration
 * and resolve them afterward with get(). The item pass reads the block holders, which works
 * because the block registry is filled before the item registry. The id helper is also used by the
 * other classes in this package to build tc4modern-namespaced locations.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class AlchemyContent {
    private AlchemyContent() {}

    /**
     * Every holder and registration in this package goes through this helper, so holder ids and
     * registered ids always use the same namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tc4modern", path);
    }

    /**
     * The holder only names the block; it binds to a value once a block is registered under that
     * id, so get() is only usable after registration.
     */
    private static DeferredHolder<Block, Block> block(String name) {
        return DeferredHolder.create(Registries.BLOCK, id(name));
    }

    private static DeferredHolder<Item, Item> item(String name) {
        return DeferredHolder.create(Registries.ITEM, id(name));
    }

    /**
     * Each holder's id must match a helper.register call in register(), otherwise the holder has
     * nothing to bind to.
     */
    public static final DeferredHolder<Block, Block> CINNABAR_ORE = block("cinnabar_ore");
    public static final DeferredHolder<Block, Block> DEEPSLATE_CINNABAR_ORE = block("deepslate_cinnabar_ore");
    public static final DeferredHolder<Block, Block> AMBER_ORE = block("amber_ore");
    public static final DeferredHolder<Block, Block> GREATWOOD_PLANKS = block("greatwood_planks");
    public static final DeferredHolder<Block, Block> SILVERWOOD_PLANKS = block("silverwood_planks");
    public static final DeferredHolder<Item, Item> QUICKSILVER = item("quicksilver");
    public static final DeferredHolder<Item, Item> AMBER = item("amber");
    public static final DeferredHolder<Item, Item> QUICKSILVER_DROP = item("quicksilver_drop");

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Shared by cinnabar ore and amber ore: stone colour and sound, hardness 1.5, and
            // drops only when mined with the correct tool.
            BlockBehaviour.Properties ore = BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(1.5F, TC4SoundTypes.res(5.0F))
                    .sound(SoundType.STONE)
                    .requiresCorrectToolForDrops();
            helper.register(id("cinnabar_ore"), new Block(ore));
            helper.register(id("deepslate_cinnabar_ore"), new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE)
                    .strength(3.0F, TC4SoundTypes.res(5.0F))
                    .sound(SoundType.DEEPSLATE)
                    .requiresCorrectToolForDrops()));
            // Amber ore reuses the ore properties and also drops experience picked uniformly from
            // 1 to 4.
            helper.register(id("amber_ore"), new DropExperienceBlock(UniformInt.of(1, 4), ore));
            // Both plank blocks share this one Properties instance and differ only by id.
            BlockBehaviour.Properties planks = BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5F, TC4SoundTypes.res(10.0F))
                    .sound(SoundType.WOOD)
                    .ignitedByLava();
            helper.register(id("greatwood_planks"), new Block(planks));
            helper.register(id("silverwood_planks"), new Block(planks));
        });
        event.register(Registries.ITEM, helper -> {
            // Gives each of the five blocks a BlockItem under the block's own id, so block and
            // item ids always match.
            for (DeferredHolder<Block, Block> blockHolder : List.of(
                    CINNABAR_ORE, DEEPSLATE_CINNABAR_ORE, AMBER_ORE,
                    GREATWOOD_PLANKS, SILVERWOOD_PLANKS)) {
                helper.register(blockHolder.getId(), new BlockItem(blockHolder.get(), new Item.Properties()));
            }
            helper.register(id("quicksilver"), new Item(new Item.Properties()));
            helper.register(id("amber"), new Item(new Item.Properties()));
            helper.register(id("quicksilver_drop"), new Item(new Item.Properties()));
        });
        // The feature is registered under its own id, cinnabar_amber, which is not one of the
        // holder ids above.
        event.register(Registries.FEATURE, helper ->
                helper.register(id("cinnabar_amber"), new CinnabarAmberFeature()));
    }
}
