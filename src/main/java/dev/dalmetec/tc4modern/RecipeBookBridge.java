/*
 * Draws recipe pages for a research book. `draw` takes a string key and sends it to one layout:
 * smelting, crafting grid, infusion, infusion enchantment, crucible or arcane. Each layout draws a
 * centered title, pieces of the shared OVERLAY sheet, item icons and aspect tags. Keys with
 * several variants are picked from the system clock in whole seconds, so a page steps through its
 * recipes as frames are drawn. Lookup order matters: alchemy pages come first, then special
 * animated keys, then the IDS table or a namespaced recipe id resolved through the client's recipe
 * manager, then infusion, crucible and arcane registries.
 */
package dev.dalmetec.tc4modern;

import static java.util.Map.entry;

import com.mojang.blaze3d.systems.RenderSystem;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

final class RecipeBookBridge {
    /**
     * Book keys mapped to recipe paths in the tc4modern namespace; a key absent here is tried as a
     * namespaced id or in the mod's own registries instead.
     */
    private static final Map<String, String> IDS = Map.ofEntries(entry("BlockFlesh", "flesh_block"), entry("VoidHelm", "void_helmet"),
            entry("VoidChest", "void_chestplate"), entry("VoidLegs", "void_leggings"), entry("VoidBoots", "void_boots"),
            entry("VoidAxe", "void_axe"), entry("VoidSword", "void_sword"), entry("VoidPick", "void_pickaxe"),
            entry("VoidShovel", "void_shovel"), entry("VoidHoe", "void_hoe"), entry("BlockTallow", "tallow_block"),
            entry("BlockThaumium", "thaumium_block"), entry("MundaneAmulet", "mundane_amulet"), entry("MundaneRing", "mundane_ring"),
            entry("MundaneBelt", "mundane_belt"), entry("Grate", "grate"), entry("ThaumiumAxe", "thaumium_axe"),
            entry("ThaumiumSword", "thaumium_sword"), entry("ThaumiumPick", "thaumium_pickaxe"), entry("ThaumiumShovel", "thaumium_shovel"),
            entry("ThaumiumHoe", "thaumium_hoe"), entry("ThaumiumHelm", "thaumium_helmet"), entry("ThaumiumChest", "thaumium_chestplate"),
            entry("ThaumiumLegs", "thaumium_leggings"), entry("ThaumiumBoots", "thaumium_boots"), entry("SalisMundus", "salis_mundus"),
            entry("TallowCandle", "tallow_candle"), entry("JarLabel", "jar_label"), entry("JarLabelNull", "jar_label_clear"),
            entry("Phial", "phial"), entry("Table", "table"), entry("Scribe2", "scribing_tools"),
            entry("Scribe3", "scribing_tools_refill"), entry("WandCapIron", "iron_cap"),
            entry("WandBasic", "iron_capped_wooden_wand"), entry("Thaumometer", "thaumometer"),
            entry("ArcaneStone2", "arcane_stone_bricks"), entry("ArcaneStone3", "arcane_stone_stairs"),
            entry("ArcaneStone4", "arcane_stone_slab"));

    private RecipeBookBridge() {}
    /**
     * Sampled by `background` as a 256x256 sheet.
     */
    private static final ResourceLocation OVERLAY = ResearchBookText.texture("textures/gui/gui_researchbook_overlay.png");

