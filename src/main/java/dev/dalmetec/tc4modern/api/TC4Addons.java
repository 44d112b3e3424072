/*
 * Static registries that addons fill in at setup and the mod reads back later. Each register
 * method either appends to a copy-on-write list or puts into a concurrent map. The list-backed
 * lookups (beginBlockBreak, boreTool, nativeCluster, heldWand, provided) walk their entries in
 * registration order and stop at the first one that answers, so earlier registrations win. The
 * map-backed registrations replace any earlier value stored under the same key. Object tags pass
 * through AspectList.copy() both when stored and when read. The recipe getters return read-only
 * views over the live collections, so recipes added later still show up in them.
 */
package dev.dalmetec.tc4modern.api;

import dev.dalmetec.tc4modern.AddonKnowledge;
import dev.dalmetec.tc4modern.ArcaneRecipes;
import dev.dalmetec.tc4modern.InfusionItemRecipes;
import dev.dalmetec.tc4modern.ResearchKnowledge;
import dev.dalmetec.tc4modern.StrawGolem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;

/** Extension points for addons. */
public final class TC4Addons {
    private TC4Addons() {
    }

    /**
     * Keyed by the item id's toString form, for example "namespace:path". objectTag callers must
     * pass the same string form.
     */
    private static final Map<String, AspectList> OBJECT_TAGS = new ConcurrentHashMap<>();
    private static final List<AspectProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let readers iterate over a snapshot while registrations are still being
     * added.
     */
    private static final List<ArcaneRecipes.Entry> ARCANE = new CopyOnWriteArrayList<>();
    private static final List<InfusionItemRecipes.Recipe> INFUSION = new CopyOnWriteArrayList<>();

    /**
     * Return null or an empty list to decline. provided() then asks the next registered provider.
     */
    @FunctionalInterface
    public interface AspectProvider {
        @Nullable
        AspectList aspects(ItemStack stack, Level level);
    }

    /** Per-straw-golem behaviour hooks: extra goals, interaction and removal. */
    public interface GolemHook {
        default void goals(StrawGolem golem, BiConsumer<Integer, Goal> add) {
        }

        default InteractionResult interact(StrawGolem golem, Player player, InteractionHand hand) {
            return InteractionResult.PASS;
        }

        /** Called when the golem is removed. */
        default void removed(StrawGolem golem, Player player, boolean dismantled) {
        }
    }

    /**
     * Pre-arbitration hook for block breaking. Return true only when this hook has
     * already handled the break. Hooks run before the elemental tools' handling.
     */
    @FunctionalInterface
    public interface BlockBreakHook {
        /**
         * Returning true stops beginBlockBreak from consulting any later hooks. The mixin then
         * cancels the break.
         */
        boolean start(ItemStack stack, BlockPos pos, ServerPlayer player);
    }

    /** Addon-supplied tool: the addon decides which stacks it accepts and how they are consumed. */
    public interface BoreTool {
        boolean accepts(ItemStack stack);

        boolean canUse(ItemStack stack);

        boolean consume(ItemStack stack, ServerLevel level, LivingEntity shooter);
    }

    /**
     * nativeCluster matches a stack against input with Ingredient.test, and the first registered
     * match is returned.
     */
    public record NativeCluster(Ingredient input, Supplier<Item> output, float factor, boolean perBlock) {
    }

    /** Supplies the wand held by a block entity. */
    @FunctionalInterface
    public interface WandHolder {
        @Nullable
        ItemStack wand(BlockEntity tile);
    }

