/*
 * This declares id-based registry handles for the crimson entities, blocks, block entities, ring
 * feature and armor materials, and fills them during the mod-bus RegisterEvent. Each
 * DeferredHolder resolves once an entry with its id is registered. register() supplies the entries
 * for each registry key, and attributes() pairs the two cultist types with attribute sets. The
 * block entity and item registrations call ALTAR.get(), BANNER.get() and similar, so they depend
 * on the block registry being filled first. CultistArmor ties each armor item to one fixed
 * texture.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class CrimsonContent {
    private CrimsonContent() {
    }

    public static final DeferredHolder<EntityType<?>, EntityType<CultistEntity.Knight>>
            KNIGHT = DeferredHolder.create(Registries.ENTITY_TYPE,
            AlchemyContent.id("cultist_knight"));
    public static final DeferredHolder<EntityType<?>, EntityType<CultistEntity.Cleric>>
            CLERIC = DeferredHolder.create(Registries.ENTITY_TYPE,
            AlchemyContent.id("cultist_cleric"));
    public static final DeferredHolder<EntityType<?>, EntityType<GolemOrb>>
            GOLEM_ORB = DeferredHolder.create(Registries.ENTITY_TYPE,
            AlchemyContent.id("golem_orb"));
    /**
     * There is no direct registration for ALTAR, OBELISK, OBELISK_BODY or CAP here. They resolve
     * only through the EldritchBlock.Kind loop, so each one's path must match a kind.id.
     */
    public static final DeferredHolder<Block, Block>
            ALTAR = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("eldritch_altar"));
    public static final DeferredHolder<Block, Block>
            OBELISK = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("eldritch_obelisk"));
    public static final DeferredHolder<Block, Block>
            OBELISK_BODY = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("eldritch_obelisk_body"));
    public static final DeferredHolder<Block, Block>
            CAP = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("eldritch_cap"));
    public static final DeferredHolder<Block, Block>
            OBSIDIAN_TILE = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("obsidian_tile"));
    public static final DeferredHolder<Block, Block>
            BANNER = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("crimson_banner"));
    /**
     * This uses the same id as the ALTAR block, but in the block entity type registry, so the two
     * do not clash.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrimsonAltarEntity>>
            ALTAR_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE,
            AlchemyContent.id("eldritch_altar"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EldritchBlock.ObeliskEntity>>
            OBELISK_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE,
            AlchemyContent.id("eldritch_obelisk"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EldritchBlock.CapEntity>>
            CAP_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE,
            AlchemyContent.id("eldritch_cap"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrimsonBanner.Entity>>
            BANNER_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE,
            AlchemyContent.id("crimson_banner"));

    public static final DeferredHolder<Feature<?>, CrimsonRingFeature>
            RING = DeferredHolder.create(Registries.FEATURE,
            AlchemyContent.id("eldritch_ring"));

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial>
            PLATE = DeferredHolder.create(Registries.ARMOR_MATERIAL,
            AlchemyContent.id("cultist_plate"));
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial>
            ROBE = DeferredHolder.create(Registries.ARMOR_MATERIAL,
            AlchemyContent.id("cultist_robe"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // RegisterEvent.register runs its consumer only when the event is for the given registry
        // key, so each block below acts on one registry pass. Cultists are player-sized at 0.6 by
        // 1.8 and tracked within 8 chunks. The orb is a 0.25 cube, tracked within 4 chunks, and
        // synced every tick.
        event.register(Registries.ENTITY_TYPE, h -> {
            h.register(KNIGHT.getId(), EntityType.Builder
                    .of(CultistEntity.Knight::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.8f).clientTrackingRange(8)
                    .build(KNIGHT.getId().toString()));
            h.register(CLERIC.getId(), EntityType.Builder
                    .of(CultistEntity.Cleric::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.8f).clientTrackingRange(8)
                    .build(CLERIC.getId().toString()));
            h.register(GOLEM_ORB.getId(), EntityType.Builder
                    .of(GolemOrb::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(1)
                    .build(GOLEM_ORB.getId().toString()));
        });
        event.register(Registries.ARMOR_MATERIAL, h -> {
            // The defense values for helmet, chestplate, leggings and boots are 3/6/5/2 for PLATE
            // (16 total) and 2/4/3/2 for ROBE (11 total). Both materials have enchantability 10,
            // zero toughness and zero knockback resistance, and both repair with iron ingots.
            for (var ref : List.of(PLATE, ROBE)) {
                EnumMap<ArmorItem.Type, Integer> defense =
                        new EnumMap<>(ArmorItem.Type.class);
                defense.put(ArmorItem.Type.BOOTS, 2);
                defense.put(ArmorItem.Type.LEGGINGS, ref == PLATE ? 5 : 3);
                defense.put(ArmorItem.Type.CHESTPLATE, ref == PLATE ? 6 : 4);
                defense.put(ArmorItem.Type.HELMET, ref == PLATE ? 3 : 2);
                defense.put(ArmorItem.Type.BODY, 0);
                h.register(ref.getId(), new ArmorMaterial(defense, 10,
                        SoundEvents.ARMOR_EQUIP_IRON,
                        () -> Ingredient.of(Items.IRON_INGOT),
                        List.of(new ArmorMaterial.Layer(ref.getId())), 0, 0));
            }
        });
        event.register(Registries.BLOCK, h -> {
            // Every Kind gets a block registered under its own id. Only OBELISK_BODY uses the Body
            // subclass.
            for (EldritchBlock.Kind kind : EldritchBlock.Kind.values()) {
                h.register(AlchemyContent.id(kind.id),
                        kind == EldritchBlock.Kind.OBELISK_BODY
                                ? new EldritchBlock.Body()
                                : new EldritchBlock(kind));
            }
            // The tile has hardness 30 and blast resistance 999, and it drops only when broken
            // with the correct tool.
            h.register(OBSIDIAN_TILE.getId(), new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(30, 999)
                    .sound(SoundType.STONE).requiresCorrectToolForDrops()));
            // The banner has no collision and no occlusion, so entities pass through it and
            // neighbouring faces still render.
            h.register(BANNER.getId(), new CrimsonBanner(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(2.5f, 6.0f)
                    .sound(SoundType.WOOD).noCollission().noOcclusion()));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // Each type is bound to exactly one block, and no data-fixer type is given.
            h.register(ALTAR_ENTITY.getId(), BlockEntityType.Builder
                    .of(CrimsonAltarEntity::new, ALTAR.get()).build(null));
            h.register(OBELISK_ENTITY.getId(), BlockEntityType.Builder
                    .of(EldritchBlock.ObeliskEntity::new, OBELISK.get()).build(null));
            h.register(CAP_ENTITY.getId(), BlockEntityType.Builder
                    .of(EldritchBlock.CapEntity::new, CAP.get()).build(null));
            h.register(BANNER_ENTITY.getId(), BlockEntityType.Builder
                    .of(CrimsonBanner.Entity::new, BANNER.get()).build(null));
        });
        event.register(Registries.FEATURE, h ->
                h.register(RING.getId(), new CrimsonRingFeature()));
        event.register(Registries.ITEM, h -> {
            h.register(AlchemyContent.id("cultist_knight_spawn_egg"),
                    new DeferredSpawnEggItem(KNIGHT, 0x8B1010, 0x352225,
                            new Item.Properties()));
            h.register(AlchemyContent.id("cultist_cleric_spawn_egg"),
                    new DeferredSpawnEggItem(CLERIC, 0x8B1010, 0x352225,
                            new Item.Properties()));
            // This registers two materials times three slots, six items in all, named like
            // cultist_plate_helmet. getDurability(12) multiplies the vanilla per-slot bases by 12,
            // giving 132 for the helmet, 192 for the chestplate and 180 for the leggings.
            for (var material : List.of(PLATE, ROBE)) {
                for (var slot : List.of(ArmorItem.Type.HELMET,
                        ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS)) {
                    h.register(AlchemyContent.id(
                            (material == PLATE ? "cultist_plate_" : "cultist_robe_")
                                    + slot.getName()),
                            new CultistArmor(material, slot,
                                    new Item.Properties().durability(slot.getDurability(12)),
                                    material == PLATE ? "cultist_plate_armor" : "cultist_robe_armor"));
                }
            }
            // There is one boots item, on the PLATE material. Its durability of 156 equals 13
            // times 12, which matches what getDurability(12) would give for boots.
            h.register(AlchemyContent.id("cultist_boots"),
                    new CultistArmor(PLATE, ArmorItem.Type.BOOTS,
                            new Item.Properties().durability(156), "cultistboots"));
            h.register(OBSIDIAN_TILE.getId(),
                    new BlockItem(OBSIDIAN_TILE.get(), new Item.Properties()));
            h.register(BANNER.getId(),
                    new CrimsonBanner.Item(BANNER.get(), new Item.Properties()));
        });
        // This check runs on every registry pass, so the alias is added once, during the block
        // pass.
        if (event.getRegistryKey() == Registries.BLOCK) {
            // The old "eldritch_stone" id resolves to the cap block.
            BuiltInRegistries.BLOCK.addAlias(
                    AlchemyContent.id("eldritch_stone"), CAP.getId());
        }
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent event) {
        // Every living entity type spawned here needs an attribute set. The argument passed to
        // CultistEntity.attributes is 36 for knights and 30 for clerics.
        event.put(KNIGHT.get(), CultistEntity.attributes(36).build());
        event.put(CLERIC.get(), CultistEntity.attributes(30).build());
    }

    /**
     * The texture resolves to textures/models/<name>.png under the mod's id. getArmorTexture
     * returns it for every slot, layer and inner flag, so the material's Layer texture is not used
     * for these items.
     */
    public static final class CultistArmor extends ArmorItem {
        private final ResourceLocation texture;

        CultistArmor(Holder<ArmorMaterial> material, Type type, Properties properties,
                String texture) {
            super(material, type, properties);
            this.texture = AlchemyContent.id("textures/models/" + texture + ".png");
        }

        @Override
        public ResourceLocation getArmorTexture(ItemStack stack, Entity entity,
                EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
            return texture;
        }
    }
}
