/*
 * Defines the cap and rod tiers, registers their items, and reads a wand stack's cap and rod back
 * from the "cap" and "rod" custom-data tags that make writes. Stacks without a valid tag fall back
 * to gold and greatwood for GOLD_GREATWOOD_WAND, and to iron and wood otherwise. recipe and
 * sceptreRecipe match arcane grid layouts against these tiers in map insertion order. Caps other
 * than iron and rods other than wood need their research to match. Crafting cost is the cap's
 * craftCost times the rod's, charged once for each primal aspect, and 1.5 times that for a
 * sceptre.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.ArcanePattern;

/** Cap and rod tier definitions; crafted wands keep their cap and rod tags
 *  on the stack. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class WandParts {
    private WandParts() {}

    /**
     * A cap tier: a vis cost modifier, an optional set of aspects with their own modifier, the
     * item used as the cap, and a crafting cost factor.
     */
    public record Cap(String tag, float baseCostModifier, List<Aspect> specialAspects,
                      float specialCostModifier, Supplier<Item> item, int craftCost) {
        /**
         * Copper returns 1.0 for ORDER and ENTROPY and 1.1 for every other aspect.
         */
        public float modifier(Aspect a) {
            return specialAspects.contains(a) ? specialCostModifier : baseCostModifier;
        }

        /**
         * A research key such as "CAP_thaumium", checked against the completed set during recipe
         * matching.
         */
        public String research() {
            return "CAP_" + tag;
        }
    }

    /**
     * A rod tier: vis capacity, item, crafting cost factor, regen aspect (null when it has none),
     * and whether it glows.
     */
    public record Rod(String tag, int capacity, Supplier<Item> item, int craftCost,
                      Aspect regen, boolean glowing) {
        public String research() {
            return "ROD_" + tag;
        }

        public boolean staff() {
            return tag.endsWith("_staff");
        }

        /** Only the primal staff shows runes. */
        public boolean runes() {
            return tag.equals("primal_staff");
        }

        /**
         * Strips the 6-character "_staff" suffix: "obsidian_staff" becomes "obsidian". This base
         * tag is the one used for name lookups.
         */
        public String baseTag() {
            return staff() ? tag.substring(0, tag.length() - 6) : tag;
        }
    }

    /**
     * The holder refers to the item by id only; the item instance itself is created in register.
     */
    private static DeferredHolder<Item, Item> item(String n) {
        return DeferredHolder.create(Registries.ITEM, AlchemyContent.id(n));
    }

    // The crafted wand; its cap and rod come from CustomData {cap,rod}.
    public static final DeferredHolder<Item, Item> WAND = item("wand");
    // Cap components and their materials.
    public static final DeferredHolder<Item, Item> COPPER_CAP = item("copper_cap");
    public static final DeferredHolder<Item, Item> THAUMIUM_CAP_INERT = item("thaumium_cap_inert");
    public static final DeferredHolder<Item, Item> THAUMIUM_CAP = item("thaumium_cap");
    public static final DeferredHolder<Item, Item> COPPER_NUGGET = item("copper_nugget");
    public static final DeferredHolder<Item, Item> VOID_NUGGET = item("void_nugget");
    public static final DeferredHolder<Item, Item> VOID_CAP_INERT = item("void_cap_inert");
    public static final DeferredHolder<Item, Item> VOID_CAP = item("void_cap");
    // Rod items, plus a separate item for each staff rod.
    public static final java.util.Map<String, DeferredHolder<Item, Item>> RODS = new java.util.LinkedHashMap<>();
    static {
        // Wand rod items; the wood and greatwood rods use items defined elsewhere (STICK and
        // GREATWOOD_ROD).
        for (String r : List.of("obsidian", "ice", "quartz", "reed", "blaze", "bone", "silverwood"))
            RODS.put(r, item(r + "_rod"));
        // Staff entries use the key "<base>_staff" and the item id "<base>_staff_rod".
        for (String r : List.of("greatwood", "obsidian", "ice", "quartz", "reed", "blaze", "bone",
                "silverwood", "primal"))
            RODS.put(r + "_staff", item(r + "_staff_rod"));
    }

    /**
     * Insertion order matters: recipe matching takes the first tier whose item and research fit.
     */
    public static final Map<String, Cap> CAPS = new LinkedHashMap<>();
    public static final Map<String, Rod> RODDEFS = new LinkedHashMap<>();
    static {
        // Wand caps.
        CAPS.put("iron", new Cap("iron", 1.1f, List.of(), 1.0f,
                () -> TC4Modern.IRON_CAP.get(), 1));
        CAPS.put("gold", new Cap("gold", 1.0f, List.of(), 1.0f,
                () -> TC4Modern.GOLD_CAP.get(), 3));
        CAPS.put("thaumium", new Cap("thaumium", 0.9f, List.of(), 1.0f,
                () -> THAUMIUM_CAP.get(), 6));
        CAPS.put("void", new Cap("void", 0.8f, List.of(), 1.0f,
                () -> VOID_CAP.get(), 9));
        CAPS.put("copper", new Cap("copper", 1.1f, List.of(Aspect.ORDER, Aspect.ENTROPY), 1.0f,
                () -> COPPER_CAP.get(), 2));
        // Wand rods.
        RODDEFS.put("wood", new Rod("wood", 25, () -> Items.STICK, 1, null, false));
        RODDEFS.put("greatwood", new Rod("greatwood", 50, () -> TC4Modern.GREATWOOD_ROD.get(), 3, null, false));
        // The supplier delays calling get() until the item is needed, because the holder is bound
        // only once registration runs.
        RODDEFS.put("obsidian", new Rod("obsidian", 75, () -> RODS.get("obsidian").get(), 6, Aspect.EARTH, false));
        RODDEFS.put("blaze", new Rod("blaze", 75, () -> RODS.get("blaze").get(), 6, Aspect.FIRE, true));
        RODDEFS.put("ice", new Rod("ice", 75, () -> RODS.get("ice").get(), 6, Aspect.WATER, false));
        RODDEFS.put("quartz", new Rod("quartz", 75, () -> RODS.get("quartz").get(), 6, Aspect.ORDER, false));
        RODDEFS.put("bone", new Rod("bone", 75, () -> RODS.get("bone").get(), 6, Aspect.ENTROPY, false));
        RODDEFS.put("reed", new Rod("reed", 75, () -> RODS.get("reed").get(), 6, Aspect.AIR, false));
        RODDEFS.put("silverwood", new Rod("silverwood", 100, () -> RODS.get("silverwood").get(), 9, null, false));
        // Staff rods take their regen aspect from the base rod, if there is one.
        for (String base : List.of("greatwood", "obsidian", "ice", "quartz", "reed", "blaze",
                "bone", "silverwood", "primal")) {
            String key = base + "_staff";
            Rod normal = RODDEFS.get(base);
            // Staff capacity is 125 for greatwood, 250 for silverwood and primal, and 175 for the
            // rest.
            int capacity = base.equals("greatwood") ? 125
                    : (base.equals("silverwood") || base.equals("primal")) ? 250 : 175;
            // Staff craft cost is 8 for greatwood, 24 for silverwood, 32 for primal and 14 for the
            // rest.
            int cost = base.equals("greatwood") ? 8 : base.equals("silverwood") ? 24
                    : base.equals("primal") ? 32 : 14;
            // primal has no base rod, so its staff gets a null regen aspect; blaze_staff is the
            // only staff that glows.
            RODDEFS.put(key, new Rod(key, capacity, () -> RODS.get(key).get(),
                    cost, normal == null ? null : normal.regen(), base.equals("blaze")));
        }
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, h -> {
            // The wand item stacks to 1 and is uncommon; its cap and rod come from custom data,
            // not from the item.
            h.register(WAND.getId(), new BasicWandItem(new Item.Properties().stacksTo(1)
                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON), 0, 1.0f));
            h.register(COPPER_CAP.getId(), new Item(new Item.Properties()));
            h.register(THAUMIUM_CAP_INERT.getId(), new Item(new Item.Properties()));
            h.register(THAUMIUM_CAP.getId(), new Item(new Item.Properties()
                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));
            h.register(COPPER_NUGGET.getId(), new Item(new Item.Properties()));
            h.register(VOID_NUGGET.getId(), new Item(new Item.Properties()));
            h.register(VOID_CAP_INERT.getId(), new Item(new Item.Properties()));
            h.register(VOID_CAP.getId(), new Item(new Item.Properties()
                    .rarity(net.minecraft.world.item.Rarity.RARE)));
            // Registers every rod item in RODS, both wand rods and staff rods.
            for (var e : RODS.entrySet())
                h.register(e.getValue().getId(), new Item(new Item.Properties()));
        });
    }

    public static Cap cap(ItemStack wand) {
        var data = wand.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (data != null) {
            // A missing "cap" key reads as an empty string, which has no CAPS entry, so the code
            // falls through to the default.
            Cap c = CAPS.get(data.copyTag().getString("cap"));
            if (c != null) return c;
        }
        return wand.is(TC4Modern.GOLD_GREATWOOD_WAND.get()) ? CAPS.get("gold") : CAPS.get("iron");
    }

    public static Rod rod(ItemStack wand) {
        var data = wand.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (data != null) {
            Rod r = RODDEFS.get(data.copyTag().getString("rod"));
            if (r != null) return r;
        }
        // The same fallback as cap: an absent or unknown rod tag gives greatwood for the gold
        // greatwood wand and wood otherwise.
        return wand.is(TC4Modern.GOLD_GREATWOOD_WAND.get()) ? RODDEFS.get("greatwood") : RODDEFS.get("wood");
    }

    public static ItemStack make(Cap cap, Rod rod) {
        var out = new ItemStack(WAND.get());
        CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, out, t -> {
            t.putString("cap", cap.tag());
            t.putString("rod", rod.tag());
        });
        // Staffs get a +6 attack damage modifier that applies only in the main hand.
        if (rod.staff())
            out.set(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        AlchemyContent.id("staff_attack"), 6.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                    net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
                .build());
        return out;
    }

    public static boolean isStaff(ItemStack wand) {
        return rod(wand).staff();
    }

    public static boolean isSceptre(ItemStack wand) {
        // The marker is the "sceptre" key written by sceptre().
        return NoteData.tag(wand).contains("sceptre");
    }

    /** A wand of the given cap and rod, marked as a sceptre. */
    public static ItemStack sceptre(Cap cap, Rod rod) {
        var stack = make(cap, rod);
        CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack,
            t -> t.putByte("sceptre", (byte) 1));
        return stack;
    }

    /** Fills the cap, rod and object names into item.Wand.name. */
    public static net.minecraft.network.chat.Component name(ItemStack wand) {
        var lang = net.minecraft.locale.Language.getInstance();
        // Missing translations fall back to the raw tags, and to "Wand" for the object word. The
        // staff test comes first, so a staff with the sceptre marker is still named a staff.
        String s = lang.getOrDefault("item.Wand.name", "%CAP %ROD %OBJ")
                .replace("%CAP", lang.getOrDefault("item.Wand." + cap(wand).tag() + ".cap", cap(wand).tag()))
                .replace("%ROD", lang.getOrDefault("item.Wand." + rod(wand).baseTag() + ".rod", rod(wand).baseTag()))
                .replace("%OBJ", lang.getOrDefault(isStaff(wand) ? "item.Wand.staff.obj"
                                : isSceptre(wand) ? "item.Wand.sceptre.obj" : "item.Wand.wand.obj", "Wand"));
        return net.minecraft.network.chat.Component.literal(s);
    }

    /** Wand recipe: two equal caps in slots 2 and 6, the rod in the center;
     *  caps other than iron and rods other than wood need their research.
     *  Sceptres are checked first. */
    static ArcaneRecipes.Entry recipe(List<ItemStack> grid, Set<String> completed) {
        // The grid is read row by row: 2 is the top right, 4 the center, 6 the bottom left.
        if (grid.size() < 9) return null;
        var sceptreResult = sceptreRecipe(grid, completed);
        // Sceptre layouts are checked first, because a sceptre grid also fills slots 2, 4 and 6.
        if (sceptreResult != null) return sceptreResult;
        // Only the cap slots and the center may hold items.
        for (int i : new int[] {0, 1, 3, 5, 7, 8})
            if (!grid.get(i).isEmpty()) return null;
        var c1 = grid.get(6);
        var c2 = grid.get(2);
        var r = grid.get(4);
        // Both cap slots must hold the same item.
        if (c1.isEmpty() || c2.isEmpty() || r.isEmpty() || !c1.is(c2.getItem())) return null;
        Cap cap = null;
        Rod rod = null;
        // The first cap in insertion order whose item matches and whose research is done, or iron,
        // wins.
        for (var c : CAPS.values())
            if (c1.is(c.item().get()) && (c.tag().equals("iron") || completed.contains(c.research()))) { cap = c; break; }
        for (var d : RODDEFS.values())
            if (r.is(d.item().get()) && (d.tag().equals("wood") || completed.contains(d.research()))) { rod = d; break; }
        // The iron-capped wooden wand is not made here.
        if (cap == null || rod == null || (cap.tag().equals("iron") && rod.tag().equals("wood"))) return null;
        // Gold (3) with an obsidian rod (6) costs 18 of each primal aspect.
        int cost = cap.craftCost() * rod.craftCost();
        var al = new AspectList();
        for (var a : Aspect.getPrimalAspects()) al.add(a, cost);
        var fc = cap;
        var fr = rod;
        // Slots 2 and 6 test for the cap item and slot 4 for the rod; every other slot gets null.
        List<Predicate<ItemStack>> preds = new ArrayList<>();
        for (int i = 0; i < 9; i++)
            preds.add(i == 2 || i == 6 ? s -> s.is(fc.item().get())
                    : i == 4 ? s -> s.is(fr.item().get()) : null);
        var shape = new ArcanePattern<ItemStack>("", 3, 3, preds).setMirrored(false);
        List<Ingredient> ing = new ArrayList<>();
        for (int i = 0; i < 9; i++)
            ing.add(i == 2 || i == 6 ? Ingredient.of(cap.item().get())
                    : i == 4 ? Ingredient.of(rod.item().get()) : Ingredient.EMPTY);
        // The result is a fresh stack from make, tagged with this cap and rod.
        return new ArcaneRecipes.Entry("WandArcane", "", 3, 3, ing, make(cap, rod), al, shape);
    }

    /** Sceptre recipe, once SCEPTRE is researched: three equal caps in slots
     *  1, 5 and 6, the rod in the center and the Primal Charm in slot 2. */
    static ArcaneRecipes.Entry sceptreRecipe(List<ItemStack> grid, Set<String> completed) {
        // Only players with SCEPTRE completed can match this layout.
        if (grid.size() < 9 || !completed.contains("SCEPTRE")) return null;
        // Slots 1, 5 and 6 take caps, 2 the charm and 4 the rod; all remaining slots must be
        // empty.
        for (int i : new int[] {0, 3, 7, 8})
            if (!grid.get(i).isEmpty()) return null;
        if (!grid.get(2).is(WandPedestal.PRIMAL_CHARM.get())) return null;
        Cap cap = null;
        Rod rod = null;
        // All three cap slots must match the same cap tier.
        for (var c : CAPS.values())
            if (grid.get(1).is(c.item().get()) && grid.get(5).is(c.item().get()) && grid.get(6).is(c.item().get())
                    && (c.tag().equals("iron") || completed.contains(c.research()))) { cap = c; break; }
        for (var r : RODDEFS.values())
            if (grid.get(4).is(r.item().get()) && (r.tag().equals("wood") || completed.contains(r.research()))) { rod = r; break; }
        if (cap == null || rod == null) return null;
        return sceptreEntry(cap, rod);
    }

    /** Sceptre recipe entry; costs 1.5 times the matching wand. */
    static ArcaneRecipes.Entry sceptreEntry(Cap cap, Rod rod) {
        var ing = new ArrayList<Ingredient>();
        var preds = new ArrayList<Predicate<ItemStack>>();
        for (int i = 0; i < 9; i++) {
            var ingredient = i == 1 || i == 5 || i == 6 ? Ingredient.of(cap.item().get())
                    : i == 4 ? Ingredient.of(rod.item().get())
                    : i == 2 ? Ingredient.of(WandPedestal.PRIMAL_CHARM.get()) : Ingredient.EMPTY;
            ing.add(ingredient);
            // Each predicate reuses its slot's Ingredient test; empty slots get null.
            preds.add(ingredient.isEmpty() ? null : ingredient::test);
        }
        var cost = new AspectList();
        for (var a : Aspect.getPrimalAspects())
            cost.add(a, (int) (cap.craftCost() * rod.craftCost() * 1.5f));
        return new ArcaneRecipes.Entry("Sceptre", "SCEPTRE", 3, 3, ing, sceptre(cap, rod), cost,
                new ArcanePattern<ItemStack>("SCEPTRE", 3, 3, preds).setMirrored(false));
    }
}
