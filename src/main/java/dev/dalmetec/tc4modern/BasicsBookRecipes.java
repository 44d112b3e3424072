/*
 * Draws the research book's hand-built recipe widgets and picks the icon shown for each research
 * key, while recording where every icon landed so the mouse can be matched to it later. Each frame
 * should start with begin(), which empties the shared static hit list; draw() and icon() then
 * append hit rectangles as they render, and tooltip() or hovered() read that list back. Only one
 * page can be tracked at a time this way, since every caller writes to the same list. Several
 * icons, such as ores, clusters, arrows and slabs, cycle once per second from the system clock, so
 * a static page still changes over time.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** Click targets and hand-authored recipe triples for the Basics category. */
final class BasicsBookRecipes {
    private static final ResourceLocation OVERLAY =
            ResearchBookText.texture("textures/gui/gui_researchbook_overlay.png");

    /** Keys drawn by the hand-patterned layout path in this file. */
    static final Set<String> KEYS = Set.of(
            "Thaumometer", "Scribe1", "Scribe2", "Scribe3", "KnowFrag", "Thaumonomicon",
            "Clusters", "PlankGreatwood", "PlankSilverwood", "NodeJar", "Deconstructor");

    /**
     * One drawable entry: an item stack, a sprite texture path, or a named display model, plus a
     * translation key used when the stack is empty.
     */
    record Icon(ItemStack stack, String texture, String name, int count, String model) {
        static Icon item(String id, int count) {
            // Looks the id up in the item registry and builds a stack of the given count, so stack
            // decorations show that count, e.g. 4 for the plank output.
            return new Icon(new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count), null, null, count, null);
        }
        static Icon sprite(String path, String name) {
            return new Icon(ItemStack.EMPTY, "textures/items/" + path + ".png", name, 1, null);
        }
        static Icon model(String path, String name) {
            return new Icon(ItemStack.EMPTY, null, name, 1, path);
        }
        Component label() {
            // Sprite and model icons carry an empty stack, so they fall back to translating their
            // own name key; item icons use the stack's display name.
            return stack.isEmpty() ? Component.translatable(name) : stack.getHoverName();
        }
    }

    /**
     * Screen-space rectangle of one drawn icon, kept so a mouse position can be mapped back to the
     * icon under it.
     */
    record Hit(int x, int y, int width, int height, Icon icon) {}

    /**
     * Shared by every drawing method in this class and emptied only by begin(); if begin() is
     * skipped, hits from earlier frames pile up and can still answer hovered().
     */
    private static final List<Hit> hits = new ArrayList<>();
    static void begin() { hits.clear(); }

    static Icon hovered(double x, double y) {
        // Most recently drawn hit wins, matching the GUI's z-order.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            // Left and top edges are inclusive and right and bottom are exclusive, so a 16x16 hit
            // at (10,10) covers x 10 to 25.
            if (x >= h.x && x < h.x + h.width && y >= h.y && y < h.y + h.height) return h.icon;
        }
        return null;
    }

    static void tooltip(GuiGraphics gui, int x, int y) {
        Icon icon = hovered(x, y);
        if (icon != null) gui.renderTooltip(Minecraft.getInstance().font, icon.label(), x, y);
    }

    // -- item registry helpers (for hand-authored triples) --

    /** A bare item icon by registry path ("thaumometer") or full id ("minecraft:stick"). */
    private static Icon item(String id) {
        // Bare paths get the tc4modern namespace: "thaumometer" becomes "tc4modern:thaumometer",
        // while "minecraft:stick" is passed through unchanged.
        return Icon.item(id.indexOf(':') < 0 ? "tc4modern:" + id : id, 1);
    }

    /**
     * Every icon gets a 16x16 hit at the given coordinates, which are only correct screen
     * coordinates when no pose transform is active; construct() swaps the hit out for that reason.
     */
    static void icon(GuiGraphics gui, Icon icon, int x, int y) {
        drawIcon(gui, icon, x, y);
        hits.add(new Hit(x, y, 16, 16, icon));
    }

    static void drawIcon(GuiGraphics gui, Icon icon, int x, int y) {
        // A non-empty stack wins over a model, and a model over a texture; an icon with none of
        // these draws nothing but still gets a hit rectangle from icon().
        if (!icon.stack.isEmpty()) {
            gui.renderItem(icon.stack, x, y);
            gui.renderItemDecorations(Minecraft.getInstance().font, icon.stack, x, y);
        } else if (icon.model != null) {
            BookDisplayModels.draw(gui, icon.model, x, y);
        } else if (icon.texture != null) {
            gui.blit(ResearchBookText.texture(icon.texture), x, y, 0, 0, 16, 16, 16, 16);
        }
    }

    // -- per-research entry icons (top of recipe) --

    static Icon researchIcon(String key) {
        if (key.equals("PRIMPEARL")) return item("primordial_pearl");
        if (key.equals("SANITYCHECK")) return new Icon(new ItemStack((ItemLike) SanityChecker.ITEM.get()), null, null, 1, null);
        if (key.equals("TRAVELTRUNK")) return new Icon(new ItemStack((ItemLike) TravelingTrunk.ITEM.get()), null, null, 1, null);
        if (key.equals("ADVANCEDGOLEM")) {
            // The advanced golem icon is the straw golem placer carrying an "advanced" byte tag of
            // 1, applied through Golemancy.tag.
            ItemStack s = new ItemStack((ItemLike) Golemancy.placer(GolemMaterial.STRAW).get());
            CompoundTag t = new CompoundTag();
            t.putByte("advanced", (byte) 1);
            Golemancy.tag(s, t);
            return new Icon(s, null, null, 1, null);
        }
        String g = switch (key) {
            case "HUNGRYCHEST" -> "hungry_chest";
            case "GOLEMSTRAW" -> "golem_straw";
            case "GOLEMWOOD" -> "golem_wood";
            case "GOLEMFLESH" -> "golem_flesh";
            case "GOLEMTALLOW" -> "golem_tallow";
            case "GOLEMCLAY" -> "golem_clay";
            case "GOLEMSTONE" -> "golem_stone";
            case "GOLEMIRON" -> "golem_iron";
            case "GOLEMTHAUMIUM" -> "golem_thaumium";
            case "COREEMPTY" -> "golem_core_empty";
            case "COREFILL" -> "golem_core_fill";
            case "GOLEMFETTER" -> "golem_fetter";
            case "GOLEMBELL" -> "golem_bell";
            case "CORELIQUID" -> "golem_core_liquid";
            case "COREALCHEMY" -> "golem_core_essentia";
            case "COREFISHING" -> "golem_core_fishing";
            case "CORESORTING" -> "golem_core_sorting";
            case "COREUSE" -> "golem_core_use";
            case "TINYDART" -> "golem_tiny_dart";
            case "TINYARMOR" -> "golem_tiny_armor";
            case "TINYBOWTIE" -> "golem_tiny_bowtie";
            case "TINYFEZ" -> "golem_tiny_fez";
            case "TINYHAT" -> "golem_tiny_hat";
            case "TINYGLASSES" -> "golem_tiny_glasses";
            case "TINYVISOR" -> "golem_tiny_visor";
            case "TINYHAMMER" -> "golem_tiny_hammer";
            case "COREBUTCHER" -> "golem_core_butcher";
            case "CORELUMBER" -> "golem_core_lumber";
            case "COREGUARD" -> "golem_core_guard";
            case "COREHARVEST" -> "golem_core_harvest";
            case "COREGATHER" -> "golem_core_gather";
            case "UPGRADEFIRE" -> "golem_upgrade_fire";
            case "UPGRADEAIR" -> "golem_upgrade_air";
            case "UPGRADEEARTH" -> "golem_upgrade_earth";
            case "UPGRADEWATER" -> "golem_upgrade_water";
            case "UPGRADEENTROPY" -> "golem_upgrade_entropy";
            case "UPGRADEORDER" -> "golem_upgrade_order";
            default -> null;
        };
        // Every golem-table entry is a tc4modern item path, so a match returns here and the later
        // lookups never see it.
        if (g != null) return item(g);
        // Keys that the alchemy class knows are settled there before any of the wand and generic
        // cases below run.
        Icon alchemy = AlchemyBookRecipes.researchIcon(key);
        if (alchemy != null) return alchemy;
        if (key.equals("VISCHARGERELAY")) return item("vis_charge_relay");
        if (key.equals("NODESTABILIZERADV")) return item("node_stabilizer");
        if (key.startsWith("ROD_")) {
            // Strips "ROD_", so "ROD_greatwood" maps straight to greatwood_rod and any other name
            // is looked up in the rod map.
            String r = key.substring(4);
            if (r.equals("greatwood")) return item("greatwood_rod");
            // Only the registry path is passed on, so item() puts the tc4modern namespace back on
            // it.
            if (WandParts.RODS.containsKey(r)) return item(BuiltInRegistries.ITEM.getKey(WandParts.RODS.get(r).get()).getPath());
        }
        if (key.startsWith("CAP_") && WandParts.CAPS.containsKey(key.substring(4)))
            return item(BuiltInRegistries.ITEM.getKey(WandParts.CAPS.get(key.substring(4)).item().get()).toString());
        if (key.equals("SCEPTRE"))
            return new Icon(WandParts.sceptre(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood")), null, null, 1, null);
        if (key.startsWith("ROD_") && key.endsWith("_staff")) {
            DeferredHolder<Item, Item> staff = WandParts.RODS.get(key.substring(4));
            if (staff != null) return item(BuiltInRegistries.ITEM.getKey(staff.get()).getPath());
        }
        return switch (key) {
            case "THAUMOMETER" -> item("thaumometer");
            case "ARCANESTONE" -> item("arcane_stone");
            case "BASICARTIFACE" -> item("primal_charm");
            case "TABLE", "RESTABLE" -> item("table");
            case "ARCTABLE" -> Icon.model("arcane_workbench", "block.tc4modern.arcane_workbench");
            case "GOGGLES", "HELMGOGGLES" -> item("goggles");
            case "BELLOWS" -> item("bellows");
            case "ENCHFABRIC" -> item("enchanted_fabric");
            case "JARBRAIN" -> item("brain_jar");
            case "ARMORFORTRESS" -> item("fortress_helmet");
            case "WARDEDARCANA" -> item("arcane_door");
            case "ARCANEBORE" -> item("arcane_bore");
            case "ELEMENTALPICK" -> item("elemental_pickaxe");
            case "ELEMENTALAXE" -> item("elemental_axe");
            case "ELEMENTALSHOVEL" -> item("elemental_shovel");
            case "ELEMENTALHOE" -> item("elemental_hoe");
            case "ELEMENTALSWORD" -> item("elemental_sword");
            case "BONEBOW" -> item("bone_bow");
            // Divides the millis by 1000 and takes the remainder by 6, so the arrow variant steps
            // from 0 to 5 and changes once per second.
            case "PRIMALARROW" -> new Icon(new ItemStack(PrimalArrows.arrow((int) ((System.currentTimeMillis() / 1000) % 6))), null, null, 1, null);
            case "BANNERS" -> new Icon(CrimsonBanner.colored(10), null, null, 1, null);
            case "MIRROR" -> item("mirror");
            case "MIRRORHAND" -> item("hand_mirror");
            case "MIRRORESSENTIA" -> item("mirror_essentia");
            case "HOVERHARNESS" -> item("hover_harness");
            case "HOVERGIRDLE" -> item("hover_girdle");
            case "BOOTSTRAVELLER" -> item("boots_traveller");
            case "RUNICARMOR" -> item("runic_ring");
            case "RUNICCHARGED" -> item("runic_ring_charged");
            case "RUNICHEALING" -> item("runic_ring_regen");
            case "RUNICEMERGENCY" -> item("runic_amulet_emergency");
            case "RUNICKINETIC" -> item("runic_girdle_kinetic");
            case "ARCANELAMP" -> item("arcane_lamp");
            case "LAMPGROWTH" -> item("lamp_growth");
            case "LAMPFERTILITY" -> item("lamp_fertility");
            case "SINSTONE" -> Icon.sprite("sinister_stone_active", "item.ItemCompassStone.name");
            case "FLUXSCRUB" -> item("flux_scrubber");
            case "LEVITATOR" -> item("levitator");
            case "ARCANEEAR" -> item("arcane_ear");
            case "GRATE" -> item("grate");
            case "PAVETRAVEL" -> item("paving_stone_travel");
            case "PAVEWARD" -> item("paving_stone_warding");
            case "INFUSION" -> item("runic_matrix");
            case "ETHEREALBLOOM" -> item("ethereal_bloom");
            case "BASICTHAUMATURGY" -> item("iron_capped_wooden_wand");
            case "LIQUIDDEATH" -> item("bucket_death");
            case "BOTTLETAINT" -> item("bottle_taint");
            case "FOCUSFIRE" -> item("focus_fire");
            case "FOCUSFROST" -> item("focus_frost");
            case "FOCUSHELLBAT" -> item("focus_hellbat");
            case "FOCUSEXCAVATION" -> item("focus_excavation");
            case "FOCUSWARDING" -> item("focus_warding");
            case "FOCUSSHOCK" -> item("focus_shock");
            case "FOCUSTRADE" -> item("focus_trade");
            case "VAMPBAT" -> new Icon(ItemStack.EMPTY, "textures/foci/vampirebats.png", "tc.research_name.VAMPBAT", 1, null);
            case "FOCUSPRIMAL" -> item("focus_primal");
            case "CAP_void" -> item("void_cap");
            case "NODESTABILIZER" -> item("node_stabilizer");
            case "VISPOWER" -> item("node_converter");
            case "FOCUSPORTABLEHOLE" -> item("focus_portable_hole");
            case "FOCUSPOUCH" -> item("focus_pouch");
            case "FOCALMANIPULATION" -> item("focal_manipulator");
            case "WANDPED" -> item("wand_pedestal");
            case "WANDPEDFOC" -> item("wand_pedestal_focus");
            case "ADVALCHEMYFURNACE" -> item("advanced_alchemical_construct");
            case "ESSENTIARESERVOIR" -> item("essentia_reservoir");
            case "PRIMALCRUSHER" -> item("primal_crusher");
            case "ARMORVOIDFORTRESS" -> item("void_robe_chest");
            case "OCULUS" -> item("eldritch_eye");
            case "VOIDMETAL" -> item("void_ingot");
            case "PUREIRON" -> item("iron_cluster");
            case "PUREGOLD" -> item("gold_cluster");
            case "PURECOPPER" -> item("copper_cluster");
            case "TRANSIRON" -> item("minecraft:iron_nugget");
            case "TRANSGOLD" -> item("minecraft:gold_nugget");
            case "TRANSCOPPER" -> item("copper_nugget");
            case "ALCHEMICALDUPLICATION" ->
                    new Icon(ItemStack.EMPTY, "textures/misc/r_alchmult.png", "tc.research_name.ALCHEMICALDUPLICATION", 1, null);
            case "ALCHEMICALMANUFACTURE" ->
                    new Icon(ItemStack.EMPTY, "textures/misc/r_alchman.png", "tc.research_name.ALCHEMICALMANUFACTURE", 1, null);
            case "ENTROPICPROCESSING" ->
                    new Icon(ItemStack.EMPTY, "textures/misc/r_alchent.png", "tc.research_name.ENTROPICPROCESSING", 1, null);
            case "PHIAL" -> item("phial");
            case "CRUCIBLE" -> item("crucible");
            case "NITOR" -> item("nitor");
            case "ALUMENTUM" -> item("alumentum");
            case "THAUMIUM" -> item("thaumium_ingot");
            case "TALLOW" -> item("tallow");
            case "RESEARCH" -> item("scribing_tools");
            case "KNOWFRAG" -> Icon.sprite("knowledgefragment", "item.ItemResource.9.name");
            case "THAUMONOMICON" -> item("thaumonomicon");
            case "PLANTS" -> item("greatwood_sapling");
            case "ORE" -> {
                String[] ores = {"cinnabar_ore", "air_infused_stone", "fire_infused_stone", "water_infused_stone", "earth_infused_stone", "order_infused_stone", "entropy_infused_stone", "amber_ore"};
                // Cycles through the eight ore ids once per second; at 13 seconds past a multiple
                // of 8 it shows index 5, order_infused_stone.
                yield item(ores[(int) ((System.currentTimeMillis() / 1000) % ores.length)]);
            }
            case "NODEJAR" -> Icon.model("node_jar", "item.ItemJarNode.name");
            case "DECONSTRUCTOR" -> Icon.model("deconstructor", "tile.blockTable.14.name");
            case "CRIMSON" -> Icon.sprite("crimson_rites", "item.ItemEldritchObject.1.name");
            default -> null;
        };
    }

    // -- per-research recipe triples --

    /** Draw the recipe widget for one known research key. Returns true if handled. */
    static boolean draw(GuiGraphics gui, String key, int x, int y) {
        // The furnace and multiblock keys are checked before KEYS, so they render even though most
        // of them are not in that set.
        if (key.equals("AdvAlchemyFurnace")) { advancedFurnace(gui, x, y); return true; }
        if (key.equals("InfernalFurnace")) { infernal(gui, x, y); return true; }
        if (key.equals("Crucible") || key.equals("Thaumatorium") || key.equals("InfusionAltar")
                || key.equals("ArcTable") || key.equals("ResTable")) { construct(gui, key, x, y); return true; }
        // Keys outside KEYS return false here, leaving it to the caller to draw that research some
        // other way.
        if (!KEYS.contains(key)) return false;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        if (key.equals("Thaumonomicon") || key.equals("NodeJar") || key.equals("Crucible")) {
            construct(gui, key, x, y);
            return true;
        }

        // Only Deconstructor is an arcane recipe; it uses a different overlay region, moves the
        // layout up 10 pixels and adds a vis cost under the grid.
        boolean arcane = key.equals("Deconstructor");
        boolean shapeless = key.startsWith("Scribe") || key.equals("Clusters");
        center(gui, Component.translatable(arcane ? "recipe.type.arcane" :
                shapeless ? "recipe.type.workbenchshapeless" : "recipe.type.workbench"), x + 56, y);

        // Crafting grid and output slot overlays.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.pose().pushPose();
        // Overlay coordinates are scaled by 2 after translating, so local (2,32) lands at screen
        // (x+4, y+64) and the output frame at (20,12) lands at (x+40, y+24).
        gui.pose().translate(x, y, 0);
        gui.pose().scale(2.0F, 2.0F, 1.0F);
        gui.blit(OVERLAY, 2, arcane ? 27 : 32, arcane ? 112 : 60, 15, 52, 52, 256, 256);
        gui.blit(OVERLAY, 20, arcane ? 7 : 12, 20, 3, 16, 16, 256, 256);
        gui.pose().popPose();

        List<Icon> input = new ArrayList<>();
        Icon output;
        // Column count for laying out the input list; slot i goes in column i % width and row i /
        // width.
        int width = 3;
        switch (key) {
            case "Scribe1", "Scribe2", "Scribe3" -> {
                output = item("scribing_tools");
                input.add(item(switch (key) {
                    case "Scribe1" -> "phial";
                    case "Scribe2" -> "minecraft:glass_bottle";
                    default -> "scribing_tools";
                }));
                // Scribe1 takes phial, feather and ink sac, Scribe2 takes glass bottle, feather
                // and ink sac, and Scribe3 takes scribing tools and ink sac only.
                if (!key.equals("Scribe3")) input.add(item("minecraft:feather"));
                input.add(item("minecraft:ink_sac"));
            }
            case "KnowFrag" -> {
                output = Icon.sprite("researchnotes", "item.ItemResearchNotes.name");
                for (int i = 0; i < 9; i++) input.add(Icon.sprite("knowledgefragment", "item.ItemResource.9.name"));
            }
            case "Clusters" -> {
                // id runs from 0 to 6 and changes each second; ids 0 to 5 show six copies of one
                // shard, while id 6 shows one of each of the six shards.
                int id = (int) ((System.currentTimeMillis() / 1000) % 7);
                String[] parts = {"air", "fire", "water", "earth", "order", "entropy"};
                for (int i = 0; i < 6; i++) input.add(item(parts[id == 6 ? i : id] + "_shard"));
                output = Icon.model("cluster_" + id, "tile.blockCrystal." + id + ".name");
            }
            case "PlankGreatwood", "PlankSilverwood" -> {
                // A single column places the one log at the first grid slot; the output stack is
                // built with a count of 4, so the planks icon shows 4.
                width = 1;
                String wood = key.equals("PlankGreatwood") ? "greatwood" : "silverwood";
                input.add(item(wood + "_log"));
                output = Icon.item("tc4modern:" + wood + "_planks", 4);
            }
            case "Deconstructor" -> {
                // Null entries hold an empty grid cell, so later inputs keep their row and column.
                input.add(null);
                input.add(item("thaumometer"));
                input.add(null);
                input.add(item("minecraft:golden_axe"));
                input.add(item("table"));
                input.add(item("minecraft:golden_pickaxe"));
                output = Icon.model("deconstructor", "tile.blockTable.14.name");
            }
            // Reached only by Thaumometer, since Thaumonomicon and NodeJar returned earlier; the
            // shard cycles through seven kinds, one per second, and is placed above and below the
            // glass.
            default -> {
                String[] parts = {"air", "fire", "water", "earth", "order", "entropy", "balanced"};
                Icon part = item(parts[(int) ((System.currentTimeMillis() / 1000) % 7)] + "_shard");
                input.add(null); input.add(part); input.add(null);
                input.add(item("minecraft:gold_ingot")); input.add(item("minecraft:glass")); input.add(item("minecraft:gold_ingot"));
                input.add(null); input.add(part); input.add(null);
                output = item("thaumometer");
            }
        }

        // Output sits at (x+48, y+32), or y+22 for arcane recipes, and lines up with the output
        // frame drawn by the overlay.
        icon(gui, output, x + 48, y + (arcane ? 22 : 32));
        for (int i = 0; i < input.size(); i++)
            if (input.get(i) != null) icon(gui, input.get(i), x + 16 + (i % width) * 32, y + (arcane ? 66 : 76) + (i / width) * 32);
        if (arcane) {
            wandCost(gui, x, y + 164);
            aspect(gui, Aspect.ENTROPY, 20, x + 46, y + 172);
        }
        return true;
    }

    /** Build-area preview for multiblock constructs. */
    private static void construct(GuiGraphics gui, String key, int x, int y) {
        int dx, dy, dz;
        boolean jar = key.equals("NodeJar");
        boolean thaum = key.equals("Thaumatorium");
        boolean infusion = key.equals("InfusionAltar");
        boolean restable = key.equals("ResTable");
        boolean arctable = key.equals("ArcTable");
        dx = jar || infusion ? 3 : 1;
        dy = jar ? 4 : thaum || infusion ? 3 : 2;
        dz = jar || infusion ? 3 : restable ? 2 : 1;
        int xoff = 64 - (16 * dx + 16 * dz) / 2;
        int yoff = -(dy * 25);
        // Only the node jar, 3x4x3 and the largest build here, is shrunk; it draws at 0.8 scale
        // and its origin is pushed right by a factor of 1.2.
        float size = jar ? 0.2F : 0.0F;
        float scale = 1.0F - size;
        center(gui, Component.translatable("recipe.type.construct"), x + 56, y);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.pose().pushPose();
        gui.pose().translate(x + xoff * (1.0F + size), y + 108 + yoff * scale, 0);
        gui.pose().scale(scale, scale, scale);
        gui.pose().pushPose();
        // Inner pose only places the 2x-scaled base overlay and is popped before the icons, so the
        // icons use the outer translate and scale alone.
        gui.pose().translate(-8 - xoff, -119 + Math.max(3 - dx, 3 - dz) * 8 + dx * 4 + dz * 4 + dy * 50, 0);
        gui.pose().scale(2.0F, 2.0F, 1.0F);
        gui.blit(OVERLAY, 0, 0, 0, 72, 64, 44, 256, 256);
        gui.pose().popPose();

        int index = 0;
        // j counts layers and moves down the screen by 50 pixels per step, so j=0 is the top
        // layer. The loops run k and i from high to low, and that order decides which icon
        // hovered() reports where icons overlap.
        for (int j = 0; j < dy; j++)
            for (int k = dz - 1; k >= 0; k--)
                for (int i = dx - 1; i >= 0; i--) {
                    // The research table's top layer has only the k=0 position, which shows the
                    // scribing tools.
                    if (restable && j == 0 && k == 1) continue;
                    boolean corner = i != 1 && k != 1;
                    // For the infusion altar, the kept positions are the runic matrix at the
                    // centre of layer 0, four arcane stones at the corners of layer 1, and the
                    // four corners plus centre of layer 2.
                    if (infusion && !(j == 0 && i == 1 && k == 1) && !(j == 1 && corner)
                            && !(j == 2 && (corner || i == 1 && k == 1))) continue;
                    // Picks the block per key and layer. The node jar shows wooden slabs on top
                    // that cycle through six woods each second, glass elsewhere, and the aura node
                    // at index 22, which is layer 2 at i=1, k=1 (22 = 2*9 + 1*3 + 1).
                    Icon icon = !restable && !arctable
                            ? (infusion ? item(j == 0 ? "runic_matrix"
                            : j == 1 ? "arcane_stone" : corner ? "arcane_stone_bricks" : "arcane_pedestal")
                            : thaum ? AlchemyBookRecipes.icon(j == 2 ? "crucible" : "@alchemyblock")
                            : jar ? j == 0 ? item("minecraft:" + new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"}[(int) ((System.currentTimeMillis() / 1000) % 6)] + "_slab")
                            : index == 22 ? Icon.model("aura_node", "tile.blockAiry.0.name") : item("minecraft:glass")
                            : j == 0 ? item("iron_capped_wooden_wand")
                            : item(key.equals("Crucible") ? "minecraft:cauldron" : "minecraft:bookshelf"))
                            : j == 1 ? item("table") : item(restable ? "scribing_tools" : "iron_capped_wooden_wand");
                    // Isometric projection: rising i moves an icon right and up, rising k moves it
                    // right and down, and each layer drops 50 pixels.
                    int px = i * 16 + k * 16;
                    int py = -(i * 8) + k * 8 + j * 50;
                    int before = hits.size();
                    icon(gui, icon, px, py);
                    // icon() stored a hit in local, transformed coordinates; this swaps it for the
                    // real screen rectangle. For the jar at px=0 that is x+19 with a width of 12
                    // (16 * 0.8, truncated).
                    hits.remove(before); // replace the local hit with one in screen space
                    hits.add(new Hit((int) (x + xoff * (1.0F + size) + px * scale),
                            (int) (y + 108 + yoff * scale + py * scale),
                            (int) (16.0F * scale), (int) (16.0F * scale), icon));
                    // index counts only positions that were drawn, so for the infusion altar,
                    // where positions are skipped, it does not match the jar's layer*9 layout.
                    index++;
                }
        gui.pose().popPose();

        if (thaum) {
            wandCost(gui, x, y + 174);
            int i = 0;
            AspectList aspects = new AspectList().add(Aspect.FIRE, 15).add(Aspect.ORDER, 30).add(Aspect.WATER, 30);
            // Aspects are laid out in sorted-amount order, 18 pixels apart starting at x+24, each
            // with its own amount from the list.
            for (Aspect a : aspects.getAspectsSortedAmount())
                aspect(gui, a, aspects.getAmount(a), x + 24 + 18 * i++, y + 182);
        }
        if (infusion) {
            wandCost(gui, x, y + 174);
            int i = 0;
            // Every primal aspect gets a cost of 25, placed left to right from x+6.
            for (Aspect a : Aspect.getPrimalAspects()) aspect(gui, a, 25, x + 6 + 18 * i++, y + 182);
        }
        if (jar) {
            wandCost(gui, x, y + 174);
            int i = 0;
            for (Aspect a : new AspectList().add(Aspect.FIRE, 70).add(Aspect.EARTH, 70).add(Aspect.AIR, 70)
                    .add(Aspect.WATER, 70).add(Aspect.ORDER, 70).add(Aspect.ENTROPY, 70).getAspectsSortedAmount())
                aspect(gui, a, 70, x + 6 + 18 * i++, y + 182);
        }
    }

    /**
     * Draws the 3x3x3 infernal furnace. The top layer's centre is left empty, the middle layer's
     * centre shows lava, one side of that layer shows iron bars, the corners (i and k both even)
     * are nether bricks and the rest is obsidian.
     */
    private static void infernal(GuiGraphics gui, int x, int y) {
        center(gui, Component.translatable("recipe.type.construct"), x + 56, y);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.pose().pushPose();
        gui.pose().translate(x - 16, y + 48, 0);
        gui.pose().scale(2.0F, 2.0F, 1.0F);
        gui.blit(OVERLAY, 0, 0, 0, 72, 64, 44, 256, 256);
        gui.pose().popPose();

        // Uses the same isometric projection as construct(), but at full scale and straight in
        // screen space, so the hits from icon() are already correct.
        for (int j = 0; j < 3; j++)
            for (int k = 2; k >= 0; k--)
                for (int i = 2; i >= 0; i--) {
                    if (k == 1 && i == 1 && j == 0) continue;
                    Icon icon = k == 1 && i == 1 && j == 1 ? Icon.model("lava", "block.minecraft.lava")
                            : item("minecraft:" + (j == 1 && i == 2 && k == 1 ? "iron_bars"
                            : i % 2 == 0 && k % 2 == 0 ? "nether_bricks" : "obsidian"));
                    icon(gui, icon, x + 16 + i * 16 + k * 16, y + 33 - i * 8 + k * 8 + j * 50);
                }

        wandCost(gui, x, y + 174);
        aspect(gui, Aspect.FIRE, 50, x + 39, y + 182);
        aspect(gui, Aspect.EARTH, 50, x + 57, y + 182);
    }

    /**
     * Draws two layers of the advanced furnace from its blueprint; j=0 reads blueprint layer 1, so
     * the blueprint's upper index is drawn at the top of the page.
     */
    private static void advancedFurnace(GuiGraphics gui, int x, int y) {
        center(gui, Component.translatable("recipe.type.construct"), x + 56, y);
        for (int j = 0; j < 2; j++)
            for (int k = 2; k >= 0; k--)
                for (int i = 2; i >= 0; i--) {
                    int kind = AdvancedFurnace.BLUEPRINT[1 - j][i][k];
                    // Blueprint value 0 is an empty position; 1 to 3 map to the named blocks, and
                    // any other value falls back to the advanced construct.
                    if (kind == 0) continue;
                    String id = switch (kind) {
                        case 1 -> "alembic";
                        case 2 -> "alchemical_construct";
                        case 3 -> "alchemical_furnace";
                        default -> "advanced_alchemical_construct";
                    };
                    // Layers are 60 pixels apart here, not the 50 used by the other multiblock
                    // views.
                    icon(gui, item(id), x + 8 + i * 16 + k * 16, y + 48 - i * 8 + k * 8 + j * 60);
                }

        wandCost(gui, x, y + 174);
        aspect(gui, Aspect.FIRE, 50, x + 30, y + 182);
        aspect(gui, Aspect.WATER, 50, x + 48, y + 182);
        aspect(gui, Aspect.ORDER, 50, x + 66, y + 182);
    }

    /** Faded wand marker drawn above a recipe's vis cost. */
    private static void wandCost(GuiGraphics gui, int x, int y) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Alpha 0.4 fades the marker; the colour is reset to opaque afterwards, or every later
        // draw on the page would stay faded.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.4F);
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.pose().scale(2.0F, 2.0F, 1.0F);
        // The marker is drawn at 2x scale, so its 12x12 texture region covers 24x24 screen pixels.
        gui.blit(OVERLAY, 0, 0, 68, 76, 12, 12, 256, 256);
        gui.pose().popPose();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void center(GuiGraphics gui, Component text, int x, int y) {
        Font font = Minecraft.getInstance().font;
        // Shifts left by half the text width, so text 40 pixels wide centred at x+56 starts at
        // x+36; it is drawn in gray with no shadow.
        gui.drawString(font, text, x - font.width(text) / 2, y, 0x505050, false);
    }

    static void aspect(GuiGraphics gui, Aspect aspect, int count, int x, int y) {
        // Aspect tags are drawn through RecipeBookBridge.drawTag, so they look the same as those
        // on other recipe pages.
        RecipeBookBridge.drawTag(gui, aspect, count, x, y);
    }
}
