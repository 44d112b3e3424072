/*
 * Derives Thaumcraft aspect amounts for items and blocks by walking the recipes a level knows
 * about. Each RecipeManager gets one Resolver, which indexes crafting, arcane, crucible and
 * infusion recipes once, then computes each item's aspects recursively from its ingredients and
 * memoizes them. The cache is dropped whenever tags update or datapacks sync. get and block turn a
 * resolved list into a tag-to-amount map, and block first applies configured complex-aspect
 * entries for empty stacks. The public entry points are synchronized on the class, which guards
 * both the shared cache and the level a resolver borrows.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.config.ConfigComplexAspects;
import thaumcraft.common.lib.crafting.RecipeAspectMath;

@EventBusSubscriber(modid = "tc4modern")
public final class RecipeAspects {
    /**
     * Keyed weakly by recipe manager, so a replaced manager's resolver can be collected once
     * nothing else references the manager; it is only touched from synchronized callers.
     */
    private static final Map<RecipeManager, Resolver> RESOLVERS = new WeakHashMap<>();

    private RecipeAspects() {}

    /**
     * Returns the amounts in the aspect list's iteration order and leaves out any aspect whose
     * amount is not positive; an empty stack, or a null list coming back from StackAspectBridge,
     * yields an immutable empty map.
     */
    public static synchronized Map<String, Integer> get(ItemStack stack, Level level) {
        if (stack.isEmpty()) return Map.of();
        AspectList aspects = resolve(stack.getItem(), level);
        // The item-level result is handed to StackAspectBridge, and its return value, which may be
        // null, replaces that result.
        aspects = StackAspectBridge.apply(stack, aspects);
        if (aspects == null) return Map.of();
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Aspect aspect : aspects.getAspects()) if (aspects.getAmount(aspect) > 0) out.put(aspect.getTag(), aspects.getAmount(aspect));
        return out;
    }

    /**
     * For an empty stack whose block has a complex entry naming an inherited item, the answer is
     * that entry's additional aspects plus the inherited item's resolved aspects, with each amount
     * capped at 64 in the returned map; every other case falls through to get.
     */
    public static synchronized Map<String, Integer> block(String blockId, ItemStack stack, Level level) {
        ConfigComplexAspects.Entry complex = complex(blockId);
        if (stack.isEmpty() && complex != null && !complex.inherited().isEmpty()) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(complex.inherited()));
            AspectList aspects = resolve(item, level);
            // Copied so that summing the inherited amounts into it leaves the configured entry
            // unchanged.
            AspectList result = complex.additional().copy();
            if (aspects != null) for (Aspect aspect : aspects.getAspects()) result.add(aspect, aspects.getAmount(aspect));
            Map<String, Integer> out = new LinkedHashMap<>();
            for (Aspect aspect : result.getAspects()) out.put(aspect.getTag(), Math.min(64, result.getAmount(aspect)));
            return out;
        }
        return get(stack, level);
    }

    /**
     * Checks the config first, then a built-in mapping of warped wart block onto nether wart
     * block, then maps wooden doors, trapdoors, pressure plates, fence gates, buttons and
     * non-chest boats to the config entry of their oak counterpart. For example, a birch door
     * resolves to the minecraft:oak_door entry, which is null when that entry is not configured.
     * Ids that are not registered items give null.
     */
    static ConfigComplexAspects.Entry complex(String blockId) {
        ConfigComplexAspects.Entry configured = ConfigComplexAspects.get(blockId);
        if (configured != null) return configured;
        if (blockId.equals("minecraft:warped_wart_block")) return new ConfigComplexAspects.Entry(blockId, "minecraft:nether_wart_block", new AspectList());
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        String oak = stack.is(ItemTags.WOODEN_DOORS) ? "door" :
                stack.is(ItemTags.WOODEN_TRAPDOORS) ? "trapdoor" :
                stack.is(ItemTags.WOODEN_PRESSURE_PLATES) ? "pressure_plate" :
                stack.is(ItemTags.FENCE_GATES) ? "fence_gate" :
                stack.is(ItemTags.WOODEN_BUTTONS) ? "button" :
                stack.is(ItemTags.BOATS) && !stack.is(ItemTags.CHEST_BOATS) ? "boat" : null;
        return oak == null ? null : ConfigComplexAspects.get("minecraft:oak_" + oak);
    }

    /**
     * Drops every cached resolver, so the next lookup rebuilds the recipe index from scratch.
     */
    public static synchronized void clear() { RESOLVERS.clear(); }

    /**
     * The resolver only sees the level for the duration of a lookup, so the cached value never
     * keeps its recipe manager key reachable.
     */
    private static AspectList resolve(Item item, Level level) {
        // The level given to the factory only serves the constructor's precomputation; each later
        // lookup installs its own level just below.
        Resolver resolver = RESOLVERS.computeIfAbsent(level.getRecipeManager(), manager -> new Resolver(level));
        // An aspect provider may look up aspects itself; the outer lookup gets its level back.
        Level outer = resolver.level;
        resolver.level = level;
        try {
            return resolver.generate(item, new ArrayList<>());
        } finally {
            resolver.level = outer;
        }
    }

    /**
     * Tag and datapack changes can alter ingredient matches and recipe sets, so all memoized
     * aspects are discarded.
     */
    @SubscribeEvent public static void tags(TagsUpdatedEvent event) { clear(); }
    @SubscribeEvent public static void synced(OnDatapackSyncEvent event) { clear(); }

    /**
     * count is the number of items the recipe yields, which is passed to the aspect math; cost is
     * the recipe's extra aspect cost and is null for plain crafting.
     */
    private record Candidate(List<Ingredient> ingredients, int count, AspectList cost) {}

    /**
     * Holds the recipe index and memo table for one recipe manager; level is non-null only while
     * the constructor or a resolve call is running.
     */
    private static final class Resolver {
        private final Map<Item, List<Candidate>> ordinary = new HashMap<>();
        private final Map<Item, List<Candidate>> arcane = new HashMap<>();
        /**
         * Holds one infusion candidate per output item, so a later recipe for the same output
         * replaces an earlier one.
         */
        private final Map<Item, Candidate> infusion = new HashMap<>();
        private final Map<Item, CrucibleRecipe> crucible = new HashMap<>();
        /**
         * Memoized result per item, which can be null when nothing produced aspects; datapack
         * table values are never stored here.
         */
        private final Map<Item, AspectList> generated = new HashMap<>();
        private Level level;

        Resolver(Level level) {
            this.level = level;
            for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                CraftingRecipe recipe = holder.value();
                // Only shaped and shapeless recipes are indexed, and any other crafting recipe
                // type is skipped.
                if (!(recipe instanceof ShapedRecipe) && !(recipe instanceof ShapelessRecipe)) continue;
                ItemStack out = recipe.getResultItem(level.registryAccess());
                if (out.isEmpty()) continue;
                ordinary.computeIfAbsent(out.getItem(), ignored -> new ArrayList<>()).add(new Candidate(List.copyOf(recipe.getIngredients()), out.getCount(), null));
            }
            for (ArcaneRecipes.Entry entry : ArcaneRecipes.entries()) arcane.computeIfAbsent(entry.output().getItem(), ignored -> new ArrayList<>()).add(new Candidate(entry.ingredients(), entry.output().getCount(), entry.cost()));
            // Only the first crucible recipe seen for an output item is kept, because putIfAbsent
            // ignores later ones.
            for (CrucibleRecipe recipe : CrucibleRecipes.entries()) crucible.putIfAbsent(recipe.getRecipeOutput().getItem(), recipe);
            List<Ingredient> brainJar = new ArrayList<>();
            brainJar.add(Ingredient.of(BrainJarRecipe.input()));
            for (ItemStack input : BrainJarRecipe.ingredients()) brainJar.add(Ingredient.of(input));
            // The brain jar's central input goes first and its components follow, the same order
            // used for the item infusions below.
            infusion.put(BrainJarRecipe.output().getItem(), new Candidate(List.copyOf(brainJar), 1, BrainJarRecipe.cost()));
            for (InfusionItemRecipes.Recipe recipe : InfusionItemRecipes.all()) {
                if (recipe.augment()) continue;
                ArrayList<Ingredient> ingredients = new ArrayList<>();
                ingredients.add(Ingredient.of(recipe.central().get()));
                for (Supplier<Item> part : recipe.components()) ingredients.add(Ingredient.of(part.get()));
                // The output count comes from applying the recipe to a stack of its central item,
                // raised to at least one so a zero count is never recorded.
                infusion.put(recipe.output().get(), new Candidate(List.copyOf(ingredients), Math.max(1, recipe.outputStack(new ItemStack(recipe.central().get())).getCount()), recipe.aspects()));
            }
            // Pre-generates every configured complex-aspect item while the level is still set,
            // which fills the memo table before the level is cleared.
            for (ConfigComplexAspects.Entry entry : ConfigComplexAspects.ENTRIES) {
                ResourceLocation id = ResourceLocation.parse(entry.id());
                if (BuiltInRegistries.ITEM.containsKey(id)) generate(BuiltInRegistries.ITEM.get(id), new ArrayList<>());
            }
            // Clearing the level keeps the cached resolver from holding on to it after
            // construction.
            this.level = null;
        }

        /**
         * stack is the chain of items being expanded, and each recursive call gets a fresh copy,
         * so only ancestors count as a cycle, not siblings. The lookup order is the datapack table
         * (rebuilt on every call, never memoized), then the memo table, then external providers
         * (memoized), then the recipe-derived value.
         */
        AspectList generate(Item item, List<Item> stack) {
            Map<String, Integer> datapack = AspectTable.get(new ItemStack(item));
            if (!datapack.isEmpty()) {
                AspectList out = new AspectList();
                datapack.forEach((tag, amount) -> out.add(Aspect.getAspect(tag), amount));
                return out;
            }
            if (generated.containsKey(item)) return generated.get(item);
            AspectList external = TC4Addons.provided(new ItemStack(item), level);
            if (external != null) { generated.put(item, external); return external; }
            // An item already on the path is a cycle; it returns null without memoizing, so a
            // lookup from another path can still compute the item.
            if (stack.contains(item)) return null;
            stack.add(item);
            // Depth guard: a chain of 100 nested items gives up with null, also without memoizing.
            if (stack.size() >= 100) return null;

            AspectList block = null;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            if (id.equals("tc4modern:thaumonomicon") || id.equals("tc4modern:thaumonomicon_cheat")) {
                AspectList plank = generate(Items.BOOKSHELF, new ArrayList<>(stack));
                block = plank == null ? new AspectList() : plank.copy();
                block.add(Aspect.MAGIC, 2).merge(Aspect.MIND, 2);
            } else if (id.equals("tc4modern:crucible")) {
                AspectList source = generate(Items.CAULDRON, new ArrayList<>(stack));
                block = source == null ? new AspectList() : source.copy();
                block.add(Aspect.CRAFT, 4).add(Aspect.MAGIC, 4);
            } else if (id.equals("tc4modern:salis_mundus")) {
                AspectList source = generate(TC4Modern.BALANCED_SHARD.get(), new ArrayList<>(stack));
                block = source == null ? new AspectList() : source.copy();
                block.add(Aspect.MAGIC, 2).remove(Aspect.CRYSTAL);
            }

            // The hard-coded items above skip recipe lookup; otherwise a crucible recipe takes
            // precedence, then arcane, then infusion, then the cheapest ordinary crafting recipe.
            CrucibleRecipe crucibleRecipe = crucible.get(item);
            if (block == null && crucibleRecipe != null) {
                ItemStack[] catalysts = crucibleRecipe.catalyst.getItems();
                // Only the first item matching the catalyst is expanded, and a catalyst that
                // matches nothing passes null to the crucible math.
                AspectList catalystAspects = catalysts.length == 0 ? null : generate(catalysts[0].getItem(), new ArrayList<>(stack));
                block = RecipeAspectMath.fromCrucible(catalystAspects, crucibleRecipe.aspects, crucibleRecipe.getRecipeOutput().getCount());
            }
            // Every arcane candidate is calculated in turn, and block ends up holding the value of
            // the last one in the list.
            if (block == null) for (Candidate candidate : arcane.getOrDefault(item, List.of())) block = calculate(candidate, stack);
            if (block == null && infusion.containsKey(item)) block = calculate(infusion.get(item), stack);
            if (block == null) {
                // Picks the crafting recipe with the smallest positive vis size, and ties keep the
                // earlier recipe; for example, candidates of size 0, 12 and 8 give the one of size
                // 8.
                int bestSize = Integer.MAX_VALUE;
                for (Candidate candidate : ordinary.getOrDefault(item, List.of())) {
                    AspectList value = calculate(candidate, stack);
                    if (value.visSize() > 0 && value.visSize() < bestSize) { block = value; bestSize = value.visSize(); }
                }
            }
            // A complex entry is added on top of the recipe value: the result is the additional
            // aspects plus the inherited item's aspects plus the recipe value, summed per aspect.
            ConfigComplexAspects.Entry complex = RecipeAspects.complex(BuiltInRegistries.ITEM.getKey(item).toString());
            if (complex != null) {
                AspectList output = complex.additional().copy();
                if (!complex.inherited().isEmpty()) {
                    Item base = BuiltInRegistries.ITEM.get(ResourceLocation.parse(complex.inherited()));
                    AspectList baseAspects = generate(base, new ArrayList<>(stack));
                    if (baseAspects != null) for (Aspect aspect : baseAspects.getAspects()) output.add(aspect, baseAspects.getAmount(aspect));
                }
                if (block != null) for (Aspect aspect : block.getAspects()) output.add(aspect, block.getAmount(aspect));
                block = output;
            }
            // Air arrows gain weapon 1, while goggles and the arcane ear gain senses 4, even when
            // no other source gave them aspects.
            if (id.equals("tc4modern:air_arrow") || id.equals("tc4modern:goggles") || id.equals("tc4modern:arcane_ear")) {
                if (block == null) block = new AspectList();
                block.add(id.equals("tc4modern:air_arrow") ? Aspect.WEAPON : Aspect.SENSES, id.equals("tc4modern:air_arrow") ? 1 : 4);
            }
            // The catalog is consulted only when nothing above yielded any vis, and it replaces
            // block only when it lists something.
            if (block == null || block.visSize() == 0) {
                AspectList fallback = ModernAspectCatalog.list("items", BuiltInRegistries.ITEM.getKey(item).toString());
                if (fallback.size() > 0) block = fallback;
            }
            // Amounts are capped at 64 before memoizing, so every later lookup of this item sees
            // the same capped list.
            block = RecipeAspectMath.capAspects(block, 64);
            generated.put(item, block);
            return block;
        }

        /**
         * Builds one IngredientTags entry per usable slot from at most the first nine ingredients.
         * It then hands them, with the output count, to RecipeAspectMath and adds the recipe's own
         * cost.
         */
        AspectList calculate(Candidate recipe, List<Item> stack) {
            List<RecipeAspectMath.IngredientTags> ingredients = new ArrayList<>();
            for (Ingredient ingredient : recipe.ingredients().subList(0, Math.min(9, recipe.ingredients().size()))) {
                ItemStack[] options = ingredient.getItems();
                // Ingredients that match no items, such as blank grid slots, are skipped.
                if (options.length == 0) continue;
                ItemStack selected = options[0];
                AspectList value = null;
                // With several matching items, the first one that resolves to a non-empty list is
                // used, and if none does the slot is skipped; a single option is used even when it
                // resolves to null.
                if (options.length > 1) {
                    selected = ItemStack.EMPTY;
                    for (ItemStack option : options) {
                        AspectList optionValue = generate(option.getItem(), new ArrayList<>(stack));
                        if (optionValue != null && optionValue.size() > 0) { selected = option; value = optionValue; break; }
                    }
                    if (selected.isEmpty()) continue;
                } else value = generate(selected.getItem(), new ArrayList<>(stack));
                ItemStack craftingRemainder = selected.getCraftingRemainingItem();
                // A remainder of the same item marks the ingredient as kept; a different
                // remainder, such as an empty bucket left by a water bucket, is resolved on its
                // own and passed along.
                boolean keptIngredient = !craftingRemainder.isEmpty() && craftingRemainder.is(selected.getItem());
                AspectList craftingRemainderAspects = !craftingRemainder.isEmpty() && !keptIngredient ? generate(craftingRemainder.getItem(), new ArrayList<>(stack)) : null;
                ingredients.add(new RecipeAspectMath.IngredientTags(value, craftingRemainderAspects, keptIngredient));
            }
            return RecipeAspectMath.addCost(RecipeAspectMath.fromIngredients(ingredients, recipe.count()), recipe.cost(), recipe.count());
        }
    }
}
