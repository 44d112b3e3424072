/*
 * Registers thaumium content from the mod-bus RegisterEvent. It adds an armor material with
 * per-slot defense, a purple stone-sounding block, four armor pieces, five tools built on a
 * diamond-level tier, a nugget and an item for the block. DeferredHolder constants refer to
 * entries by id until the callbacks fill them. The thaumium ingot is looked up from the item
 * registry only inside repair suppliers. The item callback calls BLOCK.get(), so the block must
 * already be registered.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ThaumiumContent
{
   private ThaumiumContent()
   {
   }

   /**
    * Builds an item holder for an id from AlchemyContent.id.
    */
   private static DeferredHolder<Item, Item> item(String name)
   {
      return DeferredHolder.create(Registries.ITEM, AlchemyContent.id(name));
   }

   public static final DeferredHolder<Block, Block> BLOCK = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("thaumium_block"));
   public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARMOR = DeferredHolder.create(Registries.ARMOR_MATERIAL, AlchemyContent.id("thaumium"));

   /**
    * Names of the armor, tools, nugget and block item registered below; the ingot is not among
    * them.
    */
   public static final List<String> PIECES = List.of(
         "thaumium_helmet",
         "thaumium_chestplate",
         "thaumium_leggings",
         "thaumium_boots",
         "thaumium_sword",
         "thaumium_pickaxe",
         "thaumium_axe",
         "thaumium_shovel",
         "thaumium_hoe",
         "thaumium_nugget",
         "thaumium_block"
   );

   /**
    * Looks the ingot up by id each time it is called; it is called from suppliers, so the lookup
    * runs after registration rather than at class load.
    */
   static Item ingot()
   {
      return BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_ingot"));
   }

   /**
    * Tier values: blocks that need a tool beyond diamond are excluded, 400 uses, mining speed 7,
    * +2 attack bonus, enchantability 22, ingot repair.
    */
   public static final Tier TIER = new SimpleTier(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 400, 7.0F, 2.0F, 22, () -> Ingredient.of(ingot()));

   @SubscribeEvent
   static void register(RegisterEvent event)
   {
      event.register(Registries.ARMOR_MATERIAL, helper ->
      {
         // Defense per armor type; BODY covers body armor.
         EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
         defense.put(ArmorItem.Type.HELMET, 2);
         defense.put(ArmorItem.Type.CHESTPLATE, 6);
         defense.put(ArmorItem.Type.LEGGINGS, 5);
         defense.put(ArmorItem.Type.BOOTS, 2);
         defense.put(ArmorItem.Type.BODY, 6);
         // Enchantability 25, the iron equip sound, a single texture layer with the thaumium id,
         // and 0 toughness and knockback resistance.
         helper.register(ARMOR.getId(), new ArmorMaterial(defense, 25, SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(ingot()), List.of(new ArmorMaterial.Layer(AlchemyContent.id("thaumium"))), 0.0F, 0.0F));
      });

      // Hardness 4 and blast resistance 20, dropping only when mined with the correct tool.
      event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(4.0F, 20.0F).sound(SoundType.STONE).requiresCorrectToolForDrops())));

      event.register(Registries.ITEM, helper ->
      {
         Holder<ArmorMaterial> mat = ARMOR;
         Item.Properties props = new Item.Properties().rarity(Rarity.UNCOMMON);
         // Durability uses multiplier 25 for each slot.
         helper.register(AlchemyContent.id("thaumium_helmet"), new ArmorItem(mat, ArmorItem.Type.HELMET, props.durability(ArmorItem.Type.HELMET.getDurability(25))));
         helper.register(AlchemyContent.id("thaumium_chestplate"), new ArmorItem(mat, ArmorItem.Type.CHESTPLATE, new Item.Properties().rarity(Rarity.UNCOMMON).durability(ArmorItem.Type.CHESTPLATE.getDurability(25))));
         helper.register(AlchemyContent.id("thaumium_leggings"), new ArmorItem(mat, ArmorItem.Type.LEGGINGS, new Item.Properties().rarity(Rarity.UNCOMMON).durability(ArmorItem.Type.LEGGINGS.getDurability(25))));
         helper.register(AlchemyContent.id("thaumium_boots"), new ArmorItem(mat, ArmorItem.Type.BOOTS, new Item.Properties().rarity(Rarity.UNCOMMON).durability(ArmorItem.Type.BOOTS.getDurability(25))));
         Item.Properties tool = new Item.Properties().rarity(Rarity.UNCOMMON);
         // The sword adds 4 to the tier's 2 attack bonus, with -2.4 attack speed.
         helper.register(AlchemyContent.id("thaumium_sword"), new SwordItem(TIER, tool.attributes(SwordItem.createAttributes(TIER, 4, -2.4F))));
         helper.register(AlchemyContent.id("thaumium_pickaxe"), new PickaxeItem(TIER, new Item.Properties().rarity(Rarity.UNCOMMON).attributes(DiggerItem.createAttributes(TIER, 2.0F, -2.8F))));
         helper.register(AlchemyContent.id("thaumium_axe"), new AxeItem(TIER, new Item.Properties().rarity(Rarity.UNCOMMON).attributes(DiggerItem.createAttributes(TIER, 3.0F, -3.0F))));
         helper.register(AlchemyContent.id("thaumium_shovel"), new ShovelItem(TIER, new Item.Properties().rarity(Rarity.UNCOMMON).attributes(DiggerItem.createAttributes(TIER, 1.0F, -3.0F))));
         // The hoe's -2 cancels the tier's attack bonus, and its attack speed modifier is 0.
         helper.register(AlchemyContent.id("thaumium_hoe"), new HoeItem(TIER, new Item.Properties().rarity(Rarity.UNCOMMON).attributes(DiggerItem.createAttributes(TIER, -2.0F, 0.0F))));
         helper.register(AlchemyContent.id("thaumium_nugget"), new Item(new Item.Properties()));
         // The block item wraps the block registered in the earlier callback.
         helper.register(BLOCK.getId(), new BlockItem(BLOCK.get(), new Item.Properties()));
      });
   }
}