    /**
     * GOLEM_HOOKS is handed out unwrapped by golemHooks, so callers get the backing list itself.
     */
    private static final List<GolemHook> GOLEM_HOOKS = new CopyOnWriteArrayList<>();
    private static final List<BlockBreakHook> BLOCK_BREAK_HOOKS = new CopyOnWriteArrayList<>();
    private static final List<BoreTool> BORE_TOOLS = new CopyOnWriteArrayList<>();
    private static final List<NativeCluster> NATIVE_CLUSTERS = new CopyOnWriteArrayList<>();
    private static final List<WandHolder> WAND_HOLDERS = new CopyOnWriteArrayList<>();
    /**
     * Aliases resolve one level only. With A→B and B→C registered, researchIconKey("A") gives "B",
     * not "C".
     */
    private static final Map<String, String> ICON_ALIASES = new ConcurrentHashMap<>();

    public static void registerGolemHook(GolemHook hook) {
        GOLEM_HOOKS.add(hook);
    }

    public static void registerBlockBreakHook(BlockBreakHook hook) {
        BLOCK_BREAK_HOOKS.add(hook);
    }

    /**
     * For example, if the first hook returns false and the second returns true, the result is true
     * and any third hook is never called.
     */
    public static boolean beginBlockBreak(ItemStack stack, BlockPos pos, ServerPlayer player) {
        for (BlockBreakHook hook : BLOCK_BREAK_HOOKS) {
            if (hook.start(stack, pos, player)) {
                return true;
            }
        }
        return false;
    }

    public static void registerBoreTool(BoreTool tool) {
        BORE_TOOLS.add(tool);
    }

    @Nullable
    public static BoreTool boreTool(ItemStack stack) {
        // Unlike the other list lookups, only accepts() picks the tool. canUse and consume are
        // left to the caller.
        for (BoreTool tool : BORE_TOOLS) {
            if (tool.accepts(stack)) {
                return tool;
            }
        }
        return null;
    }

    public static void registerNativeCluster(NativeCluster cluster) {
        NATIVE_CLUSTERS.add(cluster);
    }

    @Nullable
    public static NativeCluster nativeCluster(ItemStack stack) {
        for (NativeCluster cluster : NATIVE_CLUSTERS) {
            if (cluster.input().test(stack)) {
                return cluster;
            }
        }
        return null;
    }

    public static void registerWandHolder(WandHolder holder) {
        WAND_HOLDERS.add(holder);
    }

    @Nullable
    public static ItemStack heldWand(BlockEntity tile) {
        for (WandHolder holder : WAND_HOLDERS) {
            // Null or empty means this holder has no wand; a later holder may answer.
            ItemStack wand = holder.wand(tile);
            // The holder is skipped when its result is null or when the stack is empty.
            if (wand != null && !wand.isEmpty()) return wand;
        }
        return null;
    }

    /** Maps a research key to the key whose icon it shows. */
    public static void registerResearchIconAlias(String key, String icon) {
        // Registering the same key again replaces the earlier alias.
        ICON_ALIASES.put(key, icon);
    }

    /** The icon key for {@code key}: its registered alias, or the key itself. */
    public static String researchIconKey(String key) {
        return ICON_ALIASES.getOrDefault(key, key);
    }

    public static List<GolemHook> golemHooks() {
        return GOLEM_HOOKS;
    }

    public static void registerObjectTag(ResourceLocation itemId, AspectList aspects) {
        // A second registration for the same item id overwrites the first.
        OBJECT_TAGS.put(itemId.toString(), aspects.copy());
    }

    public static void registerAspectProvider(AspectProvider provider) {
        PROVIDERS.add(provider);
    }

    public static void addArcaneRecipe(ArcaneRecipes.Entry entry) {
        ARCANE.add(entry);
    }

    private static final Map<String, Function<ItemStack, ItemStack>> INFUSION_OUTPUTS =
            new ConcurrentHashMap<>();

    /** Registers a function that builds an infusion's output from its central item. */
    public static void registerInfusionOutput(String recipeId,
                                              Function<ItemStack, ItemStack> output) {
        INFUSION_OUTPUTS.put(recipeId, output);
    }

