/*
 * Declares the mod's NeoForge deferred registers as static fields, together with the blocks,
 * items, entities, block entities, menus, world-gen features, armor materials, recipe serializer,
 * mob effects, sounds and creative tab entered into them. All of these fields are filled when the
 * class loads. The entry suppliers run later, during the registry events, so one entry may call
 * get() on another as long as the target is registered first. The constructor is run by the mod
 * loader with the mod event bus. It registers the configs and attaches each deferred register to
 * that bus. It also adds listeners for entity attributes, the crucible fluid capability and
 * network payloads, plus game-bus listeners for login, respawn, level unload and player cloning.
 * It fills static hook fields on the legacy entity, item and potion classes with lambdas that
 * point back at objects registered here.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import thaumcraft.api.potions.PotionFluxTaint;
import thaumcraft.api.potions.PotionVisExhaust;
import thaumcraft.common.entities.EntityFallingTaint;
import thaumcraft.common.entities.EntitySpecialItem;
import thaumcraft.common.entities.monster.EntityTaintSpider;
import thaumcraft.common.entities.monster.EntityTaintSpore;
import thaumcraft.common.entities.monster.EntityTaintSporeSwarmer;
import thaumcraft.common.entities.monster.EntityTaintSwarm;
import thaumcraft.common.entities.monster.EntityThaumicSlime;
import thaumcraft.common.entities.projectile.EntityAlumentum;
import thaumcraft.common.items.ItemAlumentum;
import thaumcraft.common.items.ItemNitor;
import thaumcraft.common.items.ItemNuggetEdible;
import thaumcraft.common.items.ItemTripleMeatTreat;
import thaumcraft.common.items.armor.ItemGoggles;
import thaumcraft.common.items.armor.ItemRobeArmor;
import thaumcraft.common.items.armor.RecipesRobeArmorDyes;

/**
 * The annotation binds this class to MODID, and the loader constructs it with the mod event bus
 * and container.
 */
@Mod(TC4Modern.MODID)
public class TC4Modern {

    /**
     * Namespace for every registry name and ResourceLocation built in this class; it must equal
     * the mod id declared in the mod metadata, or the loader will not match the annotation above.
     */
    public static final String MODID = "tc4modern";

    // ---- creative tab ----
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The icon and display-item lambdas run only when the tab is built or shown, long after static
     * init, so naming THAUMONOMICON, an item declared further down, is fine here;
     * ModCreativeTab.fill decides which stacks the tab lists.
     */
    public static final Supplier<CreativeModeTab> THAUMCRAFT_TAB = CREATIVE_TABS.register("thaumcraft",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.tc4modern.thaumcraft"))
                    .icon(() -> new ItemStack(TC4Modern.THAUMONOMICON.get()))
                    .displayItems((params, output) -> ModCreativeTab.fill(output))
                    .build());

