/*
 * Registers a group of content — a deconstructor, node jar, cinderpearl, mana pods, crystal
 * clusters, research items and world features — by first declaring id-keyed holders and then
 * filling them in one RegisterEvent handler on the mod bus. The handler runs once per registry,
 * and each e.register lambda only runs for its own registry. Items and block entity types call
 * get() on block holders, so they rely on the block registry being filled first. The alias lines
 * run on every event and guard themselves with a registry key check.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class BasicsContent {
    /**
     * The holder's registry type equals its value type, so block entity types and menus, with
     * their wildcard registry types, are created directly instead.
     */
    static <T> DeferredHolder<T, T> ref(ResourceKey<? extends Registry<T>> type, String name) {return DeferredHolder.create(type, AlchemyContent.id(name));}

    public static final DeferredHolder<Block, Block> DECONSTRUCTOR = ref(Registries.BLOCK, "deconstructor");
    public static final DeferredHolder<Block, Block> NODE_JAR = ref(Registries.BLOCK, "node_jar");
    public static final DeferredHolder<Block, Block> CINDERPEARL = ref(Registries.BLOCK, "cinderpearl");
    public static final DeferredHolder<Block, Block> MANA_POD = ref(Registries.BLOCK, "mana_pod");
    public static final DeferredHolder<Item, Item> MANA_BEAN = ref(Registries.ITEM, "mana_bean");
    public static final DeferredHolder<Item, Item> WISP_ESSENCE = ref(Registries.ITEM, "wisp_essence");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ManaPodEntity>> MANA_POD_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("mana_pod"));
    /**
     * The static block fills this list; the position of each entry is the index given to its
     * CrystalClusterBlock.
     */
    public static final List<DeferredHolder<Block, Block>> CLUSTERS = new ArrayList<>();
    public static final DeferredHolder<Item, Item> KNOWLEDGE_FRAGMENT = ref(Registries.ITEM, "knowledge_fragment");
    public static final DeferredHolder<Item, Item> FRAGMENT_NOTES = ref(Registries.ITEM, "fragment_notes");
    public static final DeferredHolder<Item, Item> CRIMSON_RITES = ref(Registries.ITEM, "crimson_rites");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DeconstructorEntity>> DECONSTRUCTOR_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("deconstructor"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NodeJarEntity>> NODE_JAR_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("node_jar"));

    public static final DeferredHolder<MenuType<?>, MenuType<DeconstructorMenu>> DECONSTRUCTOR_MENU = DeferredHolder.create(Registries.MENU, AlchemyContent.id("deconstructor"));

    static {
        // The order sets the indices: air is 0 and mixed is 6.
        for (String e : new String[]{"air", "fire", "water", "earth", "order", "entropy", "mixed"})
            CLUSTERS.add(ref(Registries.BLOCK, e + "_crystal_cluster"));
    }

    @SubscribeEvent
    static void register(RegisterEvent e) {
        e.register(Registries.BLOCK, h -> {
            h.register(CINDERPEARL.getId(), new CinderpearlBlock(BlockBehaviour.Properties.of().instabreak().noCollission().sound(SoundType.GRASS).lightLevel(s -> 8)));
            // The mana pod's light level is its AGE value.
            h.register(MANA_POD.getId(), new ManaPodBlock(BlockBehaviour.Properties.of().strength(0.5F).noOcclusion().sound(SoundType.STONE).randomTicks().lightLevel(s -> s.getValue(ManaPodBlock.AGE))));
            h.register(DECONSTRUCTOR.getId(), new DeconstructorBlock(BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion())
            );
            h.register(NODE_JAR.getId(), new NodeJarBlock(BlockBehaviour.Properties.of().strength(0.3F).sound(TC4SoundTypes.JAR).lightLevel(s -> 11).noOcclusion()));
            // The bound 7 matches the seven names added in the static block; any change to that
            // list has to change this bound too.
            for (int i = 0; i < 7; i++)
                h.register(CLUSTERS.get(i).getId(), new CrystalClusterBlock(BlockBehaviour.Properties.of().strength(0.7F, TC4SoundTypes.res(1.0F)).lightLevel(s -> 7).sound(TC4SoundTypes.CRYSTAL).noOcclusion(), i));
        });
        e.register(Registries.ITEM, h -> {
            // Block items look up their blocks with get(), which only resolves once the block
            // registry is filled.
            h.register(CINDERPEARL.getId(), new BlockItem(CINDERPEARL.get(), new Item.Properties()));
            h.register(MANA_BEAN.getId(), new ManaBeanItem(new Item.Properties()));
            h.register(WISP_ESSENCE.getId(), new WispEssenceItem());
            h.register(DECONSTRUCTOR.getId(), new BlockItem(DECONSTRUCTOR.get(), new Item.Properties()));
            // Node jars, fragment notes and crimson rites stack to 1.
            h.register(NODE_JAR.getId(), new NodeJarItem(NODE_JAR.get(), new Item.Properties().stacksTo(1)));
            for (var b : CLUSTERS) h.register(b.getId(), new BlockItem(b.get(), new Item.Properties()));

            h.register(KNOWLEDGE_FRAGMENT.getId(), new KnowledgeFragmentItem(new Item.Properties()));
            h.register(FRAGMENT_NOTES.getId(), new FragmentNotesItem(new Item.Properties().stacksTo(1)));
            h.register(CRIMSON_RITES.getId(), new CrimsonRitesItem(new Item.Properties().stacksTo(1)));
        });
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // Each block entity type is valid only for the block passed in; build(null) gives no
            // data-fixer type.
            h.register(MANA_POD_ENTITY.getId(), BlockEntityType.Builder.of(ManaPodEntity::new, MANA_POD.get()).build(null));
            h.register(DECONSTRUCTOR_ENTITY.getId(), BlockEntityType.Builder.of(DeconstructorEntity::new, DECONSTRUCTOR.get()).build(null));
            h.register(NODE_JAR_ENTITY.getId(), BlockEntityType.Builder.of(NodeJarEntity::new, NODE_JAR.get()).build(null));
        });

        e.register(Registries.FEATURE, h -> {
            // Worldgen features registered under their ids.
            h.register(AlchemyContent.id("cinderpearl"), new CinderpearlFeature());
            h.register(AlchemyContent.id("mana_pods"), new ManaPodFeature());
            h.register(AlchemyContent.id("magical_forest_trees"), new MagicalForestTrees());
        });

        // aliasing the 'advanced deconstructor' ID to 'deconstructor'
        ResourceLocation removed = AlchemyContent.id("advanced_deconstructor");
        // Block and item lookups of the old id resolve to the deconstructor, so anything saved
        // under it loads as the deconstructor. The key check adds each alias only during its own
        // registry's event.
        if (e.getRegistryKey().equals(Registries.BLOCK)) {BuiltInRegistries.BLOCK.addAlias(removed, DECONSTRUCTOR.getId());}
        if (e.getRegistryKey().equals(Registries.ITEM)) {BuiltInRegistries.ITEM.addAlias(removed, DECONSTRUCTOR.getId());}

        // The menu type is built from DeconstructorMenu's constructor with the default feature
        // flags.
        e.register(Registries.MENU, h -> h.register(DECONSTRUCTOR_MENU.getId(), new MenuType<>(DeconstructorMenu::new, FeatureFlags.DEFAULT_FLAGS)));
    }
}