    /** The output for an infusion, or null if none is registered. */
    @Nullable
    public static ItemStack infusionOutput(String recipeId, ItemStack central) {
        Function<ItemStack, ItemStack> f = INFUSION_OUTPUTS.get(recipeId);
        // Returns null only when no function is registered. Otherwise whatever the function
        // returns is passed through unchanged.
        return f == null ? null : f.apply(central);
    }

    private static final Map<String, Supplier<List<ItemStack>>> INFUSION_COMPONENTS =
            new ConcurrentHashMap<>();

    /**
     * Registers the components of an infusion recipe. The supplier is invoked on
     * each read and the stacks are copied.
     */
    public static void registerInfusionComponents(String recipeId,
                                                  Supplier<List<ItemStack>> components) {
        // Registering the same recipe id again replaces the supplier.
        INFUSION_COMPONENTS.put(recipeId, components);
    }

    @Nullable
    public static List<ItemStack> infusionComponents(String recipeId) {
        Supplier<List<ItemStack>> s = INFUSION_COMPONENTS.get(recipeId);
        // The supplier runs on every call, and each stack is copied. Stream.toList yields an
        // unmodifiable list, so callers can neither resize it nor touch the supplier's stacks.
        return s == null ? null : s.get().stream().map(ItemStack::copy).toList();
    }

    /** A single-item copy of {@code display} marked with {@code tag} in its custom data. */
    public static ItemStack tagIngredient(ItemStack display, ResourceLocation tag) {
        // copyWithCount(1) leaves display unchanged. The custom data update applies only to the
        // copy, under "TC4IngredientTag", storing the tag id as a string.
        ItemStack st = display.copyWithCount(1);
        CustomData.update(DataComponents.CUSTOM_DATA, st,
                t -> t.putString("TC4IngredientTag", tag.toString()));
        return st;
    }

    public static void addInfusionRecipe(InfusionItemRecipes.Recipe recipe) {
        INFUSION.add(recipe);
    }

    private static final Map<String, CrucibleRecipe> CRUCIBLE = new ConcurrentHashMap<>();

    public static void addCrucibleRecipe(String id, CrucibleRecipe recipe) {
        // Reusing an id replaces the earlier crucible recipe.
        CRUCIBLE.put(id, recipe);
    }

    public static Map<String, CrucibleRecipe> crucibleRecipes() {
        // The view is read-only but live, so it reflects later addCrucibleRecipe calls.
        return Collections.unmodifiableMap(CRUCIBLE);
    }

    public static List<ArcaneRecipes.Entry> arcaneRecipes() {
        return Collections.unmodifiableList(ARCANE);
    }

    public static List<InfusionItemRecipes.Recipe> infusionRecipes() {
        return Collections.unmodifiableList(INFUSION);
    }

    @Nullable
    public static AspectList objectTag(String itemId) {
        AspectList list = OBJECT_TAGS.get(itemId);
        // Returns a copy, so the caller cannot alter the registered list.
        return list == null ? null : list.copy();
    }

    public static boolean scanned(CompoundTag persistedPlayerData, ItemStack stack) {
        // Builds the item's registry id string, then asks ResearchKnowledge whether the scan key
        // derived from the stack and that id is recorded under the "tc4modern_knowledge" compound.
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return ResearchKnowledge.isScanned(
                persistedPlayerData.getCompound("tc4modern_knowledge"),
                AddonKnowledge.scanKey(stack, item));
    }

    /** Whether the player's current knowledge has discovered {@code aspect}. */
    public static boolean discovered(CompoundTag persistedPlayerData, Aspect aspect) {
        // Only the "current" knowledge entry is consulted.
        return ResearchKnowledge.load(persistedPlayerData).hasDiscoveredAspect("current", aspect);
    }

    @Nullable
    public static AspectList provided(ItemStack stack, Level level) {
        for (AspectProvider provider : PROVIDERS) {
            AspectList list = provider.aspects(stack, level);
            // A provider's list counts only when it is non-null and has at least one entry.
            if (list != null && list.size() > 0) return list;
        }
        return null;
    }
}