    // ---- blocks ----
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);

    /**
     * randomTicks turns on the block's random-tick callback; without it GreatwoodSaplingBlock
     * would never receive random ticks at all, and noCollission plus instabreak let players walk
     * through and break it with no delay.
     */
    public static final DeferredBlock<GreatwoodSaplingBlock> GREATWOOD_SAPLING =
            BLOCKS.register("greatwood_sapling", () -> new GreatwoodSaplingBlock(BlockBehaviour.Properties.of()
                    .noCollission().instabreak().sound(SoundType.GRASS).randomTicks()));

    /**
     * noOcclusion keeps neighbouring faces rendering behind the leaves; randomTicks is needed for
     * any random-tick logic in GreatwoodLeavesBlock to run.
     */
    public static final DeferredBlock<GreatwoodLeavesBlock> GREATWOOD_LEAVES =
            BLOCKS.register("greatwood_leaves", () -> new GreatwoodLeavesBlock(BlockBehaviour.Properties.of()
                    .strength(0.2f).sound(SoundType.GRASS).noOcclusion().randomTicks()));

    public static final DeferredBlock<GreatwoodLogBlock> GREATWOOD_LOG =
            BLOCKS.register("greatwood_log", () -> new GreatwoodLogBlock(BlockBehaviour.Properties.of()
                    .strength(2.5f).sound(SoundType.WOOD)));

    /**
     * noOcclusion on the table stops it hiding the faces of adjacent blocks, as with the other
     * shaped wooden blocks here.
     */
    public static final DeferredBlock<TableBlock> TABLE =
            BLOCKS.register("table", () -> new TableBlock(BlockBehaviour.Properties.of()
                    .strength(2.5f).sound(SoundType.WOOD).noOcclusion()));

    public static final DeferredBlock<ResearchTableBlock> RESEARCH_TABLE =
            BLOCKS.register("research_table", () -> new ResearchTableBlock(BlockBehaviour.Properties.of()
                    .strength(2.5f).sound(SoundType.WOOD).noOcclusion()));

    // ---- aura nodes ----
    public static final DeferredBlock<AuraNodeBlock> AURA_NODE =
            BLOCKS.register("aura_node", () -> new AuraNodeBlock(NodeBlockEffects.properties()));
    /**
     * Explosion resistance for the machine blocks goes through TC4SoundTypes.res rather than being
     * passed raw; the arcane stone below is the exception, where a raw 20.0f resistance replaces
     * it.
     */
    public static final DeferredBlock<VisRelayBlock> VIS_RELAY =
            BLOCKS.register("vis_relay", () -> new VisRelayBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, TC4SoundTypes.res(17.0f)).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion()));
    public static final DeferredBlock<NodeConverterBlock> NODE_CONVERTER =
            BLOCKS.register("node_converter", () -> new NodeConverterBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, TC4SoundTypes.res(25.0f)).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE).noOcclusion()));
    public static final DeferredBlock<NodeStabilizerBlock> NODE_STABILIZER =
            BLOCKS.register("node_stabilizer", () -> new NodeStabilizerBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, TC4SoundTypes.res(25.0f)).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE).noOcclusion()));
    public static final DeferredBlock<NodeStabilizerBlock> NODE_STABILIZER_ADV =
            BLOCKS.register("node_stabilizer_advanced", () -> new NodeStabilizerBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, TC4SoundTypes.res(25.0f)).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE).noOcclusion()));
    /**
     * The energized node shares NodeBlockEffects.properties() with AURA_NODE, so any change to
     * those properties changes both blocks.
     */
    public static final DeferredBlock<EnergizedNodeBlock> ENERGIZED_NODE =
            BLOCKS.register("energized_node", () -> new EnergizedNodeBlock(NodeBlockEffects.properties()));

    public static final DeferredBlock<ArcaneWorkbenchBlock> ARCANE_WORKBENCH =
            BLOCKS.register("arcane_workbench", () -> new ArcaneWorkbenchBlock(BlockBehaviour.Properties.of()
                    .strength(2.5f).sound(SoundType.WOOD).noOcclusion()));

    /**
     * Builds a fresh Properties on each call (hardness 2.0, resistance res(10), stone sound,
     * correct tool required), so one caller's chained changes never leak into another block's
     * properties.
     */
    private static BlockBehaviour.Properties stoneProperties() {
        return BlockBehaviour.Properties.of().strength(2.0f, TC4SoundTypes.res(10.0f))
                .sound(SoundType.STONE).requiresCorrectToolForDrops();
    }

    /**
     * strength(4.0f, 20.0f) overrides the base values from stoneProperties, so stone and bricks
     * end with hardness 4 and a raw resistance of 20, while the stairs and slab keep the base 2.0
     * and res(10).
     */
    public static final DeferredBlock<Block> ARCANE_STONE =
            BLOCKS.register("arcane_stone", () -> new Block(stoneProperties().strength(4.0f, 20.0f)));
    public static final DeferredBlock<Block> ARCANE_STONE_BRICKS =
            BLOCKS.register("arcane_stone_bricks", () -> new Block(stoneProperties().strength(4.0f, 20.0f)));
    /**
     * The stairs take the bricks' default state as their base; the supplier calls
     * ARCANE_STONE_BRICKS.get() during block registration, which works only because the bricks are
     * entered into BLOCKS earlier and a deferred register creates its entries in the order they
     * were added.
     */
    public static final DeferredBlock<StairBlock> ARCANE_STONE_STAIRS =
            BLOCKS.register("arcane_stone_stairs", () -> new StairBlock(ARCANE_STONE_BRICKS.get().defaultBlockState(),
                    stoneProperties()));
    public static final DeferredBlock<SlabBlock> ARCANE_STONE_SLAB =
            BLOCKS.register("arcane_stone_slab", () -> new SlabBlock(stoneProperties()));

    /**
     * Light is a constant 15 for every state; with no collision, no occlusion and the empty sound
     * type, the block can be walked through and neither hides neighbours nor plays block sounds.
     */
    public static final DeferredBlock<NitorBlock> NITOR_BLOCK =
            BLOCKS.register("nitor", () -> new NitorBlock(BlockBehaviour.Properties.of()
                    .lightLevel(s -> 15).noCollission().noOcclusion().sound(SoundType.EMPTY)));

    /**
     * Light depends on the multiblock PART property: parts 0 and 10 emit 13 and every other part
     * emits 3, so a state with PART 5 gives 3.
     */
    public static final DeferredBlock<InfernalFurnaceBlock> INFERNAL_FURNACE =
            BLOCKS.register("infernal_furnace", () -> new InfernalFurnaceBlock(BlockBehaviour.Properties.of()
                    .strength(10f, TC4SoundTypes.res(500.0f)).requiresCorrectToolForDrops().noOcclusion()
                    .lightLevel(s -> s.getValue(InfernalFurnaceBlock.PART) == 0
                            || s.getValue(InfernalFurnaceBlock.PART) == 10 ? 13 : 3)));

    public static final DeferredBlock<BellowsBlock> BELLOWS =
            BLOCKS.register("bellows", () -> new BellowsBlock(BlockBehaviour.Properties.of()
                    .strength(2.5f, TC4SoundTypes.res(10.0f)).sound(SoundType.WOOD).noOcclusion()));

    /**
     * The crucible's block entity exposes its fluid through the capability registered in the
     * constructor.
     */
    public static final DeferredBlock<CrucibleBlock> CRUCIBLE =
            BLOCKS.register("crucible", () -> new CrucibleBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, TC4SoundTypes.res(17.0f)).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion()));

    // ---- flux gas and goo ----
    private static BlockBehaviour.Properties fluxProperties() {
        // noLootTable means breaking drops nothing, and randomTicks drives the flux block's random
        // updates. Light is derived from AMOUNT with integer division: (AMOUNT - 1) * 7 / 8, so
        // AMOUNT 1 gives 0 and AMOUNT 5 gives 28 / 8 = 3.
        return BlockBehaviour.Properties.of().noCollission().noOcclusion().noLootTable().strength(100.0f)
                .randomTicks()
                .lightLevel(s -> (s.getValue(FluxBlock.AMOUNT) - 1) * 7 / 8);
    }
    /**
     * Gas and goo share fluxProperties; goo adds the GORE sound type, and the second constructor
     * argument is 1 for gas and -1 for goo.
     */
    public static final DeferredBlock<FluxBlock> FLUX_GAS =
            BLOCKS.register("flux_gas", () -> new FluxBlock(fluxProperties(), 1));
    public static final DeferredBlock<FluxBlock> FLUX_GOO =
            BLOCKS.register("flux_goo", () -> new FluxBlock(fluxProperties().sound(TC4SoundTypes.GORE), -1));

    public static final DeferredBlock<TaintFibresBlock> TAINT_FIBRES =
            BLOCKS.register("taint_fibres", () -> new TaintFibresBlock(BlockBehaviour.Properties.of()
                    .strength(1.0f, TC4SoundTypes.res(5.0f)).sound(TC4SoundTypes.TAINT)
                    .noCollission().noOcclusion().noLootTable().randomTicks()
                    .lightLevel(s -> {
                        // Light comes from VARIANT: 2 gives 8, 4 gives 10, anything else 0.
                        // Variant 4 is also the state EntityTaintSpore.supportingStalk looks for,
                        // and resetStalk turns it into 3, which goes dark.
                        int variant = s.getValue(TaintFibresBlock.VARIANT);
                        return variant == 2 ? 8 : variant == 4 ? 10 : 0;
                    })));
    public static final DeferredBlock<TaintBlock> TAINT =
            BLOCKS.register("taint", () -> new TaintBlock(BlockBehaviour.Properties.of()
                    .strength(2.0f, TC4SoundTypes.res(10.0f)).sound(TC4SoundTypes.TAINT).randomTicks()));

    // ---- entities ----
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * In each entity builder, sized sets the hitbox width and height, clientTrackingRange is in
     * chunks, and updateInterval is the number of ticks between position updates sent to clients;
     * the special item syncs only every 20 ticks.
     */
    public static final Supplier<EntityType<EntitySpecialItem>> SPECIAL_ITEM =
            ENTITIES.register("special_item", () -> EntityType.Builder
                    .<EntitySpecialItem>of(EntitySpecialItem::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(20)
                    .build("tc4modern:special_item"));

    /**
     * The thrown alumentum syncs every 10 ticks within 4 chunks; instances come from the
     * ItemAlumentum.projectile hook set in the constructor.
     */
    public static final Supplier<EntityType<EntityAlumentum>> ALUMENTUM_PROJECTILE =
            ENTITIES.register("alumentum", () -> EntityType.Builder
                    .<EntityAlumentum>of(EntityAlumentum::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10)
                    .build("tc4modern:alumentum"));

    /**
     * The monster types sync every 3 ticks for smoother movement; the thaumic slime gets plain
     * Monster attributes in the constructor.
     */
    public static final Supplier<EntityType<EntityThaumicSlime>> THAUMIC_SLIME =
            ENTITIES.register("thaumic_slime", () -> EntityType.Builder
                    .<EntityThaumicSlime>of(EntityThaumicSlime::new, MobCategory.MONSTER)
                    .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(3)
                    .build("tc4modern:thaumic_slime"));

    public static final Supplier<EntityType<EntityTaintSpider>> TAINT_SPIDER =
            ENTITIES.register("taint_spider", () -> EntityType.Builder
                    .<EntityTaintSpider>of(EntityTaintSpider::new, MobCategory.MONSTER)
                    .sized(0.4f, 0.3f).clientTrackingRange(8).updateInterval(3)
                    .build("tc4modern:taint_spider"));

    /**
     * The falling taint has a 0.98 cube hitbox; its world and block state come from the
     * EntityFallingTaint hooks set in the constructor.
     */
    public static final Supplier<EntityType<EntityFallingTaint>> FALLING_TAINT =
            ENTITIES.register("falling_taint", () -> EntityType.Builder
                    .<EntityFallingTaint>of(EntityFallingTaint::new, MobCategory.MISC)
                    .sized(0.98f, 0.98f).clientTrackingRange(10).updateInterval(20)
                    .build("tc4modern:falling_taint"));

    public static final Supplier<EntityType<EntityTaintSpore>> TAINT_SPORE =
            ENTITIES.register("taint_spore", () -> EntityType.Builder
                    .<EntityTaintSpore>of(EntityTaintSpore::new, MobCategory.MONSTER)
                    .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(3)
                    .build("tc4modern:taint_spore"));

    /**
     * At 2 by 2 the swarm has the largest hitbox of the entities here; its attributes are supplied
     * by EntityTaintSwarm.attributes() in the constructor.
     */
    public static final Supplier<EntityType<EntityTaintSwarm>> TAINT_SWARM =
            ENTITIES.register("taint_swarm", () -> EntityType.Builder
                    .<EntityTaintSwarm>of(EntityTaintSwarm::new, MobCategory.MONSTER)
                    .sized(2.0f, 2.0f).clientTrackingRange(8).updateInterval(3)
                    .build("tc4modern:taint_swarm"));

    /**
     * The swarmer creates swarms through the EntityTaintSporeSwarmer.swarm hook, which uses
     * TAINT_SWARM above.
     */
    public static final Supplier<EntityType<EntityTaintSporeSwarmer>> TAINT_SWARMER =
            ENTITIES.register("taint_swarmer", () -> EntityType.Builder
                    .<EntityTaintSporeSwarmer>of(EntityTaintSporeSwarmer::new, MobCategory.MONSTER)
                    .sized(1.0f, 1.0f).clientTrackingRange(8).updateInterval(3)
                    .build("tc4modern:taint_swarmer"));

    // ---- gui menus ----
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MODID);

    /**
     * Each menu type is tied to the vanilla feature set, so it is always enabled; the constructor
     * reference builds the client-side menu.
     */
    public static final Supplier<MenuType<ResearchTableMenu>> RESEARCH_MENU =
            MENUS.register("research_table", () -> new MenuType<>(ResearchTableMenu::new, FeatureFlags.VANILLA_SET));

    public static final Supplier<MenuType<ThaumonomiconMenu>> BOOK_MENU =
            MENUS.register("thaumonomicon", () -> new MenuType<>(ThaumonomiconMenu::new, FeatureFlags.VANILLA_SET));

    public static final Supplier<MenuType<ArcaneWorkbenchMenu>> ARCANE_MENU =
            MENUS.register("arcane_workbench", () -> new MenuType<>(ArcaneWorkbenchMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * build(null) passes no data-fixer type. A block entity type is only valid on the blocks
     * listed in its builder, here just NITOR_BLOCK.
     */
    public static final Supplier<BlockEntityType<NitorEntity>> NITOR_ENTITY =
            BLOCK_ENTITIES.register("nitor", () -> BlockEntityType.Builder.<NitorEntity>of(
                    NitorEntity::new, NITOR_BLOCK.get()).build(null));

    public static final Supplier<BlockEntityType<InfernalFurnaceEntity>> INFERNAL_ENTITY =
            BLOCK_ENTITIES.register("infernal_furnace", () -> BlockEntityType.Builder.<InfernalFurnaceEntity>of(
                    InfernalFurnaceEntity::new, INFERNAL_FURNACE.get()).build(null));

    public static final Supplier<BlockEntityType<BellowsEntity>> BELLOWS_ENTITY =
            BLOCK_ENTITIES.register("bellows", () -> BlockEntityType.Builder.<BellowsEntity>of(
                    BellowsEntity::new, BELLOWS.get()).build(null));

    public static final Supplier<BlockEntityType<CrucibleEntity>> CRUCIBLE_ENTITY =
            BLOCK_ENTITIES.register("crucible", () -> BlockEntityType.Builder.<CrucibleEntity>of(
                    CrucibleEntity::new, CRUCIBLE.get()).build(null));

    public static final Supplier<BlockEntityType<ResearchTableEntity>> RESEARCH_TABLE_ENTITY =
            BLOCK_ENTITIES.register("research_table", () -> BlockEntityType.Builder.<ResearchTableEntity>of(
                    ResearchTableEntity::new, RESEARCH_TABLE.get()).build(null));

    /**
     * One block entity type serves both the aura node block and the charged obsidian totem, so
     * either block can hold an AuraNodeEntity.
     */
    public static final Supplier<BlockEntityType<AuraNodeEntity>> AURA_NODE_ENTITY =
            BLOCK_ENTITIES.register("aura_node", () -> BlockEntityType.Builder.<AuraNodeEntity>of(
                    AuraNodeEntity::new, AURA_NODE.get(), ObsidianTotems.CHARGED.get()).build(null));

    /**
     * The factory reaches its own type through VIS_RELAY_ENTITY_TYPE(), because a lambda in a
     * static field initializer may not name the field it is initializing. The call happens only
     * when a relay entity is created, after registration has filled the holder.
     */
    public static final Supplier<BlockEntityType<VisRelayEntity>> VIS_RELAY_ENTITY =
            BLOCK_ENTITIES.register("vis_relay", () -> BlockEntityType.Builder.<VisRelayEntity>of(
                    (pos, state) -> new VisRelayEntity(VIS_RELAY_ENTITY_TYPE(), pos, state),
                    VIS_RELAY.get()).build(null));
    public static final Supplier<BlockEntityType<NodeConverterEntity>> NODE_CONVERTER_ENTITY =
            BLOCK_ENTITIES.register("node_converter", () -> BlockEntityType.Builder.<NodeConverterEntity>of(
                    NodeConverterEntity::new, NODE_CONVERTER.get()).build(null));
    /**
     * The basic and advanced stabilizer blocks share this one entity type, so NodeStabilizerEntity
     * must handle both.
     */
    public static final Supplier<BlockEntityType<NodeStabilizerEntity>> NODE_STABILIZER_ENTITY =
            BLOCK_ENTITIES.register("node_stabilizer", () -> BlockEntityType.Builder.<NodeStabilizerEntity>of(
                    NodeStabilizerEntity::new, NODE_STABILIZER.get(), NODE_STABILIZER_ADV.get()).build(null));
    public static final Supplier<BlockEntityType<EnergizedNodeEntity>> ENERGIZED_NODE_ENTITY =
            BLOCK_ENTITIES.register("energized_node", () -> BlockEntityType.Builder.<EnergizedNodeEntity>of(
                    EnergizedNodeEntity::new, ENERGIZED_NODE.get()).build(null));

    /**
     * Wraps VIS_RELAY_ENTITY.get() so the relay factory above can refer to it; calling it before
     * registration would fail like any unbound holder.
     */
    private static BlockEntityType<VisRelayEntity> VIS_RELAY_ENTITY_TYPE() { return VIS_RELAY_ENTITY.get(); }

    public static final Supplier<BlockEntityType<ArcaneWorkbenchEntity>> ARCANE_ENTITY =
            BLOCK_ENTITIES.register("arcane_workbench", () -> BlockEntityType.Builder.<ArcaneWorkbenchEntity>of(
                    ArcaneWorkbenchEntity::new, ARCANE_WORKBENCH.get()).build(null));

    // ---- world-gen features ----
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, MODID);

    /**
     * Features are constructed by reference at registration time; these registry names are what
     * data-driven world-gen must use to refer to them.
     */
    public static final Supplier<GreatwoodFeature> GREATWOOD_FEATURE =
            FEATURES.register("greatwood", GreatwoodFeature::new);

    public static final Supplier<NaturalGreatwoodFeature> NATURAL_GREATWOOD_FEATURE =
            FEATURES.register("natural_greatwood", NaturalGreatwoodFeature::new);

    /**
     * The registry name infused_stone differs from the class name ShardOreFeature, so data files
     * must use tc4modern:infused_stone.
     */
    public static final Supplier<ShardOreFeature> ORE_FEATURE =
            FEATURES.register("infused_stone", ShardOreFeature::new);

    public static final Supplier<AuraNodeFeature> NODE_FEATURE =
            FEATURES.register("aura_node", AuraNodeFeature::new);

    // ---- armor materials ----
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, MODID);

    /**
     * Goggles: helmet defense 1, enchantability 25, leather equip sound unwrapped and re-wrapped
     * as a direct Holder, gold ingot repair, one texture layer, and toughness and knockback
     * resistance both 0.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> GOGGLES_MATERIAL =
            ARMOR_MATERIALS.register("goggles", () -> new ArmorMaterial(
                    Map.of(ArmorItem.Type.HELMET, 1), 25, Holder.direct(SoundEvents.ARMOR_EQUIP_LEATHER.value()),
                    () -> Ingredient.of(Items.GOLD_INGOT),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(MODID, "goggles"))), 0, 0));

    /**
     * Defense is 1, 2, 3 and 1 for helmet, chest, legs and boots; Ingredient.EMPTY as the repair
     * ingredient means no item can repair this armor.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SPECIAL_MATERIAL =
            ARMOR_MATERIALS.register("special", () -> new ArmorMaterial(
                    Map.of(ArmorItem.Type.HELMET, 1, ArmorItem.Type.CHESTPLATE, 2,
                            ArmorItem.Type.LEGGINGS, 3, ArmorItem.Type.BOOTS, 1), 25,
                    SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(MODID, "special"))), 0, 0));

    // Robes: a dyeable base layer plus an undyed "_overlay" layer.
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ROBE_MATERIAL =
            ARMOR_MATERIALS.register("robe", () -> new ArmorMaterial(
                    Map.of(ArmorItem.Type.CHESTPLATE, 2, ArmorItem.Type.LEGGINGS, 3, ArmorItem.Type.BOOTS, 1), 25,
                    SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(TC4Modern.ENCHANTED_FABRIC.get()),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(MODID, "robes"), "", true),
                            new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(MODID, "robes"), "_overlay", false)),
                    0, 0));

    // ---- recipes ----
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, MODID);

    /**
     * SimpleCraftingRecipeSerializer builds RecipesRobeArmorDyes from the crafting category alone,
     * so a recipe file for this type carries no ingredients or result.
     */
    public static final Supplier<RecipeSerializer<RecipesRobeArmorDyes>> ROBE_DYE_SERIALIZER =
            RECIPE_SERIALIZERS.register("robe_dye", () -> new SimpleCraftingRecipeSerializer<>(RecipesRobeArmorDyes::new));

    // ---- items ----
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * A stack size of 1 keeps each thaumometer its own stack.
     */
    public static final DeferredItem<ThaumometerItem> THAUMOMETER =
            ITEMS.register("thaumometer", () -> new ThaumometerItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<ResonatorItem> RESONATOR =
            ITEMS.register("resonator", () -> new ResonatorItem(new Item.Properties()));

    /**
     * Setting durability makes the tools damageable, and a damageable item also stacks to 1.
     */
    public static final DeferredItem<ScribingToolsItem> SCRIBING_TOOLS =
            ITEMS.register("scribing_tools", () -> new ScribingToolsItem(new Item.Properties().durability(100)));
    public static final DeferredItem<ResearchNotesItem> RESEARCH_NOTES =
            ITEMS.register("research_notes", () -> new ResearchNotesItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<ThaumonomiconItem> THAUMONOMICON =
            ITEMS.register("thaumonomicon", () -> new ThaumonomiconItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Same class as the normal book, with EPIC rarity and an extra true argument that marks this
     * variant.
     */
    public static final DeferredItem<ThaumonomiconItem> THAUMONOMICON_CHEAT =
            ITEMS.register("thaumonomicon_cheat", () -> new ThaumonomiconItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC), true));

    /**
     * registerSimpleBlockItem creates a BlockItem with default properties under the same name as
     * its block.
     */
    public static final DeferredItem<BlockItem> TABLE_ITEM = ITEMS.registerSimpleBlockItem("table", TABLE);
    public static final DeferredItem<BlockItem> ARCANE_WORKBENCH_ITEM =
            ITEMS.registerSimpleBlockItem("arcane_workbench", ARCANE_WORKBENCH);
    public static final DeferredItem<Item> IRON_CAP = ITEMS.register("iron_cap", () -> new Item(new Item.Properties()));
    public static final DeferredItem<BlockItem> GREATWOOD_LOG_ITEM =
            ITEMS.registerSimpleBlockItem("greatwood_log", GREATWOOD_LOG);
    public static final DeferredItem<BlockItem> GREATWOOD_SAPLING_ITEM =
            ITEMS.registerSimpleBlockItem("greatwood_sapling", GREATWOOD_SAPLING);
    public static final DeferredItem<Item> GREATWOOD_ROD = ITEMS.register("greatwood_rod", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> GOLD_CAP = ITEMS.register("gold_cap", () -> new Item(new Item.Properties()));
    /**
     * The basic wand uses the properties-only constructor, while the greatwood wand below also
     * passes 5000 and 1.0f.
     */
    public static final DeferredItem<BasicWandItem> BASIC_WAND =
            ITEMS.register("iron_capped_wooden_wand", () -> new BasicWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<BasicWandItem> GOLD_GREATWOOD_WAND =
            ITEMS.register("gold_capped_greatwood_wand",
                    () -> new BasicWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON), 5000, 1.0f));

    public static final DeferredItem<BlockItem> VIS_RELAY_ITEM = ITEMS.registerSimpleBlockItem("vis_relay", VIS_RELAY);
    /**
     * The aura node uses its own AuraNodeItem rather than a simple block item, passing the block
     * in directly.
     */
    public static final DeferredItem<AuraNodeItem> AURA_NODE_ITEM = ITEMS.register("aura_node",
            () -> new AuraNodeItem(AURA_NODE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> NODE_STABILIZER_ITEM = ITEMS.registerSimpleBlockItem("node_stabilizer", NODE_STABILIZER);
    public static final DeferredItem<BlockItem> NODE_STABILIZER_ADV_ITEM = ITEMS.registerSimpleBlockItem("node_stabilizer_advanced", NODE_STABILIZER_ADV);
    public static final DeferredItem<BlockItem> NODE_CONVERTER_ITEM = ITEMS.registerSimpleBlockItem("node_converter", NODE_CONVERTER);

    /**
     * The bellows also has a dedicated item class that receives its block.
     */
    public static final DeferredItem<BellowsItem> BELLOWS_ITEM = ITEMS.register("bellows",
            () -> new BellowsItem(BELLOWS.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> CRUCIBLE_ITEM = ITEMS.registerSimpleBlockItem("crucible", CRUCIBLE);

    /**
     * Throwing behaviour reaches EntityAlumentum only through the ItemAlumentum.projectile hook
     * assigned in the constructor.
     */
    public static final DeferredItem<ItemAlumentum> ALUMENTUM =
            ITEMS.register("alumentum", () -> new ItemAlumentum(new Item.Properties()));
    /**
     * The nitor item places NITOR_BLOCK, which has no collision and full light.
     */
    public static final DeferredItem<ItemNitor> NITOR =
            ITEMS.register("nitor", () -> new ItemNitor(NITOR_BLOCK.get(), new Item.Properties()));

    /**
     * Each nugget is built from a name string alone; its food and other properties come from
     * ItemNuggetEdible.
     */
    public static final DeferredItem<ItemNuggetEdible> CHICKEN_NUGGET =
            ITEMS.register("chicken_nugget", () -> new ItemNuggetEdible("nuggetchicken"));
    public static final DeferredItem<ItemNuggetEdible> BEEF_NUGGET =
            ITEMS.register("beef_nugget", () -> new ItemNuggetEdible("nuggetbeef"));
    public static final DeferredItem<ItemNuggetEdible> PORK_NUGGET =
            ITEMS.register("pork_nugget", () -> new ItemNuggetEdible("nuggetpork"));
    public static final DeferredItem<ItemNuggetEdible> FISH_NUGGET =
            ITEMS.register("fish_nugget", () -> new ItemNuggetEdible("nuggetfish"));
    /**
     * ItemTripleMeatTreat::new serves as the supplier, so that class needs a no-argument
     * constructor.
     */
    public static final DeferredItem<ItemTripleMeatTreat> TRIPLE_MEAT_TREAT =
            ITEMS.register("triple_meat_treat", ItemTripleMeatTreat::new);

    public static final DeferredItem<Item> THAUMIUM = ITEMS.register("thaumium_ingot", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TALLOW = ITEMS.register("tallow", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> BALANCED_SHARD = ITEMS.register("balanced_shard", () -> new Item(new Item.Properties()));
    /**
     * Enchanted fabric is the repair ingredient of ROBE_MATERIAL, which looks it up lazily through
     * its supplier.
     */
    public static final DeferredItem<Item> ENCHANTED_FABRIC = ITEMS.register("enchanted_fabric", () -> new Item(new Item.Properties()));

    /**
     * Arcane stone items are plain block items for the four blocks above.
     */
    public static final DeferredItem<BlockItem> ARCANE_STONE_ITEM = ITEMS.registerSimpleBlockItem("arcane_stone", ARCANE_STONE);
    public static final DeferredItem<BlockItem> ARCANE_STONE_BRICKS_ITEM =
            ITEMS.registerSimpleBlockItem("arcane_stone_bricks", ARCANE_STONE_BRICKS);
    public static final DeferredItem<BlockItem> ARCANE_STONE_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem("arcane_stone_stairs", ARCANE_STONE_STAIRS);
    public static final DeferredItem<BlockItem> ARCANE_STONE_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("arcane_stone_slab", ARCANE_STONE_SLAB);

    // ---- gear ----
    public static final DeferredItem<ItemGoggles> GOGGLES =
            ITEMS.register("goggles", () -> new ItemGoggles(GOGGLES_MATERIAL));

    /**
     * The three robe pieces share ROBE_MATERIAL; there is no robe helmet, and the material defines
     * no helmet defense either.
     */
    public static final DeferredItem<ItemRobeArmor> ROBE_CHEST =
            ITEMS.register("robe_chest", () -> new ItemRobeArmor(ROBE_MATERIAL, ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<ItemRobeArmor> ROBE_LEGS =
            ITEMS.register("robe_legs", () -> new ItemRobeArmor(ROBE_MATERIAL, ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<ItemRobeArmor> ROBE_BOOTS =
            ITEMS.register("robe_boots", () -> new ItemRobeArmor(ROBE_MATERIAL, ArmorItem.Type.BOOTS));

    /**
     * Static fields declared below this constructor, such as SOUNDS, EFFECTS, TAINTED_GOO and
     * GORE, are already filled here, because class initialization finishes before the loader can
     * create an instance. The common config comes from WarpConfig and the client config from
     * WarpClientConfig.
     */
    public TC4Modern(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, WarpConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, WarpClientConfig.SPEC);

        // ---- sounds ----
        SOUNDS.register(modEventBus);

        // ---- aspect container capability hosts ----
        AspectContainerHosts.register();

        // bridge hooks
        EntityTaintSwarm.goo = TAINTED_GOO;
        // Setting lastHurtByPlayerTime to 100 makes vanilla treat the mob as hurt by a player
        // within the last 100 ticks, for example when deciding experience drops.
        EntityTaintSwarm.recentlyHit = living -> living.lastHurtByPlayerTime = 100;
        EntityTaintSwarm.attackSound = SWARM_ATTACK;
        // Checks the biome at pos against TaintBiomes.TAINTED_LAND; the spore installs an
        // identical check further down.
        EntityTaintSwarm.taintedBiome = (world, pos) -> world.getBiome(pos).is(TaintBiomes.TAINTED_LAND);
        EntityTaintSporeSwarmer.roots = ROOTS;
        // Pushing a swarmer out of blocks is delegated to LegacyBlockEscapeBridge.escape.
        EntityTaintSporeSwarmer.pushOut = LegacyBlockEscapeBridge::escape;
        // Builds the swarm with the registered type; adding it to the world is left to the caller.
        EntityTaintSporeSwarmer.swarm = world -> new EntityTaintSwarm(TAINT_SWARM.get(), world);

        // ---- swarm + swarmer attributes ----
        modEventBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(TAINT_SWARM.get(), EntityTaintSwarm.attributes().build()));
        // Attributes go in through separate listeners on EntityAttributeCreationEvent; a living
        // entity type registered without attributes cannot be created.
        modEventBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(TAINT_SWARMER.get(), EntityTaintSporeSwarmer.attributes().build()));

        // ---- flux taint damage ----
        PotionFluxTaint.taintDamage = player -> new DamageSource(
                player.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(TAINT_DAMAGE));

        // ---- taint spore + falling taint ----
        EntityTaintSpore.goo = TAINTED_GOO;
        // The spore, swarm and spider share TAINTED_GOO as a hook item, and the spore and spider
        // share TAINTED_TENDRIL.
        EntityTaintSpore.tendril = TAINTED_TENDRIL;
        EntityTaintSpore.gore = GORE;
        // The falling taint's world hook is the TaintFallingBridge constructor.
        EntityFallingTaint.world = TaintFallingBridge::new;
        // Legacy metadata values map to TAINT states through fallingTaintState.
        EntityFallingTaint.state = TC4Modern::fallingTaintState;

        EntityTaintSpore.swarmSound = SWARM;
        // Spiderlings are built with the registered TAINT_SPIDER type.
        EntityTaintSpore.spiderling = world -> new EntityTaintSpider(TAINT_SPIDER.get(), world);
        // Returns true only for taint fibres with VARIANT 4. For any other block the is() test
        // short-circuits, so VARIANT is never read on a block that lacks it.
        EntityTaintSpore.supportingStalk = (world, pos) -> {
            var fibres = world.getBlockState(pos);
            return fibres.is(TAINT_FIBRES.get())
                    && fibres.getValue(TaintFibresBlock.VARIANT) == 4;
        };
        // Sets VARIANT to 3 with flag 3, which notifies neighbours and sends the change to
        // clients. It reads the property from whatever state is at pos, and setValue throws when
        // that state lacks VARIANT, so callers should first confirm a fibre block, for example
        // with supportingStalk.
        EntityTaintSpore.resetStalk = (world, pos) -> world.setBlock(pos,
                world.getBlockState(pos).setValue(TaintFibresBlock.VARIANT, 3), 3);
        EntityTaintSpore.taintedBiome = (world, pos) -> world.getBiome(pos).is(TaintBiomes.TAINTED_LAND);
        // The spore's attributes come from EntityTaintSpore.attributes().
        modEventBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(TAINT_SPORE.get(), EntityTaintSpore.attributes().build()));

        // ---- taint spider + thaumic slime ----
        EntityTaintSpider.goo = TAINTED_GOO;
        EntityTaintSpider.tendril = TAINTED_TENDRIL;
        modEventBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(TAINT_SPIDER.get(), EntityTaintSpider.attributes().build()));
        // The slime takes the goo item and the GORE sound, and below it gets vanilla Monster
        // defaults rather than its own attribute set.
        EntityThaumicSlime.taintedGoo = TAINTED_GOO;
        EntityThaumicSlime.gore = GORE;
        modEventBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(THAUMIC_SLIME.get(), Monster.createMonsterAttributes().build()));

        // ---- alumentum projectile ----
        ItemAlumentum.projectile = (level, player) -> new EntityAlumentum(ALUMENTUM_PROJECTILE.get(), player, level);
        // ---- warp effects ----
        WarpEffects.bootstrap();
        // ---- mob effects ----
        EFFECTS.register(modEventBus);

        // ---- crucible fluid capability ----
        modEventBus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(
                        Capabilities.FluidHandler.BLOCK,
                        CRUCIBLE_ENTITY.get(),
                        (tile, side) -> tile.fluid));

        // Entries in a deferred register reach the game only once that register is attached to the
        // mod bus. SOUNDS and EFFECTS are attached earlier in this constructor and CREATIVE_TABS
        // later. CreativeBlocks.ITEMS is a separate item register in another class.
        ENTITIES.register(modEventBus);
        ARMOR_MATERIALS.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        ITEMS.register(modEventBus);
        CreativeBlocks.ITEMS.register(modEventBus);
        FEATURES.register(modEventBus);
        BLOCKS.register(modEventBus);
        MENUS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        // ---- research networking ----
        modEventBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(ScanPayload.TYPE, ScanPayload.CODEC, (payload, ctx) -> ClientKnowledge.receive(payload))
                .playToClient(ResearchCluePayload.TYPE, ResearchCluePayload.CODEC, (payload, ctx) -> ClientKnowledge.receiveClue(payload))
                .playToServer(InventoryScanPayload.TYPE, InventoryScanPayload.CODEC, (payload, ctx) -> InventoryScanPayload.handle(payload, ctx))
                .playToServer(CombinePayload.TYPE, CombinePayload.CODEC, (payload, ctx) -> CombinePayload.handle(payload, ctx))
                .playToServer(PlaceAspectPayload.TYPE, PlaceAspectPayload.CODEC, (payload, ctx) -> PlaceAspectPayload.handle(payload, ctx))
                .playToServer(ResearchRequestPayload.TYPE, ResearchRequestPayload.CODEC, (payload, ctx) -> ResearchRequestPayload.handle(payload, ctx)));
        // The pattern match narrows the Player to the ServerPlayer that sync needs; other player
        // types are skipped.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer sp) ThaumometerItem.sync(sp, "");
        });
        // Respawning puts a new player entity in place, so sync runs again for it.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer sp) ThaumometerItem.sync(sp, "");
        });

        // The tab register is attached last, but its contents are still read lazily when the tab
        // is displayed.
        CREATIVE_TABS.register(modEventBus);

        // Unload also fires for client levels; the instanceof check below limits the cleanup to
        // server levels.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            LevelAccessor level = event.getLevel();

            // Drop the cached vis network state of a server level when it unloads.
            if (level instanceof ServerLevel serverLevel) {
                VisNetwork.unload(serverLevel);
            }
        });

        // Clone fires when a new player entity replaces the old one, such as after death;
        // clonePlayer copies research knowledge across.
        NeoForge.EVENT_BUS.addListener(this::clonePlayer);
    }

    /** Carry research knowledge over to the cloned player. */
    private void clonePlayer(PlayerEvent.Clone event) {
        // Source first, then target: the original player's persistent data is copied into the new
        // entity's.
        ResearchKnowledge.copy(event.getOriginal().getPersistentData(), event.getEntity().getPersistentData());
    }


    // ---- shards and infused stone ----
    public static final String[] SHARD_NAMES = { "air", "fire", "water", "earth", "order", "entropy" };
    /**
     * These lists are filled in the static block below, one element per name, with indexes aligned
     * to SHARD_NAMES; for example, index 2 is the water shard and water infused stone.
     */
    public static final List<DeferredItem<Item>> SHARDS = new ArrayList<>();
    public static final List<DeferredBlock<ShardOreBlock>> SHARD_ORES = new ArrayList<>();
    public static final List<DeferredItem<BlockItem>> SHARD_ORE_ITEMS = new ArrayList<>();
    /**
     * Deepslate ores have their own list, but their block items are not kept anywhere in this
     * class.
     */
    public static final List<DeferredBlock<ShardOreBlock>> DEEPSLATE_SHARD_ORES = new ArrayList<>();
    static {
        // For i = 1 the loop registers fire_shard, the fire_infused_stone block and item, and
        // deepslate_fire_infused_stone with its item, each ore receiving variant 1.
        for (int i = 0; i < SHARD_NAMES.length; i++) {
            // The loop counter changes, so the lambdas capture this effectively final copy
            // instead.
            final int var = i;
            final String name = SHARD_NAMES[i];
            SHARDS.add(ITEMS.register(name + "_shard", () -> new Item(new Item.Properties())));
            // The normal infused stone has hardness 1.5 and resistance res(5); the ore index var
            // is passed to ShardOreBlock.
            DeferredBlock<ShardOreBlock> ore = BLOCKS.register(name + "_infused_stone", () -> new ShardOreBlock(
                    BlockBehaviour.Properties.of().strength(1.5f, TC4SoundTypes.res(5.0f))
                            .requiresCorrectToolForDrops().sound(SoundType.STONE), var));
            SHARD_ORES.add(ore);
            SHARD_ORE_ITEMS.add(ITEMS.registerSimpleBlockItem(name + "_infused_stone", ore));
            // The deepslate variant doubles the hardness to 3.0, uses the deepslate map colour and
            // sound, and keeps the same ore index.
            DeferredBlock<ShardOreBlock> deep = BLOCKS.register("deepslate_" + name + "_infused_stone",
                    () -> new ShardOreBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                            .strength(3.0f, TC4SoundTypes.res(5.0f)).requiresCorrectToolForDrops()
                            .sound(SoundType.DEEPSLATE), var));
            DEEPSLATE_SHARD_ORES.add(deep);
            // The item is registered but not stored, so it is reachable only through the registry.
            ITEMS.registerSimpleBlockItem("deepslate_" + name + "_infused_stone", deep);
        }
    }

    /**
     * Mob effects are attached to the mod bus in the constructor, before the other registers.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MODID);
    public static final DeferredHolder<MobEffect, PotionVisExhaust> VIS_EXHAUST =
            EFFECTS.register("vis_exhaust", PotionVisExhaust::new);
    /**
     * PotionFluxTaint builds its damage through the taintDamage hook set in the constructor, which
     * looks up TAINT_DAMAGE in the damage type registry and throws if that type is missing.
     */
    public static final DeferredHolder<MobEffect, PotionFluxTaint> FLUX_TAINT =
            EFFECTS.register("flux_taint", PotionFluxTaint::new);

    // Taint damage type
    public static final ResourceKey<DamageType> TAINT_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath(MODID, "taint"));

    // ---- sounds ----
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, MODID);
    /**
     * Each sound is a variable-range event whose id equals its registry name under MODID, for
     * example tc4modern:bubble.
     */
    public static final Supplier<SoundEvent> BUBBLE = SOUNDS.register("bubble",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "bubble")));
    public static final Supplier<SoundEvent> SPILL = SOUNDS.register("spill",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "spill")));
    /**
     * TAINTED_GOO is an item even though it sits among the sounds; it is still in ITEMS, and the
     * taint swarm, spore, spider and slime hooks use it.
     */
    public static final DeferredItem<Item> TAINTED_GOO = ITEMS.register("tainted_goo", () -> new Item(new Item.Properties()));
    /**
     * GORE is the sound event given to the spore and slime hooks; TC4SoundTypes.GORE, used by flux
     * goo, is a separate sound type.
     */
    public static final Supplier<SoundEvent> GORE = SOUNDS.register("gore",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "gore")));
    public static final DeferredItem<Item> TAINTED_TENDRIL =
            ITEMS.register("tainted_tendril", () -> new Item(new Item.Properties()));
    public static final Supplier<SoundEvent> SWARM = SOUNDS.register("swarm",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "swarm")));
    public static final Supplier<SoundEvent> ROOTS = SOUNDS.register("roots",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "roots")));
    /**
     * SWARM_ATTACK is the swarm's attack sound hook, while SWARM above is the spore's swarm sound.
     */
    public static final Supplier<SoundEvent> SWARM_ATTACK = SOUNDS.register("swarmattack",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "swarmattack")));
    public static final Supplier<SoundEvent> FLY = SOUNDS.register("fly",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "fly")));
    public static final Supplier<SoundEvent> LEARN = SOUNDS.register("learn",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(MODID, "learn")));

    /** Taint block state for the given legacy metadata value. */
    private static BlockState fallingTaintState(int metadata) {
        // setValue throws IllegalArgumentException when metadata is outside the values VARIANT
        // allows, so callers must pass a metadata value the taint block defines.
        return TAINT.get().defaultBlockState().setValue(TaintBlock.VARIANT, metadata);
    }

}
