/*
 * Connects the mod's recipes to JEI: it registers arcane, crucible and infusion categories, fills
 * them with recipe lists, and adds catalysts, transfer handlers, a workbench click area and NBT
 * subtype keys. Infusion sources of different kinds are flattened into one display record, while
 * arcane lists gain generated wand and sceptre entries. The shared Category base draws each
 * recipe's aspect cost as centred rows and a research status line, and its tooltip repeats the
 * same geometry. Subclasses only supply aspects, research keys, slot layout and background.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

import thaumcraft.api.IRunicArmor;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

@JeiPlugin
public final class TC4JeiPlugin implements IModPlugin {
	public static final RecipeType<ArcaneRecipes.Entry> ARCANE = RecipeType.create("tc4modern", "arcane", ArcaneRecipes.Entry.class);
	public static final RecipeType<CrucibleRecipe> CRUCIBLE = RecipeType.create("tc4modern", "crucible", CrucibleRecipe.class);
	public static final RecipeType<InfusionDisplay> INFUSION = RecipeType.create("tc4modern", "infusion", InfusionDisplay.class);
	/**
	 * Common shape for every infusion source; each component is a list of alternatives that JEI
	 * cycles through in one slot.
	 */
	public record InfusionDisplay(String id, String research, ItemStack input, List<List<ItemStack>> components,
			ItemStack output, AspectList aspects, int instability, int xp, Component note) {
		/**
		 * Used for non-enchantment recipes: xp 0 hides the XP line and the empty note hides the
		 * header in InfusionCategory.draw.
		 */
		InfusionDisplay(String id, String research, ItemStack input, List<List<ItemStack>> components,
				ItemStack output, AspectList aspects, int instability) {
			this(id, research, input, components, output, aspects, instability, 0, Component.empty());
		}
	}

	@Override
	public ResourceLocation getPluginUid() {
		return AlchemyContent.id("jei");
	}

	@Override
	public void registerCategories(IRecipeCategoryRegistration r) {
		IGuiHelper h = r.getJeiHelpers().getGuiHelper();
		r.addRecipeCategories(new ArcaneCategory(h), new CrucibleCategory(h), new InfusionCategory(h));
	}

	@Override
	public void registerRecipes(IRecipeRegistration r) {
		r.addRecipes(ARCANE, arcaneRecipes());
		r.addRecipes(CRUCIBLE, CrucibleRecipes.entries());
		r.addRecipes(INFUSION, infusionRecipes());
	}

	/**
	 * Starts from the static arcane entries and appends generated wand entries; the set handed to
	 * WandParts.recipe holds the research of every cap and rod plus SCEPTRE.
	 */
	static List<ArcaneRecipes.Entry> arcaneRecipes() {
		ArrayList<ArcaneRecipes.Entry> result = new ArrayList<>(ArcaneRecipes.entries());
		HashSet<String> unlocked = new HashSet<>();
		WandParts.CAPS.values().forEach(c -> unlocked.add(c.research()));
		WandParts.RODDEFS.values().forEach(r -> unlocked.add(r.research()));
		unlocked.add("SCEPTRE");
		// One wand and one sceptre entry for every cap/rod combination
		for (WandParts.Cap cap : WandParts.CAPS.values()) {
			for (WandParts.Rod rod : WandParts.RODDEFS.values()) {
				// Row-major 3x3 grid: caps go in slots 2 and 6 (top-right and bottom-left corners)
				// and the rod in 4 (centre), forming the diagonal.
				ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
				grid.set(2, new ItemStack(cap.item().get()));
				grid.set(6, new ItemStack(cap.item().get()));
				grid.set(4, new ItemStack(rod.item().get()));
				ArcaneRecipes.Entry recipe = WandParts.recipe(grid, unlocked);
				// WandParts.recipe may yield null, but the sceptre entry is added anyway, so each
				// cap/rod pair contributes one or two entries.
				if (recipe != null) {
					result.add(recipe);
				}
				result.add(WandParts.sceptreEntry(cap, rod));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Combines four sources: item infusions, the brain jar, a runic augmentation chain per runic
	 * armor item, and enchantment infusions when a client level exists.
	 */
	static List<InfusionDisplay> infusionRecipes() {
		ArrayList<InfusionDisplay> result = new ArrayList<>();
		for (InfusionItemRecipes.Recipe recipe : InfusionItemRecipes.all()) {
			ItemStack input = new ItemStack(recipe.central().get());
			ArrayList<List<ItemStack>> components = new ArrayList<>();
			for (ItemStack part : recipe.componentStacks()) {
				// A non-empty TC4IngredientTag string names an item tag to expand; otherwise the
				// TC4AnyRawFish flag is checked.
				String marker = NoteData.tag(part).getString("TC4IngredientTag");
				if (!marker.isEmpty()) {
					// Expand a tag marker into every item of that tag
					ResourceLocation id = ResourceLocation.tryParse(marker);
					ArrayList<ItemStack> variants = new ArrayList<>();
					if (id != null) {
						BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id))
								.ifPresent(tag -> tag.forEach(holder -> variants.add(new ItemStack(holder.value()))));
					}
					// If the id fails to parse or the tag has no items, the marker stack itself is
					// shown so the slot is never empty.
					components.add(variants.isEmpty() ? List.of(part) : List.copyOf(variants));
				} else {
					// The raw-fish flag becomes the four vanilla fish as alternatives.
					components.add(NoteData.tag(part).getBoolean("TC4AnyRawFish")
							? List.of(new ItemStack(Items.COD), new ItemStack(Items.SALMON),
									new ItemStack(Items.PUFFERFISH), new ItemStack(Items.TROPICAL_FISH))
							: List.of(part));
				}
			}
			result.add(new InfusionDisplay(recipe.key(), recipe.research(), input, components,
					recipe.outputStack(input), recipe.aspects(), recipe.instability()));
		}
		// Brain jar ingredients are single-item slots, with instability fixed at 4.
		result.add(new InfusionDisplay("JarBrain", "JARBRAIN", BrainJarRecipe.input(),
				BrainJarRecipe.ingredients().stream().map(List::of).toList(), BrainJarRecipe.output(),
				BrainJarRecipe.cost(), 4));
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof IRunicArmor) {
				ItemStack input = new ItemStack(item);
				// Five chained displays per item: each step's input is the previous step's output,
				// so upgrades 0 to 1 through 4 to 5 each show the cost computed from the current
				// stack.
				for (int upgrade = 0; upgrade < 5; upgrade++) {
					result.add(new InfusionDisplay("RunicAugmentation", "RUNICAUGMENTATION", input,
							RunicAugmentation.components(input).stream().map(List::of).toList(),
							RunicAugmentation.output(input), RunicAugmentation.cost(input),
							RunicAugmentation.instability(input)));
					input = RunicAugmentation.output(input);
				}
			}
		}
		// Enchantment holders need the client registry access
		ClientLevel level = Minecraft.getInstance().level;
		// With no client level, enchantment infusions are skipped entirely and the list holds only
		// the other sources.
		if (level != null) {
			for (InfusionEnchantments.Recipe recipe : InfusionEnchantments.all(() -> InfusionContent.SALIS.get())) {
				Holder<Enchantment> enchantment = InfusionEnchantments.holder(level.registryAccess(),
						recipe.enchantment());
				for (Item item : BuiltInRegistries.ITEM) {
					ItemStack input = new ItemStack(item);
					// Every registered item is tried as the central item; only those the recipe
					// accepts get displays.
					if (!recipe.acceptsCentral(input, enchantment)) {
						continue;
					}
					// One display per rank from 1 to the enchantment's max; the input is replaced
					// by the output at the end, so rank 2 starts from the rank 1 stack.
					for (int rank = 1; rank <= enchantment.value().getMaxLevel(); rank++) {
						AspectList cost = recipe.aspects().copy();
						float modifier = recipe.getEssentiaMod(input, enchantment);
						// Each aspect gains amount times modifier, truncated; for example 10 with
						// modifier 0.5 adds 5, giving 15. The modifier is recomputed for the
						// current input at every rank.
						for (Aspect aspect : cost.getAspects()) {
							cost.add(aspect, (int) (cost.getAmount(aspect) * modifier));
						}
						// Copying keeps the displayed input stack unenchanted at this rank.
						ItemStack output = input.copy();
						output.enchant(enchantment, rank);
						result.add(new InfusionDisplay(recipe.key(), "INFUSIONENCHANTMENT", input,
								recipe.components().stream().map(c -> List.of(new ItemStack(c.get()))).toList(),
								output, cost, recipe.calcInstability(input),
								recipe.calcXP(input, enchantment), Enchantment.getFullname(enchantment, rank)));
						input = output;
					}
				}
			}
		}
		return List.copyOf(result);
	}

	@Override
	public void registerExtraIngredients(IExtraIngredientRegistration r) {
		ArrayList<ItemStack> extras = new ArrayList<>();
		// Adds generated NBT variants (wand outputs, infusion outputs, an 8-unit phial per aspect)
		// to the ingredient list, since they are not plain registry items.
		arcaneRecipes().forEach(e -> extras.add(e.output()));
		InfusionItemRecipes.all().forEach(e -> extras.add(e.outputStack(new ItemStack(e.central().get()))));
		for (Aspect aspect : Aspect.aspects.values()) {
			extras.add(EssentiaItems.phialOf(aspect, 8));
		}
		r.addExtraItemStacks(extras);
	}

	@Override
	public void registerRecipeCatalysts(IRecipeCatalystRegistration r) {
		r.addRecipeCatalysts(ARCANE, TC4Modern.ARCANE_WORKBENCH_ITEM.get(), TC4Modern.TABLE_ITEM.get(),
				TC4Modern.BASIC_WAND.get());
		r.addRecipeCatalysts(CRUCIBLE, item("crucible"), item("alchemical_construct"), Thaumatorium.BRAIN.get());
		r.addRecipeCatalysts(INFUSION, InfusionContent.MATRIX.get(), InfusionContent.PEDESTAL.get());
	}

	/**
	 * Looks up an item by this mod's id in the item registry.
	 */
	static Item item(String path) {
		return BuiltInRegistries.ITEM.get(AlchemyContent.id(path));
	}

	@Override
	public void registerRecipeTransferHandlers(IRecipeTransferRegistration r) {
		IRecipeTransferHandlerHelper h = r.getTransferHelper();
		// The same workbench transfer handler serves both arcane recipes and vanilla crafting
		// recipes.
		r.addRecipeTransferHandler(new ArcaneGridTransfer.Workbench<>(ARCANE, h), ARCANE);
		r.addRecipeTransferHandler(
				new ArcaneGridTransfer.Workbench<>(RecipeTypes.CRAFTING, h),
				RecipeTypes.CRAFTING);
	}

	@Override
	public void registerGuiHandlers(IGuiHandlerRegistration r) {
		// A 20x16 area at (132,64) on the workbench screen opens the arcane category.
		r.addRecipeClickArea(ArcaneWorkbenchScreen.class, 132, 64, 20, 16, ARCANE);
	}

	@Override
	public void registerItemSubtypes(ISubtypeRegistration r) {
		// Collects items whose variants differ only by data: the wand, arcane outputs carrying tag
		// data, augment centrals, the phial and runic armor; the set keeps each registered once.
		HashSet<Item> items = new HashSet<>();
		items.add(WandParts.WAND.get());
		ArcaneRecipes.entries().stream().map(e -> e.output()).filter(s -> !NoteData.tag(s).isEmpty())
				.forEach(s -> items.add(s.getItem()));
		InfusionItemRecipes.all().stream().filter(e -> e.augment())
				.forEach(e -> items.add(e.central().get()));
		items.add(EssentiaDevices.ESSENTIA_PHIAL.get());
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof IRunicArmor) {
				items.add(item);
			}
		}
		for (Item item : items) {
			r.registerSubtypeInterpreter(item, new ISubtypeInterpreter<ItemStack>() {
				@Override
				public Object getSubtypeData(ItemStack stack, UidContext context) {
					// Both methods return the same key so new and legacy JEI ids agree.
					return subtype(stack);
				}

				@Override
				public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext context) {
					return subtype(stack);
				}
			});
		}
	}

	// Builds a subtype key from the data keys that distinguish variants
	static String subtype(ItemStack stack) {
		// Only the listed keys are copied, so other data on the stack does not split variants;
		// with none present the key is the empty string.
		CompoundTag data = NoteData.tag(stack);
		CompoundTag stable = new CompoundTag();
		for (String key : List.of("cap", "rod", "sceptre", "color", "advanced", "goggles", "mask", "Aspects",
				"RS.HARDEN")) {
			if (data.contains(key)) {
				stable.put(key, data.get(key).copy());
			}
		}
		return stable.isEmpty() ? "" : stable.toString();
	}

	@Override
	public void onRuntimeAvailable(IJeiRuntime runtime) {
		// The audit only starts when the JVM property tc4modern.jeiAuditOnly is set to true.
		if (Boolean.getBoolean("tc4modern.jeiAuditOnly")) {
			JeiAudit.start(runtime);
		}
	}

	/**
	 * Base for all three categories: a 160x246 canvas with an aspect grid and a research line near
	 * the bottom.
	 */
	private abstract static class Category<T> implements IRecipeCategory<T> {
		private final RecipeType<T> type;
		private final Component title;
		private final IDrawable icon;

		Category(RecipeType<T> type, String title, Item icon, IGuiHelper h) {
			this.type = type;
			this.title = Component.translatable(title);
			this.icon = h.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(icon));
		}

		@Override
		public RecipeType<T> getRecipeType() {
			return type;
		}

		@Override
		public Component getTitle() {
			return title;
		}

		@Override
		public IDrawable getIcon() {
			return icon;
		}

		@Override
		public int getWidth() {
			return 160;
		}

		@Override
		public int getHeight() {
			return 246;
		}

		abstract AspectList aspects(T recipe);

		abstract List<String> research(T recipe);

		int aspectColumns() {
			return 6;
		}

		int aspectY() {
			return 174;
		}

		@Override
		public void draw(T recipe, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
			Aspect[] list = aspects(recipe).getAspectsSorted();
			for (int i = 0; i < list.length; i++) {
				int cols = aspectColumns();
				int row = i / cols;
				// n is the item count of this row; for example with 6 columns and 8 aspects, row 0
				// starts at (160-138)/2 = 11 and row 1 (n = 2) at (160-46)/2 = 57.
				int n = Math.min(cols, list.length - row * cols);
				RecipeBookBridge.drawTag(g, list[i], aspects(recipe).getAmount(list[i]),
						(160 - n * 23) / 2 + (i % cols) * 23, aspectY() + row * 20);
			}
			List<String> keys = research(recipe).stream().filter(s -> !s.isEmpty()).toList();
			if (!keys.isEmpty()) {
				// Tag type 8 is NBT string; the recipe counts as known only when the client's
				// Research list holds every non-empty key, shown in green, otherwise in red.
				boolean known = ClientKnowledge.knowledge.getList("Research", 8).stream()
						.map(t -> t.getAsString()).collect(Collectors.toSet()).containsAll(keys);
				centered(g, Component.translatable(
						known ? "jei.tc4modern.research_known" : "jei.tc4modern.research_required"), 230,
						known ? 0x48623A : 0x85403A);
			}
		}

		@Override
		public void getTooltip(ITooltipBuilder tooltip, T recipe, IRecipeSlotsView slots, double mx, double my) {
			// Recomputes the same positions as draw with an 18x18 hit box per aspect; both methods
			// must change together.
			Aspect[] list = aspects(recipe).getAspectsSorted();
			for (int i = 0; i < list.length; i++) {
				int cols = aspectColumns();
				int row = i / cols;
				int n = Math.min(cols, list.length - row * cols);
				int x = (160 - n * 23) / 2 + (i % cols) * 23;
				int y = aspectY() + row * 20;
				if (mx >= x && mx < x + 18 && my >= y && my < y + 18) {
					tooltip.add(Component.literal(list[i].getName() + ": " + aspects(recipe).getAmount(list[i])));
					// Arcane costs are labelled as vis, the others as essentia.
					tooltip.add(Component.translatable(getRecipeType() == ARCANE
							? "jei.tc4modern.vis_base" : "jei.tc4modern.essentia"));
				}
			}
			// Hovering the bottom band, which includes the research line at 230, lists the
			// research names.
			if (my >= 226) {
				for (String key : research(recipe)) {
					if (!key.isEmpty()) {
						tooltip.add(ResearchProgress.name(key));
					}
				}
			}
		}

		// Draws text horizontally centred, shrunk to fit the category width
		static void centered(GuiGraphics g, Component text, int y, int color) {
			Font f = Minecraft.getInstance().font;
			// Text wider than 152 px is scaled down, e.g. width 200 gives 0.76; Math.max avoids
			// dividing by zero for empty text.
			float scale = Math.min(1F, 152F / Math.max(1, f.width(text)));
			g.pose().pushPose();
			// The pose is moved to the horizontal centre (x 80), so drawing at minus half the
			// width centres the text after scaling.
			g.pose().translate(80, y, 0);
			g.pose().scale(scale, scale, 1);
			g.drawString(f, text, -f.width(text) / 2, 0, color, false);
			g.pose().popPose();
		}
	}

	private static final class ArcaneCategory extends Category<ArcaneRecipes.Entry> {
		ArcaneCategory(IGuiHelper h) {
			super(ARCANE, "recipe.type.arcane", TC4Modern.TABLE_ITEM.get(), h);
		}

		@Override
		AspectList aspects(ArcaneRecipes.Entry r) {
			return r.cost();
		}

		@Override
		List<String> research(ArcaneRecipes.Entry r) {
			// Wand outputs derive research from the cap and rod read off the stack, plus SCEPTRE
			// for sceptres, rather than from the entry's own key.
			if (r.output().is(WandParts.WAND.get())) {
				ArrayList<String> list = new ArrayList<>(List.of(
						WandParts.cap(r.output()).research(), WandParts.rod(r.output()).research()));
				if (WandParts.isSceptre(r.output())) {
					list.add("SCEPTRE");
				}
				return list;
			}
			return List.of(r.research());
		}

		@Override
		public void setRecipe(IRecipeLayoutBuilder b, ArcaneRecipes.Entry r, IFocusGroup focus) {
			b.addOutputSlot(72, 32).addItemStack(r.output());
			// Ingredients are row-major with the recipe's width, placed on a 32 px grid from
			// (40,76); empty cells get no slot.
			for (int i = 0; i < r.ingredients().size(); i++) {
				if (!r.ingredients().get(i).isEmpty()) {
					b.addInputSlot(40 + (i % r.width()) * 32, 76 + (i / r.width()) * 32)
							.addIngredients(r.ingredients().get(i));
				}
			}
		}

		@Override
		public void draw(ArcaneRecipes.Entry r, IRecipeSlotsView s, GuiGraphics g, double x, double y) {
			RecipeBookBridge.background(g, 24, 0, 2, 32, 112, 15, 52, 52);
			RecipeBookBridge.background(g, 24, 0, 20, 12, 20, 3, 16, 16);
			super.draw(r, s, g, x, y);
		}
	}

	private static final class CrucibleCategory extends Category<CrucibleRecipe> {
		CrucibleCategory(IGuiHelper h) {
			super(CRUCIBLE, "recipe.type.crucible", item("crucible"), h);
		}

		@Override
		int aspectColumns() {
			return 3;
		}

		@Override
		int aspectY() {
			return 124;
		}

		@Override
		AspectList aspects(CrucibleRecipe r) {
			return r.aspects;
		}

		@Override
		List<String> research(CrucibleRecipe r) {
			return List.of(r.key);
		}

		@Override
		public void setRecipe(IRecipeLayoutBuilder b, CrucibleRecipe r, IFocusGroup focus) {
			b.addInputSlot(40, 64).addIngredients(r.catalyst);
			b.addOutputSlot(72, 32).addItemStack(r.getRecipeOutput());
		}

		@Override
		public void draw(CrucibleRecipe r, IRecipeSlotsView s, GuiGraphics g, double x, double y) {
			RecipeBookBridge.background(g, 24, 24, 0, 0, 0, 3, 56, 17);
			RecipeBookBridge.background(g, 24, 24, 0, 32, 0, 20, 56, 48);
			RecipeBookBridge.background(g, 24, 24, 21, 24, 100, 84, 11, 13);
			super.draw(r, s, g, x, y);
		}
	}

	private static final class InfusionCategory extends Category<InfusionDisplay> {
		InfusionCategory(IGuiHelper h) {
			super(INFUSION, "recipe.type.infusion", InfusionContent.MATRIX.get().asItem(), h);
		}

		@Override
		AspectList aspects(InfusionDisplay r) {
			return r.aspects();
		}

		@Override
		List<String> research(InfusionDisplay r) {
			return List.of(r.research());
		}

		@Override
		public void setRecipe(IRecipeLayoutBuilder b, InfusionDisplay r, IFocusGroup focus) {
			b.addInputSlot(72, 94).addItemStack(r.input());
			b.addOutputSlot(72, 28).addItemStack(r.output());
			// Components are laid out on a circle around the central input, starting at the top
			for (int i = 0; i < r.components().size(); i++) {
				// Components are spaced evenly on a radius-40 circle around (72,94); with four
				// they land at (72,54), (112,94), (72,134) and (32,94).
				double angle = -Math.PI / 2 + i * Math.PI * 2 / r.components().size();
				b.addInputSlot(72 + (int) (Math.cos(angle) * 40), 94 + (int) (Math.sin(angle) * 40))
						.addItemStacks(r.components().get(i));
			}
		}

		@Override
		public void draw(InfusionDisplay r, IRecipeSlotsView s, GuiGraphics g, double x, double y) {
			RecipeBookBridge.background(g, 24, 20, 0, 0, 0, 3, 56, 17);
			RecipeBookBridge.background(g, 24, 20, 0, 19, 200, 77, 60, 44);
			super.draw(r, s, g, x, y);
			// The header note is present only for enchantment displays.
			if (!r.note().getString().isEmpty()) {
				centered(g, r.note().copy().withStyle(ChatFormatting.DARK_PURPLE), 8, 0x685078);
			}
			if (r.xp() > 0) {
				centered(g, Component.translatable("jei.tc4modern.xp", r.xp()), 154, 0x48623A);
			}
			// Instability level is half the value capped at 5, e.g. 7 gives tc.inst.3 and 12 gives
			// tc.inst.5.
			centered(g, Component.translatable("tc.inst").append(" ")
					.append(Component.translatable("tc.inst." + Math.min(5, r.instability() / 2))), 214, 0x685078);
		}
	}
}
