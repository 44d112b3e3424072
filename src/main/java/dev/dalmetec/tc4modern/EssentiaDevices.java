/*
 * Registers the alchemical furnace, alembic and warded jar blocks with their block entity types
 * and block items. It also registers the phial and essentia phial, the jar label and vis filter
 * items, two label recipe serializers and the furnace menu, all during the mod-bus RegisterEvent.
 * Each public DeferredHolder is created from an id before registration and resolves once an object
 * is registered under that id in the matching registry. The block entity and item lambdas call
 * get() on the block holders, so they need the block registry filled first.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class EssentiaDevices {
    private EssentiaDevices() {}

    /**
     * Only builds a reference by id; the object itself is created in register.
     */
    private static DeferredHolder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> block(String name) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(name));
    }

    private static DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> item(String name) {
        return DeferredHolder.create(Registries.ITEM, AlchemyContent.id(name));
    }

    public static final DeferredHolder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> FURNACE = block("alchemical_furnace");
    public static final DeferredHolder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> ALEMBIC = block("alembic");
    public static final DeferredHolder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> JAR = block("warded_jar");
    public static final DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> PHIAL = item("phial");
    public static final DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> ESSENTIA_PHIAL = item("essentia_phial");
    public static final DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> LABEL = item("jar_label");
    public static final DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> FILTER = item("vis_filter");
    /**
     * Block entity type holders share their ids with the blocks they belong to.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<AlchemicalFurnaceEntity>> FURNACE_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("alchemical_furnace"));
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<AlembicEntity>> ALEMBIC_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("alembic"));
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<WardedJarEntity>> JAR_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("warded_jar"));
    public static final DeferredHolder<net.minecraft.world.item.crafting.RecipeSerializer<?>, net.minecraft.world.item.crafting.RecipeSerializer<LabelRecipes.Aspect>> LABEL_ASPECT_SERIALIZER =
            DeferredHolder.create(Registries.RECIPE_SERIALIZER, AlchemyContent.id("jar_label_aspect"));
    public static final DeferredHolder<net.minecraft.world.item.crafting.RecipeSerializer<?>, net.minecraft.world.item.crafting.RecipeSerializer<LabelRecipes.Clear>> LABEL_CLEAR_SERIALIZER =
            DeferredHolder.create(Registries.RECIPE_SERIALIZER, AlchemyContent.id("jar_label_clear"));
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<AlchemicalFurnaceMenu>> FURNACE_MENU =
            DeferredHolder.create(Registries.MENU, AlchemyContent.id("alchemical_furnace"));

    /**
     * The event fires once per registry, and each lambda runs only when its registry key matches
     * the event.
     */
    @SubscribeEvent static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Emits light 12 while the LIT property is true and 0 otherwise.
            helper.register(FURNACE.getId(), new AlchemicalFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.STONE)
                    .strength(3.0F, TC4SoundTypes.res(25.0F))
                    .sound(net.minecraft.world.level.block.SoundType.STONE)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> state.getValue(AlchemicalFurnaceBlock.LIT) ? 12 : 0)));
            helper.register(ALEMBIC.getId(), new AlembicBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL)
                    .strength(3.0F, TC4SoundTypes.res(17.0F))
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));
            // The jar has a fixed light level of 9 and uses one strength value for both hardness
            // and resistance.
            helper.register(JAR.getId(), new WardedJarBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(0.3F)
                    .sound(TC4SoundTypes.JAR)
                    .lightLevel(state -> 9)
                    .noOcclusion()));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The null argument means no data-fixer type is attached to the block entity type.
            helper.register(FURNACE_ENTITY.getId(), net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AlchemicalFurnaceEntity::new, FURNACE.get()).build(null));
            helper.register(ALEMBIC_ENTITY.getId(), net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(AlembicEntity::new, ALEMBIC.get()).build(null));
            // The warded jar and the void jar from AlchemyMachines share this one type, so both
            // get a WardedJarEntity.
            helper.register(JAR_ENTITY.getId(), net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(WardedJarEntity::new, JAR.get(), AlchemyMachines.VOID_JAR.get()).build(null));
        });
        event.register(Registries.RECIPE_SERIALIZER, helper -> {
            // Each serializer wraps the recipe constructor and builds instances only from the
            // crafting category.
            helper.register(LABEL_ASPECT_SERIALIZER.getId(), new SimpleCraftingRecipeSerializer<>(LabelRecipes.Aspect::new));
            helper.register(LABEL_CLEAR_SERIALIZER.getId(), new SimpleCraftingRecipeSerializer<>(LabelRecipes.Clear::new));
        });
        // The menu type is enabled under the vanilla feature flag set.
        event.register(Registries.MENU, helper -> helper.register(FURNACE_MENU.getId(), new net.minecraft.world.inventory.MenuType<>(AlchemicalFurnaceMenu::new,
                net.minecraft.world.flag.FeatureFlags.VANILLA_SET)));
        event.register(Registries.ITEM, helper -> {
            // Block items reuse the ids of their blocks, so item and block share one name.
            helper.register(FURNACE.getId(), new net.minecraft.world.item.BlockItem(FURNACE.get(), new net.minecraft.world.item.Item.Properties()));
            helper.register(ALEMBIC.getId(), new net.minecraft.world.item.BlockItem(ALEMBIC.get(), new net.minecraft.world.item.Item.Properties()));
            helper.register(JAR.getId(), new WardedJarBlock.JarItem(JAR.get(), new net.minecraft.world.item.Item.Properties()));
            // The same Phial class serves both items and differs only in this boolean, false here
            // and true for essentia_phial.
            helper.register(PHIAL.getId(), new EssentiaItems.Phial(new net.minecraft.world.item.Item.Properties(), false));
            helper.register(ESSENTIA_PHIAL.getId(), new EssentiaItems.Phial(new net.minecraft.world.item.Item.Properties(), true));
            helper.register(LABEL.getId(), new EssentiaItems.Label(new net.minecraft.world.item.Item.Properties()));
            // The vis filter is a plain Item with default properties.
            helper.register(FILTER.getId(), new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
        });
    }
}
