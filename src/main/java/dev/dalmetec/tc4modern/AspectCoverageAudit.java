/*
 * Runs an aspect audit when the server starts with the system property tc4modern.aspectAudit set
 * to true. It scans every item, block and entity type in the minecraft and tc4modern namespaces,
 * records the aspect map of each, and lists the ids that resolve to no aspects. It then runs a
 * chain of self-checks over stack- and state-dependent variants, crafting recipes, fixed aspect
 * tables, entity scan keys and baubles network channels. Each check throws IllegalStateException
 * on its first mismatch, which ends the chain. The helpers all add to one shared variants map that
 * report creates and publishes last. started writes the finished report as JSON and halts the
 * server whether the audit passes or fails.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredHolder;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.config.ConfigEntityAspects;
import thaumcraft.common.entities.monster.EntityTaintSporeSwarmer;

@EventBusSubscriber(modid = "tc4modern")
public final class AspectCoverageAudit {
   /**
    * Returns a TreeMap so the JSON keys come out sorted: blocks, dynamic, entities, items, missing
    * and variants. The level supplies the recipe manager and registry access that every scan below
    * depends on. Any failed check throws, so a caller never receives a partial report; "variants"
    * is only added after every helper has passed.
    */
   public static Map<String, Object> report(Level level) {
      Map<String, Object> out = new TreeMap<>();
      Map<String, Map<String, Integer>> items = new TreeMap<>();
      Map<String, Map<String, Integer>> blocks = new TreeMap<>();
      Map<String, Map<String, Integer>> entities = new TreeMap<>();
      // Entries keep registry iteration order and carry a kind prefix, for example
      // "block:minecraft:stone", so items, blocks and entities can share one list.
      java.util.List<String> missing = new java.util.ArrayList<>();

      for(Item item : BuiltInRegistries.ITEM) {
         String id = BuiltInRegistries.ITEM.getKey(item).toString();
         // Only the two namespaces are audited; ids from any other mod are skipped entirely and
         // appear in neither the map nor the missing list.
         if (id.startsWith("minecraft:") || id.startsWith("tc4modern:")) {
            // Each item is scanned as a fresh single stack with no components, so this records its
            // base aspects only; stack-dependent values are checked separately under variants.
            Map<String, Integer> aspects = RecipeAspects.get(new ItemStack(item), level);
            items.put(id, aspects);
            // Air and the phial are exempt because an empty stack of either legitimately scans to
            // nothing; the dynamic section below lists the phial as content-dependent.
            if (aspects.isEmpty() && !id.equals("minecraft:air") && !id.equals("tc4modern:essentia_phial")) {
               missing.add("item:" + id);
            }
         }
      }

      for(Block block : BuiltInRegistries.BLOCK) {
         String id = BuiltInRegistries.BLOCK.getKey(block).toString();
         if (id.startsWith("minecraft:") || id.startsWith("tc4modern:")) {
            // Blocks are scanned in their default state only; per-state differences are covered
            // later, for the taint blocks and furnace parts.
            Map<String, Integer> aspects = BlockAspectBridge.get(block.defaultBlockState(), level);
            blocks.put(id, aspects);
            // String.matches must match the whole id, so this regex exempts exactly minecraft:air,
            // minecraft:cave_air and minecraft:void_air and nothing that merely contains those
            // words.
            if (aspects.isEmpty() && !id.matches("minecraft:(air|cave_air|void_air)") && !id.equals("tc4modern:aura_node")) {
               missing.add("block:" + id);
            }
         }
      }

      for(EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
         String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
         if (id.startsWith("minecraft:") || id.startsWith("tc4modern:")) {
            // Entity aspects come from the catalog by id rather than from a live entity, so
            // per-instance variants (pech, wisp) are verified in entityVariants instead.
            AspectList aspects = ModernAspectCatalog.entity(id);
            Map<String, Integer> values = new TreeMap<>();

            for(Aspect aspect : aspects.getAspects()) {
               // Only positive amounts are copied, so an aspect listed with zero does not count as
               // coverage and such an entity still lands in missing.
               if (aspects.getAmount(aspect) > 0) {
                  values.put(aspect.getTag(), aspects.getAmount(aspect));
               }
            }

            entities.put(id, values);
            // special_item is exempt because its aspects follow the stack it carries, as the
            // dynamic section states.
            if (values.isEmpty() && !id.equals("tc4modern:special_item")) {
               missing.add("entity:" + id);
            }
         }
      }

      out.put("items", items);
      out.put("blocks", blocks);
      out.put("entities", entities);
      out.put("missing", missing);
      // Documentation-only entries naming ids whose aspects depend on runtime content; nothing
      // here is checked. Map.of has no defined iteration order, so their order in the JSON may
      // vary.
      out.put(
         "dynamic",
         Map.of(
            "tc4modern:aura_node",
            "Actual node reservoir",
            "tc4modern:special_item",
            "Contained ItemStack",
            "minecraft:item",
            "Contained ItemStack",
            "minecraft:player",
            "Player-specific original tags",
            "tc4modern:essentia_phial",
            "Actual contained essentia; default empty stack is invalid"
         )
      );
      // Keys are scan keys, often with a "#" suffix naming the variant; a later put with the same
      // key replaces the earlier entry.
      Map<String, Map<String, Integer>> variants = new TreeMap<>();

      for(Block taint : new Block[]{TC4Modern.TAINT.get(), TC4Modern.TAINT_FIBRES.get()}) {
         // Any block that is not a TaintBlock is treated as the fibres block and read through
         // TaintFibresBlock.VARIANT.
         IntegerProperty variant = taint instanceof TaintBlock ? TaintBlock.VARIANT : TaintFibresBlock.VARIANT;

         // Every value of the integer property is applied to the default state, and each state is
         // recorded under BlockAspectBridge.key(state); states that share a key overwrite one
         // another.
         for(int i : variant.getPossibleValues()) {
            BlockState state = taint.defaultBlockState().setValue(variant, i);
            variants.put(BlockAspectBridge.key(state), BlockAspectBridge.get(state, level));
         }
      }

      for(Aspect aspect : Aspect.aspects.values()) {
         // A phial holding 8 of an aspect must scan to exactly 8 of that aspect; other aspects in
         // the map are allowed and are not checked.
         Map<String, Integer> phial = RecipeAspects.get(EssentiaItems.phialOf(aspect, 8), level);
         if (phial.getOrDefault(aspect.getTag(), 0) != 8) {
            throw new IllegalStateException("Filled phial lost content: " + aspect.getTag());
         }

         variants.put("tc4modern:essentia_phial#" + aspect.getTag(), phial);
      }

      for(WandParts.Cap cap : WandParts.CAPS.values()) {
         for(WandParts.Rod rod : WandParts.RODDEFS.values()) {
            ItemStack wand = WandParts.make(cap, rod);
            Map<String, Integer> aspects = RecipeAspects.get(wand, level);
            // The threshold uses integer division of the summed craft costs; for example, costs 3
            // and 4 give 7 / 2 = 3, so the wand needs at least 3 praecantatio. Every cap is paired
            // with every rod.
            if (aspects.getOrDefault("praecantatio", 0) < (cap.craftCost() + rod.craftCost()) / 2) {
               throw new IllegalStateException("Missing original wand bonuses");
            }

            variants.put("tc4modern:wand#" + cap.tag() + "/" + rod.tag(), aspects);
         }
      }

      // Each registered potion is checked, including ones with no effects; those only need the
      // water part.
      for(Holder.Reference<Potion> holder : BuiltInRegistries.POTION.holders().toList()) {
         ItemStack stack = new ItemStack(Items.POTION);
         stack.set(DataComponents.POTION_CONTENTS, new PotionContents(holder));
         Map<String, Integer> aspects = RecipeAspects.get(stack, level);
         // Every potion must carry exactly one aqua, and a potion with at least one effect also
         // needs at least 2 praecantatio.
         if (aspects.getOrDefault("aqua", 0) != 1) {
            throw new IllegalStateException("Missing original potion water");
         }

         if (holder.value().getEffects().size() > 0 && aspects.getOrDefault("praecantatio", 0) < 2) {
            throw new IllegalStateException("Missing effect magic");
         }

         // The potion is stored under its scan key, with "minecraft:potion" passed as the fallback
         // argument.
         variants.put(StackAspectBridge.scanKey(stack, "minecraft:potion"), aspects);
      }

      // The catalog's zombie list must equal the config list field for field; if they differ, none
      // of the later checks run.
      if (!ModernAspectCatalog.entity("minecraft:zombie")
         .aspects
         .equals(ConfigEntityAspects.get("minecraft:zombie").aspects)) {
         throw new IllegalStateException("Original entity tags replaced");
      } else {
         // The baseline is taken before any damage, then the same stack is damaged to 50 and must
         // scan identically, so durability never feeds into aspects.
         ItemStack damaged = new ItemStack(Items.DIAMOND_SWORD);
         Map<String, Integer> base = RecipeAspects.get(damaged, level);
         damaged.setDamageValue(50);
         if (!base.equals(RecipeAspects.get(damaged, level))) {
            throw new IllegalStateException("Durability changes scan tags");
         } else {
            // Enchantments are data-driven, so Sharpness is resolved through the level's registry;
            // getHolderOrThrow throws if it is not registered.
            ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            enchantments.set(
               level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.SHARPNESS), 5
            );
            // The stack that is already damaged now also gains Sharpness 5, so both component
            // changes are present in this scan.
            damaged.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
            Map<String, Integer> enchanted = RecipeAspects.get(damaged, level);
            // Sharpness 5 must add at least 5 of each of praecantatio and telum; if either is
            // short, control drops to the else below.
            if (enchanted.getOrDefault("praecantatio", 0) >= 5 && enchanted.getOrDefault("telum", 0) >= 5) {
               // A brand-new sword must still equal the baseline, proving that the bonuses applied
               // to the enchanted stack were not stored in any per-item result.
               if (!base.equals(RecipeAspects.get(new ItemStack(Items.DIAMOND_SWORD), level))) {
                  throw new IllegalStateException("Stack bonuses polluted recipe cache");
               } else {
                  variants.put("minecraft:diamond_sword#sharpness5", enchanted);
                  // The helpers run in this order and share the variants map; the first one that
                  // throws stops the rest and the network check.
                  woodenShapeRecipes(level, variants);
                  candleRecipes(level, variants);
                  blackDyeRecipes(level);
                  originalItemTags(level, variants);
                  entityVariants(level, variants);
                  out.put("variants", variants);

                  // Each packet direction must have a PLAY-phase codec, open_baubles for
                  // serverbound and baubles_sync for the other direction; a null codec means the
                  // channel was never registered.
                  for(PacketFlow flow : PacketFlow.values()) {
                     String path = flow == PacketFlow.SERVERBOUND ? "open_baubles" : "baubles_sync";
                     if (NetworkRegistry.getCodec(AlchemyContent.id(path), ConnectionProtocol.PLAY, flow) == null) {
                        throw new IllegalStateException("Baubles dedicated-server channel missing: " + path + " " + flow);
                     }
                  }

                  System.out.println("TC4_BAUBLES_NETWORK ALL PASS dedicated-server open and sync channels registered");
                  return out;
               }
            } else {
               throw new IllegalStateException("Missing original enchantment bonuses");
            }
         }
      }
   }

   /**
    * For greatwood and silverwood planks, crafts stairs and slabs through the real recipe manager.
    * It checks the output item and count (6 slabs, 4 stairs), the wooden item and block tags, axe
    * mineability and non-empty aspects, with slabs pinned to exactly arbor 1. Each passing shape
    * is added to variants.
    */
   static void woodenShapeRecipes(Level level, Map<String, Map<String, Integer>> variants) {
      for(String wood : new String[]{"greatwood", "silverwood"}) {
         for(String shape : new String[]{"stairs", "slab"}) {
            String id = wood + "_" + shape;
            Item planks = BuiltInRegistries.ITEM.get(AlchemyContent.id(wood + "_planks"));
            ItemStack plank = new ItemStack(planks);
            // The slab grid is one row of three planks. The stairs grid is 3x3 in row-major order:
            // plank in the first row, two planks in the second and three in the third, forming a
            // left-aligned staircase.
            CraftingInput grid = shape.equals("slab")
               ? CraftingInput.of(3, 1, Collections.nCopies(3, plank))
               : CraftingInput.of(
                  3,
                  3,
                  java.util.List.of(plank, ItemStack.EMPTY, ItemStack.EMPTY, plank, plank, ItemStack.EMPTY, plank, plank, plank)
               );
            // orElseThrow raises NoSuchElementException when no recipe matches; started catches it
            // as an Exception and wraps it like the IllegalStateExceptions.
            CraftingRecipe recipe = level.getRecipeManager()
               .getRecipeFor(RecipeType.CRAFTING, grid, level)
               .orElseThrow()
               .value();
            ItemStack result = recipe.assemble(grid, level.registryAccess());
            if (!result.is(BuiltInRegistries.ITEM.get(AlchemyContent.id(id))) || result.getCount() != (shape.equals("slab") ? 6 : 4)) {
               throw new IllegalStateException("Original wooden shape recipe missing: " + id);
            }

            TagKey<Item> itemTag = shape.equals("slab") ? ItemTags.WOODEN_SLABS : ItemTags.WOODEN_STAIRS;
            if (!result.is(itemTag)) {
               throw new IllegalStateException("Wooden recipe integration missing: " + id);
            }

            // Block.byItem maps the crafted item back to its block; an item with no block would
            // give air, which then fails the tag check.
            BlockState state = Block.byItem(result.getItem()).defaultBlockState();
            TagKey<Block> blockTag = shape.equals("slab") ? BlockTags.WOODEN_SLABS : BlockTags.WOODEN_STAIRS;
            if (!state.is(blockTag) || !state.is(BlockTags.MINEABLE_WITH_AXE)) {
               throw new IllegalStateException("Wooden block integration missing: " + id);
            }

            Map<String, Integer> aspects = RecipeAspects.get(result, level);
            if (aspects.isEmpty()) {
               throw new IllegalStateException("Wooden shape cannot be scanned: " + id);
            }

            // Only slabs have an exact expected map; stairs need only a non-empty scan.
            if (shape.equals("slab") && !aspects.equals(Map.of("arbor", 1))) {
               throw new IllegalStateException("Original slabWood ore aspects differ: " + aspects);
            }

            variants.put("tc4modern:" + id, aspects);
         }
      }

      System.out.println("TC4_WOOD_SHAPES ALL PASS four real recipes, original yields, wood/axe tags and aspects");
   }

   /**
    * For all 16 candle ids, a candle plus white dye must clear to candle_0, including candle_0
    * itself. For colors 1 to 15, that color's dye plus candle_0 must give exactly one candle of
    * that index, so candle indices follow DyeColor ids. The dyed item's aspects must match those
    * of its placed block. The method then checks fixed thresholds for three items, two 2x2
    * decorative recipes and the coin's exact map.
    */
   static void candleRecipes(Level level, Map<String, Map<String, Integer>> variants) {
      for(int color = 0; color < 16; ++color) {
         Item candle = BuiltInRegistries.ITEM.get(AlchemyContent.id("candle_" + color));
         // Clearing puts the candle first and the dye second, while dyeing below uses the opposite
         // order, so both placements in the 2x1 grid are exercised.
         CraftingInput clearing = CraftingInput.of(2, 1, java.util.List.of(new ItemStack(candle), new ItemStack(Items.WHITE_DYE)));
         CraftingRecipe clear = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, clearing, level).orElseThrow().value();
         if (!clear.assemble(clearing, level.registryAccess()).is(BuiltInRegistries.ITEM.get(AlchemyContent.id("candle_0")))) {
            throw new IllegalStateException("Candle cannot be cleared: " + color);
         }

         // Color 0 is the cleared base and has no dyeing recipe to test.
         if (color > 0) {
            DyeItem dye = DyeItem.byColor(net.minecraft.world.item.DyeColor.byId(color));
            Item white = BuiltInRegistries.ITEM.get(AlchemyContent.id("candle_0"));
            CraftingInput dyeing = CraftingInput.of(2, 1, java.util.List.of(new ItemStack(dye), new ItemStack(white)));
            CraftingRecipe recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, dyeing, level).orElseThrow().value();
            ItemStack output = recipe.assemble(dyeing, level.registryAccess());
            if (!output.is(candle) || output.getCount() != 1) {
               throw new IllegalStateException("Wrong dyed candle: " + color);
            }

            Map<String, Integer> aspects = RecipeAspects.get(output, level);
            Map<String, Integer> blockAspects = BlockAspectBridge.get(Block.byItem(candle).defaultBlockState(), level);
            if (aspects.isEmpty() || !aspects.equals(blockAspects)) {
               throw new IllegalStateException("Colored candle lost generated aspects: " + color + " item=" + aspects + " block=" + blockAspects);
            }

            variants.put("tc4modern:candle_" + color, aspects);
         }
      }

      for(String id : new String[]{"air_arrow", "goggles", "arcane_ear"}) {
         Map<String, Integer> aspects = RecipeAspects.get(new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(id))), level);
         // air_arrow needs at least 1 telum; goggles and arcane_ear each need at least 4 sensus.
         if (aspects.getOrDefault(id.equals("air_arrow") ? "telum" : "sensus", 0) < (id.equals("air_arrow") ? 1 : 4)) {
            throw new IllegalStateException("Missing original complex tags: " + id);
         }
      }

      for(String id : new String[]{"obsidian_tile", "amber_bricks"}) {
         // Despite its name, the variable holds an Item: obsidian for the tile recipe and the
         // amber block's item for the bricks.
         Item stack = id.equals("obsidian_tile") ? Items.OBSIDIAN : ArcaneLamps.AMBER.get().asItem();
         // Four identical inputs in a 2x2 grid must give four of the target item.
         CraftingInput grid = CraftingInput.of(2, 2, Collections.nCopies(4, new ItemStack(stack)));
         CraftingRecipe recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level).orElseThrow().value();
         ItemStack output = recipe.assemble(grid, level.registryAccess());
         if (!output.is(BuiltInRegistries.ITEM.get(AlchemyContent.id(id))) || output.getCount() != 4) {
            throw new IllegalStateException("Missing decorative recipe: " + id);
         }

         if (RecipeAspects.get(output, level).isEmpty()) {
            throw new IllegalStateException("Missing decorative aspects: " + id);
         }

         // The output is scanned a second time here, so the stored map relies on RecipeAspects
         // returning the same result for the same stack.
         variants.put("tc4modern:" + id, RecipeAspects.get(output, level));
      }

      // The coin must scan to exactly metallum 1, with no other aspects.
      if (!RecipeAspects.get(new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("coin"))), level).equals(Map.of("metallum", 1))) {
         throw new IllegalStateException("Original coin tags missing");
      } else {
         System.out
            .println(
               "TC4_DECORATIVE_RECIPES ALL PASS: four obsidian tiles, four amber bricks and original coin tags"
            );
         System.out.println(
            "TC4_CANDLE_RECIPES ALL PASS: 15 dyes, 16 clearing inputs, generated item/block tags and original complex bonuses"
         );
      }
   }

   /**
    * For both ink sacs and black dye, checks four recipes: the scribing tools from a bottle or
    * phial with a feather and ink, refilling a worn tool, four jar labels, and dyeing candle_0
    * black into candle_15.
    */
   static void blackDyeRecipes(Level level) {
      var registry = BuiltInRegistries.ITEM;
      Item tool = registry.get(AlchemyContent.id("scribing_tools"));

      for(Item ink : java.util.List.<Item>of(Items.INK_SAC, Items.BLACK_DYE)) {
         for(Item well : java.util.List.<Item>of(Items.GLASS_BOTTLE, registry.get(AlchemyContent.id("phial")))) {
            // The three inputs lie in one 3x1 row in the order container, feather, ink.
            CraftingInput craft = CraftingInput.of(3, 1, java.util.List.of(new ItemStack(well), new ItemStack(Items.FEATHER), new ItemStack(ink)));
            RecipeHolder<CraftingRecipe> holder = level.getRecipeManager()
               .getRecipeFor(RecipeType.CRAFTING, craft, level)
               .orElseThrow();
            ItemStack result = holder.value().assemble(craft, level.registryAccess());
            // A freshly crafted tool must be a single undamaged item.
            if (!result.is(tool) || result.getCount() != 1 || result.getDamageValue() != 0) {
               throw new IllegalStateException("Original scribing recipe failed: " + ink + " / " + well);
            }
         }

         ItemStack worn = new ItemStack(tool);
         // The worn tool starts at damage 12. The refill must return damage 0 while the input
         // stack keeps 12, so assemble must not modify its input.
         worn.setDamageValue(12);
         CraftingInput refill = CraftingInput.of(2, 1, java.util.List.of(worn, new ItemStack(ink)));
         ItemStack repaired = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, refill, level).orElseThrow()
            .value()
            .assemble(refill, level.registryAccess());
         if (!repaired.is(tool) || repaired.getDamageValue() != 0 || worn.getDamageValue() != 12) {
            throw new IllegalStateException("Original scribing refill failed: " + ink);
         }

         // A 3x2 grid in row-major order: the top row is ink, slime ball and paper, and the bottom
         // row is three more paper; it must yield four jar labels.
         CraftingInput labels = CraftingInput.of(
            3,
            2,
            java.util.List.of(
               new ItemStack(ink),
               new ItemStack(Items.SLIME_BALL),
               new ItemStack(Items.PAPER),
               new ItemStack(Items.PAPER),
               new ItemStack(Items.PAPER),
               new ItemStack(Items.PAPER)
            )
         );
         ItemStack label = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, labels, level).orElseThrow()
            .value()
            .assemble(labels, level.registryAccess());
         if (!label.is(registry.get(AlchemyContent.id("jar_label"))) || label.getCount() != 4) {
            throw new IllegalStateException("Original four-label recipe failed: " + ink);
         }

         // Ink and the white candle must give candle_15 for both ink items, matching the black
         // DyeColor index used in candleRecipes.
         CraftingInput candle = CraftingInput.of(2, 1, java.util.List.of(new ItemStack(ink), new ItemStack(registry.get(AlchemyContent.id("candle_0")))));
         ItemStack dyed = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, candle, level).orElseThrow()
            .value()
            .assemble(candle, level.registryAccess());
         if (!dyed.is(registry.get(AlchemyContent.id("candle_15"))) || dyed.getCount() != 1) {
            throw new IllegalStateException("Original black candle recipe failed: " + ink);
         }
      }

      System.out.println(
         "TC4_BLACK_DYE_RECIPES ALL PASS ink sacs and modern black dye: bottle/phial scribing, worn-tool refill, four labels and black candles"
      );
   }

   /**
    * Compares hard-coded aspect tables against live scans for items, wisp essences, eldritch
    * blocks, the air ring and furnace parts. It then checks that powder snow scans as a block and
    * not as its bucket, and that wood variants keep the oak bonuses. Each checked entry is added
    * to variants.
    */
   static void originalItemTags(Level level, Map<String, Map<String, Integer>> variants) {
      // Comparisons with these maps use Map.equals, which is content equality, so the map type and
      // insertion order returned by RecipeAspects do not matter.
      Map<String, Map<String, Integer>> items = Map.of(
         "focus_pech",
         Map.of("praecantatio", 5, "venenum", 5, "perditio", 5, "alienis", 5, "telum", 5),
         "cinnabar_cluster",
         Map.of("ordo", 1, "metallum", 4, "terra", 1, "permutatio", 4, "venenum", 2),
         "wisp_essence",
         Map.of("auram", 2)
      );

      for(Entry<String, Map<String, Integer>> entry : items.entrySet()) {
         ResourceLocation id = AlchemyContent.id(entry.getKey());
         Map<String, Integer> aspects = RecipeAspects.get(new ItemStack(BuiltInRegistries.ITEM.get(id)), level);
         if (!aspects.equals(entry.getValue())) {
            throw new IllegalStateException("Original item tags lost: " + id + " " + aspects);
         }

         variants.put(id.toString(), aspects);
      }

      for(Aspect aspect : Aspect.aspects.values()) {
         // Expected is auram 2 plus 2 of the held aspect, merged by sum; for example, an auram
         // essence must scan to auram 4, while an ignis essence must scan to auram 2 and ignis 2.
         Map<String, Integer> aspects = RecipeAspects.get(WispEssenceItem.of(aspect, 2), level);
         HashMap<String, Integer> expected = new HashMap<>(Map.of("auram", 2));
         expected.merge(aspect.getTag(), 2, Integer::sum);
         if (!aspects.equals(expected)) {
            throw new IllegalStateException("Wisp essence content lost: " + aspect.getTag() + " " + aspects);
         }

         variants.put("tc4modern:wisp_essence#" + aspect.getTag(), aspects);
      }

      for(String id : new String[]{
         "eldritch_altar", "eldritch_obelisk", "eldritch_obelisk_body", "eldritch_cap", "runed_stone", "crusted_opening"
      }) {
         Map<String, Integer> aspects = BlockAspectBridge.get(
            BuiltInRegistries.BLOCK.get(AlchemyContent.id(id)).defaultBlockState(), level
         );
         // eldritch_cap expects vacuos 4 and alienis 4; the five other blocks each expect vacuos
         // 8, alienis 8 and sensus 4.
         Map<String, Integer> expected = id.equals("eldritch_cap")
            ? Map.of("vacuos", 4, "alienis", 4)
            : Map.of("vacuos", 8, "alienis", 8, "sensus", 4);
         if (!aspects.equals(expected)) {
            throw new IllegalStateException("Original device tags lost: " + id + " " + aspects);
         }

         variants.put("tc4modern:" + id, aspects);
      }

      // The air ring must scan to exactly praecantatio 5; if it does not, the furnace and later
      // checks are skipped.
      if (!RecipeAspects.get(
            new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("primal_ring_aer"))),
            level
         )
         .equals(Map.of("praecantatio", 5))) {
         throw new IllegalStateException("Original air-ring tags missing");
      } else {
         // PART values 0 to 4 inclusive are five states, and each must scan to the same three
         // aspects at 8 apiece.
         for(int part = 0; part <= 4; ++part) {
            Map<String, Integer> aspects = BlockAspectBridge.get(
               AdvancedFurnace.BLOCK.get().defaultBlockState().setValue(AdvancedFurnace.PART, part), level
            );
            if (!aspects.equals(Map.of("praecantatio", 8, "aqua", 8, "fabrico", 8))) {
               throw new IllegalStateException("Original advanced furnace part lost wildcard aspects: " + part);
            }

            variants.put("tc4modern:advanced_alchemical_furnace#part=" + part, aspects);
         }

         BlockState snow = Blocks.POWDER_SNOW.defaultBlockState();
         // An ItemStack built from the powder snow block goes through the block's item. The check
         // requires bucketForm to accept that stack and stack(snow) to be empty; otherwise control
         // reaches the throw at the end of this branch.
         if (BlockAspectBridge.bucketForm(new ItemStack(snow.getBlock())) && BlockAspectBridge.stack(snow).isEmpty()) {
            // The block's scan key must be its own id, so scanning the block and scanning the
            // bucket never share knowledge.
            if (!BlockAspectBridge.key(snow).equals("minecraft:powder_snow")) {
               throw new IllegalStateException("Powder snow block shares the bucket scan key");
            } else if (!BlockAspectBridge.get(snow, level)
               .equals(ModernAspectCatalog.get("blocks", "minecraft:powder_snow"))) {
               throw new IllegalStateException("Powder snow block lost its block aspects: " + BlockAspectBridge.get(snow, level));
            } else {
               // Guards against the bucket handling spreading: ordinary blocks must still resolve
               // to a non-empty item form.
               for(Block ordinary : java.util.List.of(Blocks.STONE, Blocks.SNOW_BLOCK, Blocks.OAK_LOG)) {
                  if (BlockAspectBridge.stack(ordinary.defaultBlockState()).isEmpty()) {
                     throw new IllegalStateException("Ordinary block lost its item form: " + ordinary);
                  }
               }

               System.out.println(
                  "TC4_POWDER_SNOW_SCAN ALL PASS block key/aspects "
                     + BlockAspectBridge.get(snow, level)
                     + ", name source block, bucket separate"
               );
               TreeMap<String, Map<String, Integer>> woodItems = new TreeMap<>();

               // For each oak item, the oak scan is the reference that every other wood's item of
               // the same suffix is compared against.
               for(String suffix : java.util.List.of("door", "trapdoor", "pressure_plate", "fence_gate", "button", "boat")) {
                  Map<String, Integer> oak = RecipeAspects.get(
                     new ItemStack(
                        BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace("oak_" + suffix))
                     ),
                     level
                  );

                  for(String wood : java.util.List.of(
                     "spruce",
                     "birch",
                     "jungle",
                     "acacia",
                     "dark_oak",
                     "mangrove",
                     "cherry",
                     "bamboo",
                     "crimson",
                     "warped"
                  )) {
                     // Bamboo has a raft instead of a boat. Ids that do not exist resolve to air
                     // in the item registry and are skipped below; crimson_boat is one example.
                     String id = wood.equals("bamboo") && suffix.equals("boat") ? "bamboo_raft" : wood + "_" + suffix;
                     Item item = BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(id));
                     if (item != Items.AIR) {
                        Map<String, Integer> vanilla = RecipeAspects.get(new ItemStack(item), level);
                        woodItems.put(id, vanilla);

                        // Every oak aspect except arbor must be present on the variant; only the
                        // keys are compared, not the amounts.
                        for(String aspect : oak.keySet()) {
                           if (!aspect.equals("arbor") && !vanilla.containsKey(aspect)) {
                              throw new IllegalStateException(id + " lacks the original oak " + suffix + " bonus " + aspect + ": " + vanilla + " vs oak " + oak);
                           }
                        }

                        // Items with a block form (doors, trapdoors, plates, gates, buttons) must
                        // also scan the same when placed; boats map to air and skip this
                        // comparison.
                        Block block = Block.byItem(item);
                        if (block != Blocks.AIR) {
                           Map<String, Integer> placed = BlockAspectBridge.get(block.defaultBlockState(), level);
                           if (!placed.equals(vanilla)) {
                              throw new IllegalStateException("placed " + id + " differs from its item: " + placed + " vs " + vanilla);
                           }
                        }
                     }
                  }
               }

               // Controls outside the wood loop: the iron door must still have metallum, and the
               // stone button must not have gained arbor.
               if (!RecipeAspects.get(new ItemStack(Items.IRON_DOOR), level).containsKey("metallum")
                  || RecipeAspects.get(new ItemStack(Items.STONE_BUTTON), level).containsKey("arbor")) {
                  throw new IllegalStateException("non-wood doors/buttons changed");
               } else {
                  Map<String, Integer> nether = RecipeAspects.get(new ItemStack(Items.NETHER_WART_BLOCK), level);
                  Map<String, Integer> warped = RecipeAspects.get(new ItemStack(Items.WARPED_WART_BLOCK), level);
                  // Nether and warped wart blocks must scan to identical maps.
                  if (!nether.equals(warped)) {
                     throw new IllegalStateException("wart blocks differ: nether " + nether + " warped " + warped);
                  } else {
                     System.out.println(
                        "TC4_WOOD_VARIANT_ASPECTS ALL PASS "
                           + woodItems.size()
                           + " wood variants carry oak bonuses, e.g. spruce_door="
                           + woodItems.get("spruce_door")
                           + " birch_boat="
                           + woodItems.get("birch_boat")
                           + "; wart blocks "
                           + warped
                     );
                     System.out.println(
                        "TC4_FURNACE_RING_ASPECTS ALL PASS original wildcard tags for five furnace parts and metadata-three air ring"
                     );
                     System.out.println(
                        "TC4_ORIGINAL_ITEM_ASPECTS ALL PASS: static items, 48 filled wisp essences and five obelisk/device blocks"
                     );
                  }
               }
            }
         } else {
            throw new IllegalStateException("Powder snow block still resolves to its bucket item");
         }
      }
   }

   /**
    * Checks one scan target. Its aspects must equal expected exactly, and its knowledge key must
    * be new to the shared keys set, so no two variants share scan history. The target is then
    * scanned twice against the shared knowledge tag, and the key and aspects are stored in
    * variants. The uniqueness test runs before any scan, so a duplicate key never writes into
    * knowledge.
    */
   static void verifyEntity(
      ScanTarget target, Map<String, Integer> expected, net.minecraft.nbt.CompoundTag knowledge, Set<String> keys, Map<String, Map<String, Integer>> variants
   ) {
      // A null expected map, such as a tainted type with no entry in the base table, also fails
      // here, because equals(null) is false.
      if (!target.aspects().equals(expected)) {
         throw new IllegalStateException("Wrong original entity aspects: " + target.knowledgeKey() + " " + target.aspects() + " expected " + expected);
      } else if (!keys.add(target.knowledgeKey())) {
         throw new IllegalStateException("Entity variants share scan history: " + target.knowledgeKey());
      } else {
         // the first scan must be new and a repeated scan must be recognised
         String first = ResearchKnowledge.scan(knowledge, target.knowledgeKey(), target.aspects());
         if (!first.equals("scanned")
            || !ResearchKnowledge.scan(knowledge, target.knowledgeKey(), target.aspects()).equals("already")) {
            throw new IllegalStateException("Entity variant cannot be scanned independently: " + target.knowledgeKey());
         } else {
            variants.put(target.knowledgeKey(), target.aspects());
         }
      }
   }

   /**
    * Verifies every tainted mob type, the three pech variants, a wisp for each aspect and the
    * taint swarmer. Each target goes through verifyEntity with one shared knowledge tag and one
    * shared key set, so scan keys must be unique across all of these groups, not just within each
    * one.
    */
   static void entityVariants(Level level, Map<String, Map<String, Integer>> variants) {
      net.minecraft.nbt.CompoundTag knowledge = new net.minecraft.nbt.CompoundTag();
      // discoverAll fills the fresh tag before any scan, and every verifyEntity call then scans
      // into this same tag.
      ResearchKnowledge.discoverAll(knowledge);
      HashSet<String> keys = new HashSet<>();
      // Keyed by the keys of TaintedContent.TYPES; a type with no entry here gets a null
      // expectation and fails its check.
      Map<String, Map<String, Integer>> base = Map.of(
         "pig",
         Map.of("vitium", 2, "terra", 2),
         "sheep",
         Map.of("vitium", 2, "terra", 2),
         "cow",
         Map.of("vitium", 3, "terra", 3),
         "chicken",
         Map.of("vitium", 2, "volatus", 2, "aer", 1),
         "villager",
         Map.of("vitium", 3, "aer", 2),
         "creeper",
         Map.of("vitium", 2, "ignis", 2)
      );

      for(Entry<String, DeferredHolder<EntityType<?>, EntityType<TaintedMob>>> entry : TaintedContent.TYPES.entrySet()) {
         TaintedMob mob = entry.getValue().get().create(level);
         verifyEntity(ScanTarget.entity(mob), base.get(entry.getKey()), knowledge, keys, variants);
      }

      // One pech instance is reused, and its variant is changed before each scan, so each scan key
      // must reflect the current variant.
      PechEntity pech = PechContent.PECH.get().create(level);

      for(int i = 0; i < 3; ++i) {
         pech.variant(i);
         HashMap<String, Integer> expected = new HashMap<>(Map.of("humanus", 2, "praecantatio", 2, "permutatio", 2));
         if (i == 0) {
            expected.put("lucrum", 2);
         } else if (i == 1) {
            expected.put("telum", 2);
         } else {
            // put replaces the shared praecantatio 2, so variant 2 expects praecantatio 4 rather
            // than 6.
            expected.put("praecantatio", 4);
         }

         verifyEntity(ScanTarget.entity(pech), expected, knowledge, keys, variants);
      }

      // One wisp is reused and its aspect changed on each pass.
      Wisp wisp = WispContent.WISP.get().create(level);

      for(Aspect aspect : Aspect.aspects.values()) {
         wisp.aspect(aspect);
         HashMap<String, Integer> expected = new HashMap<>(Map.of("praecantatio", 1, "aer", 1));
         // Expected is praecantatio 1 and aer 1 plus 2 of the wisp's aspect, merged by sum; for
         // example, an aer wisp must scan to aer 3 and praecantatio 1.
         expected.merge(aspect.getTag(), 2, Integer::sum);
         verifyEntity(ScanTarget.entity(wisp), expected, knowledge, keys, variants);
      }

      EntityTaintSporeSwarmer swarmer = TC4Modern.TAINT_SWARMER.get().create(level);
      verifyEntity(ScanTarget.entity(swarmer), Map.of("vitium", 2, "aer", 2), knowledge, keys, variants);
      // keys.size() counts every distinct entity key verified: tainted types, pech variants, wisps
      // and the swarmer.
      System.out
         .println(
            "TC4_ENTITY_ASPECTS ALL PASS "
               + keys.size()
               + " actual variants, original tags and independent scan history"
         );
   }

   /**
    * Boolean.getBoolean is true only when the system property equals "true", ignoring case, so an
    * unset property skips the audit and the server keeps running. SpawnConfigAudit.defaults runs
    * first, and if it throws, no report is built. The JSON file is written relative to the working
    * directory and replaces any existing file. Any exception is wrapped in IllegalStateException,
    * and the finally block halts the server after both success and failure.
    */
   @SubscribeEvent
   public static void started(ServerStartedEvent event) {
      if (Boolean.getBoolean("tc4modern.aspectAudit")) {
         try {
            SpawnConfigAudit.defaults(event.getServer().overworld());
            Map<String, Object> report = report(event.getServer().overworld());
            Files.writeString(Path.of("aspect-coverage.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
            System.out.println("TC4_ASPECT_AUDIT missing=" + report.get("missing"));
         } catch (Exception exception) {
            throw new IllegalStateException("Aspect coverage audit failed", exception);
         } finally {
            event.getServer().halt(false);
         }
      }
   }
}
