/*
 * Fills the mod's creative tab. At class load it reads an id-to-order table from
 * creative-tab.json, then sorts every registered item by that rank. Only tc4modern items are
 * emitted, and some of them expand into several preset stacks: charged wands, a sceptre and
 * staves, one phial and one wisp essence per aspect, and sixteen coloured banners. The cheat
 * Thaumonomicon is only emitted right after the normal one, and only when
 * ResearchConfig.cheatSheet() is true.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;

public final class ModCreativeTab {
    private ModCreativeTab() {}

    // Implementation/config bookkeeping, not player inventory content.
    private static final Set<String> HIDDEN = Set.of("research_notes_complete");

    /**
     * Built once when the class initializes. A missing resource fails requireNonNull, and a bad
     * entry fails JSON parsing, so the class cannot load.
     */
    private static final Map<String,Double> ORDER = order();

    private static Map<String,Double> order() {
        try (var s = ModCreativeTab.class.getResourceAsStream("/creative-tab.json")) {
            var m = new HashMap<String,Double>();
            // Each array element must be an object with a string id (the item path without
            // namespace) and a numeric order.
            for (var e : JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(s), StandardCharsets.UTF_8)).getAsJsonArray()) {
                var o = e.getAsJsonObject();
                m.put(o.get("id").getAsString(), o.get("order").getAsDouble());
            }
            // If an id appears twice, the later entry overwrites the earlier one before the map is
            // frozen.
            return Map.copyOf(m);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load original creative order", e);
        }
    }

    static double rank(Item item) {
        // Items missing from the table get Double.MAX_VALUE, so they sort after all listed items.
        return ORDER.getOrDefault(BuiltInRegistries.ITEM.getKey(item).getPath(), Double.MAX_VALUE);
    }

    static void fill(CreativeModeTab.Output output) {
        var items = new ArrayList<Item>();
        // Every registry item is collected, including other namespaces; those are dropped inside
        // the loop. ArrayList.sort is stable, so items with equal rank keep registry order.
        BuiltInRegistries.ITEM.forEach(items::add);
        // Sort by the original creative order; items not listed go last.
        items.sort(Comparator.comparingDouble(ModCreativeTab::rank));
        for (var item : items) {
            var id = BuiltInRegistries.ITEM.getKey(item);
            if (!id.getNamespace().equals("tc4modern") || HIDDEN.contains(id.getPath()))
                continue;
            // These three items are never emitted as plain stacks here; the cheat book is only
            // emitted by the Thaumonomicon branch below.
            if (item == TC4Modern.BASIC_WAND.get() || item == TC4Modern.GOLD_GREATWOOD_WAND.get()
                    || item == TC4Modern.THAUMONOMICON_CHEAT.get())
                continue;
            if (item == TC4Modern.THAUMONOMICON.get()) {
                output.accept(item);
                if (ResearchConfig.cheatSheet()) output.accept(TC4Modern.THAUMONOMICON_CHEAT.get());
                continue;
            }
            // The plain wand item itself is not output. In its place come three wands (iron/wood,
            // gold/greatwood, thaumium/silverwood), a thaumium/silverwood sceptre and two thaumium
            // staves, each filled with every primal aspect up to its own capacity.
            if (item == WandParts.WAND.get()) {
                for (var cr : new String[][]{{"iron","wood"},{"gold","greatwood"},{"thaumium","silverwood"}}) {
                    var wand = WandParts.make(WandParts.CAPS.get(cr[0]), WandParts.RODDEFS.get(cr[1]));
                    for (var a : Aspect.getPrimalAspects()) WandData.add(wand, a, WandData.capacity(wand), true);
                    output.accept(wand);
                }
                var sceptre = WandParts.sceptre(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
                for (var a : Aspect.getPrimalAspects()) WandData.add(sceptre, a, WandData.capacity(sceptre), true);
                output.accept(sceptre);
                for (var rod : List.of("silverwood_staff", "primal_staff")) {
                    var staff = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get(rod));
                    for (var a : Aspect.getPrimalAspects()) WandData.add(staff, a, WandData.capacity(staff), true);
                    output.accept(staff);
                }
            } else if (item == EssentiaDevices.ESSENTIA_PHIAL.get()) {
                // One filled phial per aspect.
                for (var a : Aspect.aspects.values()) output.accept(EssentiaItems.phialOf(a, 8));
            } else if (item == BasicsContent.WISP_ESSENCE.get()) {
                // One wisp essence stack per aspect, each with 2 as the amount argument, as the
                // phials above use 8.
                for (var a : Aspect.aspects.values()) output.accept(WispEssenceItem.of(a, 2));
            } else {
                output.accept(new ItemStack(item));
                // After the plain banner come sixteen coloured variants for colours 0 to 15.
                if (item == CrimsonContent.BANNER.get().asItem())
                    for (int color = 0; color < 16; color++) output.accept(CrimsonBanner.colored(color));
            }
        }
    }
}