    /**
     * Returns true once something is drawn, and false when the key resolves to nothing or, for
     * recipe-manager lookups, when no connection or level exists.
     */
    static boolean draw(GuiGraphics gui, String key, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        // Alternatives split on '|' are chosen by seconds modulo their count, so "A|B|C" at second
        // 7 draws C (7 % 3 = 2). A leading '|' gives index 0, so it is not treated this way.
        if (key.indexOf('|') > 0) return draw(gui, key.split("\\|")[(int) (System.currentTimeMillis() / 1000 % key.split("\\|").length)], x, y);
        if (AlchemyBookRecipes.draw(gui, key, x, y)) return true;
        // Suffixes cycle once per second: PrimalArrow_0 to _5 here, Banner_0 to _15 and
        // BalancedShard_0 to _5 below.
        if (key.equals("PrimalArrows")) return drawArcane(gui, "PrimalArrow_" + System.currentTimeMillis() / 1000 % 6, x, y);
        if (key.equals("Banners") || key.equals("Banner")) return drawArcane(gui, "Banner_" + System.currentTimeMillis() / 1000 % 16, x, y);
        if (key.equals("BalancedShard")) return drawCrucible(gui, "BalancedShard_" + System.currentTimeMillis() / 1000 % 6, x, y);
        String id = IDS.get(key);
        // Keys handled above are drawn before this check, so they do not depend on it.
        if (mc.getConnection() == null || mc.level == null) return false;
        // A key with a colon after its first character and no IDS entry is tried as a recipe id.
        // It is kept only if the recipe manager knows it.
        ResourceLocation addonRecipe = id == null && key.indexOf(':') > 0 ? ResourceLocation.tryParse(key) : null;
        if (addonRecipe != null && mc.getConnection().getRecipeManager().byKey(addonRecipe).isEmpty()) addonRecipe = null;
        if (key.equals("RunicAugmentation")) {
            ItemStack input = new ItemStack(TC4Modern.ROBE_CHEST.get());
            // The level cycles 0 to 4. At 0 the robe has no RS.HARDEN tag; otherwise the tag is
            // written into custom data so RunicAugmentation computes output, components, cost and
            // instability for that level.
            int level = (int) (System.currentTimeMillis() / 1000 % 5);
            if (level > 0) { CompoundTag tag = NoteData.tag(input); tag.putByte("RS.HARDEN", (byte) level); input.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); }
            infusion(gui, x, y, RunicAugmentation.output(input), input, RunicAugmentation.components(input), RunicAugmentation.cost(input), RunicAugmentation.instability(input));
            return true;
        }
        if (key.startsWith("InfEnch")) return drawEnchantment(gui, key, x, y);
        if (key.equals("JarBrain")) return drawBrainJar(gui, x, y);
        // Only keys that are neither in IDS nor recipe ids reach the infusion, crucible and arcane
        // registries. drawArcane returns false when nothing matches.
        if (addonRecipe == null && id == null && InfusionItemRecipes.all().stream().anyMatch(r -> r.key().equals(key))) return drawInfusion(gui, key, x, y);
        if (addonRecipe == null && id == null) return CrucibleRecipes.byKey().containsKey(key) ? drawCrucible(gui, key, x, y) : drawArcane(gui, key, x, y);
        Optional<RecipeHolder<?>> holder = mc.getConnection().getRecipeManager().byKey(addonRecipe != null ? addonRecipe : ResourceLocation.fromNamespaceAndPath("tc4modern", id));
        if (holder.isEmpty()) return false;
        Recipe<?> recipe = holder.get().value();
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Cooking recipes show only their first ingredient, cycled, above the result.
        if (recipe instanceof AbstractCookingRecipe) {
            title(gui, "recipe.type.smelting", x, y);
            background(gui, x, y + 28, 0, 0, 0, 192, 56, 64);
            item(gui, cycle(ingredients.getFirst()), x + 48, y + 64, false);
            item(gui, recipe.getResultItem(mc.level.registryAccess()), x + 48, y + 144, true);
            return true;
        }
        boolean shaped = recipe instanceof ShapedRecipe;
        // Shaped grids use the recipe's width; shapeless ones lay out three per row. With width 2,
        // i = 3 lands in column 1, row 1, at x + 48, y + 108.
        int width = recipe instanceof ShapedRecipe shapedRecipe ? shapedRecipe.getWidth() : 3;
        background(gui, x, y, 2, 32, 60, 15, 52, 52);
        background(gui, x, y, 20, 12, 20, 3, 16, 16);
        item(gui, recipe.getResultItem(mc.level.registryAccess()), x + 48, y + 32, true);
        title(gui, shaped ? "recipe.type.workbench" : "recipe.type.workbenchshapeless", x, y);
        // At most nine ingredients are drawn, matching a 3x3 grid.
        for (int i = 0; i < ingredients.size() && i < 9; i++) item(gui, cycle(ingredients.get(i)), x + 16 + i % width * 32, y + 76 + i / width * 32, false);
        return true;
    }

    /**
     * Picks one matching stack per second; an ingredient with no stacks gives EMPTY, which `item`
     * skips.
     */
    static ItemStack cycle(Ingredient ingredient) { ItemStack[] stacks = ingredient.getItems(); return stacks.length == 0 ? ItemStack.EMPTY : stacks[(int) (System.currentTimeMillis() / 1000 % stacks.length)]; }

    /**
     * Only outputs pass count = true; inputs are copied at count 1 so no stack size is shown.
     */
    static void item(GuiGraphics gui, ItemStack stack, int x, int y, boolean count) {
        if (stack.isEmpty()) return;
        ItemStack shown = count ? stack : stack.copyWithCount(1);
        BasicsBookRecipes.icon(gui, new BasicsBookRecipes.Icon(shown, null, null, shown.getCount(), null), x, y);
    }

    /**
     * Centered on x + 56, the middle of the 112-pixel page column the layouts use.
     */
    static void title(GuiGraphics gui, String key, int x, int y) { Font font = Minecraft.getInstance().font; MutableComponent text = Component.translatable(key); gui.drawString(font, text, x + 56 - font.width(text) / 2, y, 0x505050, false); }

    /**
     * Scales text down to fit `width` and never up; Math.max(1, …) avoids dividing by zero for
     * empty text. A 160-pixel line in width 128 is drawn at scale 0.8 around `center`.
     */
    private static void fitted(GuiGraphics gui, Component text, int center, int y, int width, int color) { Font font = Minecraft.getInstance().font; float scale = Math.min(1f, (float) width / Math.max(1, font.width(text))); gui.pose().pushPose(); gui.pose().translate(center, y, 0); gui.pose().scale(scale, scale, 1); gui.drawString(font, text, -font.width(text) / 2, 0, color, false); gui.pose().popPose(); }

    /**
     * The pose is scaled by 2, so dx, dy and the region size are in sheet pixels. dx = 20 puts the
     * piece 40 screen pixels right of x. Blending is enabled for the sheet's transparent areas.
     */
    static void background(GuiGraphics gui, int x, int y, int dx, int dy, int u, int v, int w, int h) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.pose().scale(2, 2, 1);
        gui.blit(OVERLAY, dx, dy, u, v, w, h, 256, 256);
        gui.pose().popPose();
    }

    /**
     * Shows up to two decimals and drops trailing zeros: 2.5f gives "2.5" and 3f gives "3".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#######.##");
    static void drawTag(GuiGraphics gui, Aspect aspect, float amount, int x, int y) { drawTag(gui, aspect, amount, x, y, 1f); }
    /**
     * Tints the aspect icon with the aspect's RGB colour and the given alpha, then resets the
     * shader colour so later draws are not tinted. Amounts of zero or less draw no number.
     */
    static void drawTag(GuiGraphics gui, Aspect aspect, float amount, int x, int y, float alpha) {
        if (aspect == null) return;
        Font font = Minecraft.getInstance().font;
        int color = aspect.getColor();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, alpha);
        gui.blit(aspect.getImage(), x, y, 0, 0, 16, 16, 16, 16);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        if (amount > 0) {
            String am = FORMAT.format(amount);
            int sw = font.width(am);
            gui.pose().pushPose();
            gui.pose().translate(0, 0, 1);
            gui.pose().scale(.5f, .5f, .5f);
            // Under the half scale, coordinates are doubled. 16 * 2 right-aligns the text to the
            // icon's right edge and bottom-aligns it to the icon's bottom edge.
            int bx = 16 * 2 - sw + x * 2;
            int by = 16 * 2 - font.lineHeight + y * 2;
            // Outline the amount with a dark border before drawing it in white
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) if ((a == 0) != (b == 0)) gui.drawString(font, am, bx + a, by + b, Math.max(4, (int) (alpha * 255)) << 24, false);
            // The alpha byte is held at 4 or more because Minecraft's font renderer treats lower
            // alpha as fully opaque.
            gui.drawString(font, am, bx, by, (Math.max(4, (int) (alpha * 255)) << 24) | 0xffffff, false);
            gui.pose().popPose();
        }
    }

    /**
     * Fixed instability 4 maps to the translation key tc.inst.2.
     */
    private static boolean drawBrainJar(GuiGraphics gui, int x, int y) { infusion(gui, x, y, BrainJarRecipe.output(), BrainJarRecipe.input(), BrainJarRecipe.ingredients(), BrainJarRecipe.cost(), 4); return true; }
    private static boolean drawInfusion(GuiGraphics gui, String key, int x, int y) {
        Minecraft.getInstance();
        var recipe = InfusionItemRecipes.all().stream().filter(r -> r.key().equals(key)).findFirst().orElse(null);
        if (recipe == null) return false;
        // The central item is built from the recipe's central supplier, and the output is derived
        // from a fresh stack of it.
        infusion(gui, x, y, recipe.outputStack(new ItemStack(recipe.central().get())), new ItemStack(recipe.central().get()), recipe.componentStacks(), recipe.aspects(), recipe.instability());
        return true;
    }

    private static boolean drawEnchantment(GuiGraphics gui, String key, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        var recipe = InfusionEnchantments.all(() -> InfusionContent.SALIS.get()).stream().filter(r -> r.key().equals(key)).findFirst().orElse(null);
        if (recipe == null) return false;
        Holder<Enchantment> enchantment = InfusionEnchantments.holder(mc.level.registryAccess(), recipe.enchantment());
        // The level cycles from 1 to the enchantment's max level. With max 3 at second 5, level =
        // 1 + 5 % 3 = 3, and the XP and aspect amounts are tripled.
        int level = 1 + (int) (System.currentTimeMillis() / 1000 % enchantment.value().getMaxLevel());
        title(gui, "recipe.type.infusionenchantment", x, y);
        // Instability is halved and capped at 5: 7 gives tc.inst.3 and 12 gives tc.inst.5.
        MutableComponent inst = Component.translatable("tc.inst").append(" ").append(Component.translatable("tc.inst." + Math.min(5, recipe.instability() / 2)));
        Font font = mc.font;
        fitted(gui, inst, x + 56, y + 190, 128, 0x505050);
        Component name = Enchantment.getFullname(enchantment, level);
        gui.drawString(font, name, x + 56 - font.width(name) / 2, y + 24, 0x705090, false);
        String xp = (recipe.baseXP(enchantment) * level) + " levels";
        gui.drawString(font, xp, x + 56 - font.width(xp) / 2, y + 40, 0x508850, false);
        background(gui, x, y + 20, 0, 19, 200, 77, 60, 44);
        AspectList aspects = recipe.aspects();
        // Five aspects per row, and rows is the index of the last row. shift centers a short
        // single row: three aspects give rows 0 and shift 20, so each tag moves 20 pixels right.
        int total = 0, rows = (aspects.size() - 1) / 5, shift = (5 - aspects.size() % 5) * 10;
        for (Aspect a : aspects.getAspectsSorted()) {
            int m = (total / 5 >= rows && (rows > 1 || aspects.size() < 5)) ? 1 : 0;
            // The grid's top moves up 10 pixels per extra row, so the block stays anchored above y
            // + 174.
            drawTag(gui, a, aspects.getAmount(a) * level, x + 8 + total % 5 * 20 + shift * m, y + 174 - 10 - 10 * rows + total / 5 * 20);
            total++;
        }
        // Components sit on a radius-40 circle around (x + 56, y + 102), starting at the top
        // (-90°). The slice uses integer division, so 7 components step 51°. Four components give
        // the top, right, bottom and left positions, and -8 centers each 16-pixel icon.
        float rotation = -90, slice = 360 / recipe.components().size();
        for (Supplier<Item> c : recipe.components()) {
            int xx = (int) (Mth.cos(rotation / 180 * Mth.PI) * 40) - 8, yy = (int) (Mth.sin(rotation / 180 * Mth.PI) * 40) - 8;
            rotation += slice;
            item(gui, new ItemStack(c.get()), x + 56 + xx, y + 102 + yy, false);
        }
        return true;
    }

    /**
     * Shared by the runic, brain jar and item infusion pages. The output is drawn at top, the
     * central item in the middle with the components circling it, and the aspects below.
     */
    private static void infusion(GuiGraphics gui, int x, int y, ItemStack output, ItemStack central, List<ItemStack> components, AspectList aspects, int instability) {
        Minecraft.getInstance();
        title(gui, "recipe.type.infusion", x, y);
        MutableComponent inst = Component.translatable("tc.inst").append(" ").append(Component.translatable("tc.inst." + Math.min(5, instability / 2)));
        fitted(gui, inst, x + 56, y + 190, 128, 0x505050);
        background(gui, x, y + 20, 0, 0, 0, 3, 56, 17);
        background(gui, x, y + 20, 0, 19, 200, 77, 60, 44);
        int total = 0, rows = (aspects.size() - 1) / 5, shift = (5 - aspects.size() % 5) * 10;
        int sx = x + 8, sy = y + 174 - 10 - 10 * rows;
        for (Aspect tag : aspects.getAspectsSorted()) {
            int m = (total / 5 >= rows && (rows > 1 || aspects.size() < 5)) ? 1 : 0;
            drawTag(gui, tag, aspects.getAmount(tag), sx + total % 5 * 20 + shift * m, sy + total / 5 * 20);
            total++;
        }
        item(gui, output, x + 48, y + 28, true);
        item(gui, central, x + 48, y + 94, false);
        int le = components.size();
        float pieSlice = 360 / le, rot = -90;
        for (ItemStack component : components) {
            int xx = (int) (Mth.cos(rot / 180 * Mth.PI) * 40) - 8, yy = (int) (Mth.sin(rot / 180 * Mth.PI) * 40) - 8;
            rot += pieSlice;
            item(gui, component, x + 56 + xx, y + 102 + yy, false);
        }
    }

    /**
     * Same tag layout as infusion but three per row, with the catalyst cycled beside the output.
     */
    private static boolean drawCrucible(GuiGraphics gui, String key, int x, int y) {
        CrucibleRecipe recipe = CrucibleRecipes.byKey().get(key);
        if (recipe == null) return false;
        title(gui, "recipe.type.crucible", x, y);
        background(gui, x, y + 28, 0, 0, 0, 3, 56, 17);
        background(gui, x, y + 28, 0, 32, 0, 20, 56, 48);
        background(gui, x, y + 28, 21, 24, 100, 84, 11, 13);
        AspectList aspects = recipe.aspects;
        // Two aspects give rows 0 and shift (3 - 2) * 10 = 10, so both tags move 10 pixels right.
        int total = 0, rows = (aspects.size() - 1) / 3, shift = (3 - aspects.size() % 3) * 10;
        int sx = x + 28, sy = y + 96 + 32 - 10 * rows;
        for (Aspect tag : aspects.getAspectsSorted()) {
            int m = (total / 3 >= rows && (rows > 1 || aspects.size() < 3)) ? 1 : 0;
            drawTag(gui, tag, aspects.getAmount(tag), sx + total % 3 * 20 + shift * m, sy + total / 3 * 20);
            total++;
        }
        item(gui, recipe.getRecipeOutput(), x + 48, y + 36, true);
        item(gui, cycle(recipe.catalyst), x + 26, y + 72, false);
        return true;
    }

    private static boolean drawArcane(GuiGraphics gui, String key, int x, int y) {
        var recipe = ArcaneRecipes.entries().stream().filter(e -> e.key().equals(key)).findFirst().orElse(null);
        // Every two seconds the sceptre switches between three cap and rod pairs matched by index:
        // iron and wood, gold and greatwood, thaumium and silverwood.
        if (key.equals("Sceptre")) { int idx = (int) (System.currentTimeMillis() / 2000 % 3); recipe = WandParts.sceptreEntry(WandParts.CAPS.get(new String[]{"iron", "gold", "thaumium"}[idx]), WandParts.RODDEFS.get(new String[]{"wood", "greatwood", "silverwood"}[idx])); }
        if (recipe == null) return false;
        background(gui, x, y, 2, 27, 112, 15, 52, 52);
        background(gui, x, y, 20, 7, 20, 3, 16, 16);
        // This overlay piece is drawn at 40% alpha, then full colour is restored.
        RenderSystem.setShaderColor(1, 1, 1, .4f);
        background(gui, x, y + 164, 0, 0, 68, 76, 12, 12);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        AspectList tags = recipe.cost();
        int count = 0;
        // Tags are ordered by amount. Each is offset by (5 - size) * 8 to center up to five of
        // them, so three tags move 16 pixels right.
        for (Aspect tag : tags.getAspectsSortedAmount()) drawTag(gui, tag, tags.getAmount(tag), x + 14 + 18 * count++ + (5 - tags.size()) * 8, y + 174 - 12 + 10);
        item(gui, recipe.output(), x + 48, y + 22, true);
        title(gui, "recipe.type.arcane", x, y);
        // Ingredients wrap at the recipe's own width, starting 10 pixels higher than the crafting
        // grid.
        for (int i = 0; i < recipe.ingredients().size() && i < 9; i++) item(gui, cycle(recipe.ingredients().get(i)), x + 16 + i % recipe.width() * 32, y + 66 + i / recipe.width() * 32, false);
        return true;
    }
}
