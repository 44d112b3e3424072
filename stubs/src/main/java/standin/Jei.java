// Part of the stand-in host (not JEI code): runs JEI plugins' registration and answers their runtime queries.
package standin;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A small JEI: {@link #start} runs every plugin's registration steps in JEI's order and keeps what they register
 * (subtype interpreters, categories, recipes, catalysts, transfer handlers, click areas, extra ingredients), then
 * gives each plugin the runtime. Recipe lookups lay each recipe out through its category and match focuses against
 * the slots, comparing item stacks by item and subtype data as JEI does.
 */
public final class Jei implements IJeiRuntime, IRecipeManager, IRecipeTransferManager, IJeiHelpers, IGuiHelper,
        IFocusFactory, IRecipesGui, IRecipeTransferHandlerHelper {
    public static Jei instance;

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new IdentityHashMap<>();
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, Set<Object>> hidden = new HashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<Map.Entry<RecipeType<?>, IRecipeTransferHandler<?, ?>>> transferHandlers = new ArrayList<>();
    public final List<ClickArea> clickAreas = new ArrayList<>();
    public final List<ItemStack> extraItemStacks = new ArrayList<>();

    /** A click area on a container screen that opens recipe types. */
    public record ClickArea(Class<?> screenClass, int x, int y, int width, int height, List<RecipeType<?>> types) {
    }

    /** Makes every class annotated {@code @JeiPlugin} among the given ones and runs them. */
    public static Jei start(Collection<Class<?>> candidates) {
        List<IModPlugin> found = new ArrayList<>();
        for (Class<?> type : candidates) {
            if (type.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                try {
                    var constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    found.add((IModPlugin) constructor.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot make JEI plugin " + type.getName(), e);
                }
            }
        }
        return run(found);
    }

    /** Runs the registration steps of the given plugins, then hands them the runtime. */
    public static Jei run(List<IModPlugin> plugins) {
        Jei jei = new Jei();
        instance = jei;
        jei.plugins.addAll(plugins);
        ISubtypeRegistration subtypeRegistration = (item, interpreter) -> {
            if (jei.subtypes.putIfAbsent(item, interpreter) != null) {
                throw new IllegalArgumentException("An interpreter is already registered for this item: " + item);
            }
        };
        plugins.forEach(p -> p.registerItemSubtypes(subtypeRegistration));
        IExtraIngredientRegistration extras = new IExtraIngredientRegistration() {
            @Override
            public <V> void addExtraIngredients(IIngredientType<V> ingredientType, Collection<V> ingredients) {
                // Only item stacks are kept; extra ingredients of any other type are dropped
                // silently, whereas JEI keeps every registered ingredient type.
                for (V ingredient : ingredients) {
                    if (ingredient instanceof ItemStack stack) {
                        jei.extraItemStacks.add(stack.copy());
                    }
                }
            }

            @Override
            public void addExtraItemStacks(Collection<ItemStack> extraItemStacks) {
                addExtraIngredients(VanillaTypes.ITEM_STACK, extraItemStacks);
            }
        };
        plugins.forEach(p -> p.registerExtraIngredients(extras));
        // Crafting is the only category built in here, whereas JEI's own plugin also adds
        // smelting, blasting, smoking, stonecutting, anvil and other vanilla categories, so a type
        // such as RecipeTypes.SMELTING has no category unless a plugin registers one, and
        // addRecipes for it throws.
        jei.categories.put(RecipeTypes.CRAFTING, new CraftingCategory());
        IRecipeCategoryRegistration categoryRegistration = new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
                for (IRecipeCategory<?> category : recipeCategories) {
                    if (jei.categories.putIfAbsent(category.getRecipeType(), category) != null) {
                        throw new IllegalArgumentException("A RecipeCategory with type " + category.getRecipeType()
                                + " has already been registered");
                    }
                }
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return jei;
            }
        };
        plugins.forEach(p -> p.registerCategories(categoryRegistration));
        jei.addVanillaRecipes();
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            @Override
            public IJeiHelpers getJeiHelpers() {
                return jei;
            }

            @Override
            public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
                if (!jei.categories.containsKey(recipeType)) {
                    throw new IllegalStateException("No recipe category registered for " + recipeType);
                }
                jei.recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
            }
        };
        plugins.forEach(p -> p.registerRecipes(recipeRegistration));
        IRecipeTransferRegistration transferRegistration = new IRecipeTransferRegistration() {
            @Override
            public IJeiHelpers getJeiHelpers() {
                return jei;
            }

            @Override
            public IRecipeTransferHandlerHelper getTransferHelper() {
                return jei;
            }

            @Override
            public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(
                    IRecipeTransferHandler<C, R> handler, RecipeType<R> recipeType) {
                jei.transferHandlers.add(Map.entry(recipeType, handler));
            }
        };
        plugins.forEach(p -> p.registerRecipeTransferHandlers(transferRegistration));
        IRecipeCatalystRegistration catalystRegistration = new IRecipeCatalystRegistration() {
            @Override
            public IJeiHelpers getJeiHelpers() {
                return jei;
            }

            @Override
            public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
                for (RecipeType<?> type : recipeTypes) {
                    jei.catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(ingredient.copy());
                }
            }

            @Override
            public void addRecipeCatalyst(ItemLike ingredient, RecipeType<?>... recipeTypes) {
                addRecipeCatalyst(new ItemStack(ingredient), recipeTypes);
            }

            @Override
            public void addRecipeCatalysts(RecipeType<?> recipeType, ItemLike... ingredients) {
                for (ItemLike ingredient : ingredients) {
                    addRecipeCatalyst(ingredient, recipeType);
                }
            }
        };
        plugins.forEach(p -> p.registerRecipeCatalysts(catalystRegistration));
        IGuiHandlerRegistration guiRegistration = new IGuiHandlerRegistration() {
            @Override
            public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> guiContainerClass,
                    int xPos, int yPos, int width, int height, RecipeType<?>... recipeTypes) {
                jei.clickAreas.add(new ClickArea(guiContainerClass, xPos, yPos, width, height, List.of(recipeTypes)));
            }
        };
        plugins.forEach(p -> p.registerGuiHandlers(guiRegistration));
        plugins.forEach(p -> p.onRuntimeAvailable(jei));
        return jei;
    }

    /** The crafting recipes of the client's recipe manager, for JEI's own crafting category. */
    private void addVanillaRecipes() {
        Minecraft minecraft = Minecraft.getInstance();
        var manager = minecraft == null || minecraft.level == null ? null : minecraft.level.getRecipeManager();
        List<Object> crafting = recipes.computeIfAbsent(RecipeTypes.CRAFTING, t -> new ArrayList<>());
        if (manager != null) {
            crafting.addAll(manager.getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING));
        }
    }

    // ---- identity of ingredients ----

    /** JEI's unique id of an ingredient: the item id plus its subtype data when an interpreter is registered. */
    public String uid(Object ingredient, UidContext context) {
        if (ingredient instanceof ItemStack stack) {
            String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            ISubtypeInterpreter<ItemStack> interpreter = subtypes.get(stack.getItem());
            if (interpreter != null) {
                Object data = interpreter.getSubtypeData(stack, context);
                if (data != null && !"".equals(data)) {
                    return id + ":" + data;
                }
            }
            return id;
        }
        // Non-item ingredients are compared by their toString text, whereas JEI asks each
        // ingredient type's helper for the unique id.
        return String.valueOf(ingredient);
    }

    public static <T> ITypedIngredient<T> typed(IIngredientType<T> type, T ingredient) {
        return new ITypedIngredient<>() {
            @Override
            public IIngredientType<T> getType() {
                return type;
            }

            @Override
            public T getIngredient() {
                return ingredient;
            }

            @Override
            public String toString() {
                return String.valueOf(ingredient);
            }
        };
    }

    // ---- layouts ----

    /** A recipe slot: its role, place and the ingredients it shows. */
    public static class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        public final RecipeIngredientRole role;
        public final int x;
        public final int y;
        public final List<ITypedIngredient<?>> ingredients = new ArrayList<>();
        public String name;

        public Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> ingredientType, List<I> list) {
            for (I ingredient : list) {
                addIngredient(ingredientType, ingredient);
            }
            return this;
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> ingredientType, I ingredient) {
            if (ingredient != null && !(ingredient instanceof ItemStack stack && stack.isEmpty())) {
                ingredients.add(typed(ingredientType, ingredient));
            }
            return this;
        }

        @Override
        public IRecipeSlotBuilder addIngredients(Ingredient ingredient) {
            return addItemStacks(List.of(ingredient.getItems()));
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            return addIngredients(VanillaTypes.ITEM_STACK, itemStacks);
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
            return addIngredient(VanillaTypes.ITEM_STACK, itemStack);
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            this.name = slotName;
            return this;
        }

        @Override
        public Stream<ITypedIngredient<?>> getAllIngredients() {
            return ingredients.stream();
        }

        @Override
        public boolean isEmpty() {
            return ingredients.isEmpty();
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Optional<String> getSlotName() {
            return Optional.ofNullable(name);
        }
    }

    /** One recipe laid out by its category. */
    public static class Layout<R> implements IRecipeLayoutBuilder, IRecipeSlotsView, IRecipeLayoutDrawable<R> {
        public final IRecipeCategory<R> category;
        public final R recipe;
        public final List<Slot> slots = new ArrayList<>();
        public boolean shapeless;

        public Layout(IRecipeCategory<R> category, R recipe, IFocusGroup focuses) {
            this.category = category;
            this.recipe = recipe;
            category.setRecipe(this, recipe, focuses);
        }

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role, x, y);
            slots.add(slot);
            return slot;
        }

        @Override
        public IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role) {
            Slot slot = new Slot(role, -1, -1);
            slots.add(slot);
            return slot;
        }

        @Override
        public void setShapeless() {
            this.shapeless = true;
        }

        /**
         * The position is ignored, as this layout has no transfer button.
         */
        @Override
        public void moveRecipeTransferButton(int posX, int posY) {
        }

        @Override
        public List<IRecipeSlotView> getSlotViews() {
            return new ArrayList<>(slots);
        }

        @Override
        public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
            return slots.stream().filter(s -> s.role == role).map(s -> (IRecipeSlotView) s).toList();
        }

        @Override
        public Optional<IRecipeSlotView> findSlotByName(String slotName) {
            return slots.stream().filter(s -> slotName.equals(s.name)).map(s -> (IRecipeSlotView) s).findFirst();
        }

        @Override
        public IRecipeSlotsView getRecipeSlotsView() {
            return this;
        }

        @Override
        public R getRecipe() {
            return recipe;
        }

        @Override
        public IRecipeCategory<R> getRecipeCategory() {
            return category;
        }

        @Override
        public void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            category.draw(recipe, this, guiGraphics, mouseX, mouseY);
        }

        /** The tooltip lines the category gives at a point. */
        public List<FormattedText> tooltip(double mouseX, double mouseY) {
            List<FormattedText> lines = new ArrayList<>();
            category.getTooltip(new mezz.jei.api.gui.builder.ITooltipBuilder() {
                @Override
                public void add(FormattedText text) {
                    lines.add(text);
                }

                @Override
                public void addAll(Collection<? extends FormattedText> components) {
                    lines.addAll(components);
                }
            }, recipe, this, mouseX, mouseY);
            return lines;
        }
    }

    /** Whether a laid-out recipe has a slot in the focus's role (inputs also as catalysts) showing the focused ingredient. */
    public boolean matches(Layout<?> layout, IFocus<?> focus) {
        String want = uid(focus.getTypedValue().getIngredient(), UidContext.Recipe);
        for (Slot slot : layout.slots) {
            boolean roleMatches = slot.role == focus.getRole()
                    || focus.getRole() == RecipeIngredientRole.INPUT && slot.role == RecipeIngredientRole.CATALYST;
            if (roleMatches) {
                for (ITypedIngredient<?> ingredient : slot.ingredients) {
                    if (uid(ingredient.getIngredient(), UidContext.Recipe).equals(want)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- IJeiRuntime ----

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IRecipeTransferManager getRecipeTransferManager() {
        return this;
    }

    // ---- IJeiHelpers ----

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    // ---- IGuiHelper ----

    /** A drawable of a fixed size that draws nothing visible. */
    public record Blank(int width, int height, Object shows) implements IDrawable {
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
            if (shows instanceof ItemStack stack) {
                guiGraphics.renderFakeItem(stack, xOffset, yOffset);
            }
        }
    }

    @Override
    public <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient) {
        return new Blank(16, 16, ingredient);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack ingredient) {
        return createDrawableIngredient(VanillaTypes.ITEM_STACK, ingredient);
    }

    @Override
    public IDrawable createBlankDrawable(int width, int height) {
        return new Blank(width, height, null);
    }

    // ---- IFocusFactory ----

    /** A focus group: the given focuses. */
    public record Focuses(List<IFocus<?>> focuses) implements IFocusGroup {
        @Override
        public boolean isEmpty() {
            return focuses.isEmpty();
        }

        @Override
        public List<IFocus<?>> getAllFocuses() {
            return focuses;
        }

        @Override
        public Stream<IFocus<?>> getFocuses(RecipeIngredientRole role) {
            return focuses.stream().filter(f -> f.getRole() == role);
        }
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        ITypedIngredient<V> value = typed(ingredientType, ingredient);
        return new IFocus<>() {
            @Override
            public ITypedIngredient<V> getTypedValue() {
                return value;
            }

            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<IFocus<T>> checkedCast(IIngredientType<T> type) {
                return type == ingredientType ? Optional.of((IFocus<T>) (IFocus<?>) this) : Optional.empty();
            }
        };
    }

    @Override
    public IFocusGroup createFocusGroup(Collection<? extends IFocus<?>> focuses) {
        return new Focuses(List.copyOf(focuses));
    }

    @Override
    public IFocusGroup getEmptyFocusGroup() {
        return new Focuses(List.of());
    }

    // ---- IRecipeManager ----

    @Override
    @SuppressWarnings("unchecked")
    public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType) {
        Jei jei = this;
        return new IRecipeLookup<>() {
            List<IFocus<?>> focuses = List.of();
            boolean includeHidden;

            @Override
            public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> list) {
                this.focuses = List.copyOf(list);
                return this;
            }

            @Override
            public IRecipeLookup<R> includeHidden() {
                this.includeHidden = true;
                return this;
            }

            @Override
            public Stream<R> get() {
                IRecipeCategory<R> category = (IRecipeCategory<R>) categories.get(recipeType);
                List<R> all = (List<R>) (List<?>) recipes.getOrDefault(recipeType, List.of());
                Set<Object> hiddenHere = hidden.getOrDefault(recipeType, Set.of());
                return all.stream()
                        .filter(r -> includeHidden || !hiddenHere.contains(r))
                        .filter(r -> category == null || category.isHandled(r))
                        .filter(r -> {
                            if (focuses.isEmpty() || category == null) {
                                return true;
                            }
                            Layout<R> layout = new Layout<>(category, r, new Focuses(focuses));
                            return focuses.stream().anyMatch(f -> jei.matches(layout, f));
                        });
            }
        };
    }

    @Override
    public IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType) {
        List<ItemStack> list = catalysts.getOrDefault(recipeType, List.of());
        return new IRecipeCatalystLookup() {
            @Override
            public IRecipeCatalystLookup includeHidden() {
                // Catalysts can never be hidden here, so includeHidden changes nothing.
                return this;
            }

            @Override
            public Stream<ITypedIngredient<?>> get() {
                return list.stream().map(s -> typed(VanillaTypes.ITEM_STACK, s));
            }

            @Override
            public Stream<ItemStack> getItemStack() {
                return list.stream();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(recipeType);
        if (category == null) {
            throw new IllegalStateException("Unknown recipe type: " + recipeType);
        }
        return category;
    }

    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
            IFocusGroup focusGroup) {
        try {
            return Optional.of(new Layout<>(recipeCategory, recipe, focusGroup));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> list) {
        hidden.computeIfAbsent(recipeType, t -> new java.util.HashSet<>()).addAll(list);
    }

    @Override
    public <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> list) {
        hidden.getOrDefault(recipeType, new java.util.HashSet<>()).removeAll(list);
    }

    // ---- IRecipeTransferManager ----

    @Override
    @SuppressWarnings("unchecked")
    public <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(
            C container, IRecipeCategory<R> recipeCategory) {
        for (Map.Entry<RecipeType<?>, IRecipeTransferHandler<?, ?>> entry : transferHandlers) {
            IRecipeTransferHandler<?, ?> handler = entry.getValue();
            if (!entry.getKey().equals(recipeCategory.getRecipeType())) {
                continue;
            }
            var menuType = handler.getMenuType();
            boolean fits = menuType.isPresent() ? menuType.get() == container.getType()
                    : handler.getContainerClass().isInstance(container);
            if (fits) {
                return Optional.of((IRecipeTransferHandler<C, R>) handler);
            }
        }
        return Optional.empty();
    }

    // ---- IRecipeTransferHandlerHelper ----

    /** A transfer error: its type, message and the slots that could not be filled. */
    public record TransferError(IRecipeTransferError.Type type, Component message, List<IRecipeSlotView> missing)
            implements IRecipeTransferError {
        @Override
        public Type getType() {
            return type;
        }
    }

    @Override
    public IRecipeTransferError createInternalError() {
        return new TransferError(IRecipeTransferError.Type.INTERNAL, Component.empty(), List.of());
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, tooltipMessage, List.of());
    }

    @Override
    public IRecipeTransferError createUserErrorForMissingSlots(Component tooltipMessage,
            Collection<IRecipeSlotView> missingItemSlots) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, tooltipMessage, List.copyOf(missingItemSlots));
    }

    // ---- IRecipesGui ----

    /** JEI's recipe screen: the recipes shown, laid out by their category. */
    public static class RecipesGui extends Screen {
        public final List<Layout<?>> layouts;

        public RecipesGui(List<Layout<?>> layouts) {
            super(Component.translatable("jei.title"));
            this.layouts = layouts;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super.render(guiGraphics, mouseX, mouseY, partialTick);
            int y = 0;
            // Every layout is drawn, stacked downwards by its category's height, with no
            // background, paging or buttons, whereas JEI's recipe screen shows one page of recipes
            // at a time.
            for (Layout<?> layout : layouts) {
                guiGraphics.pose().pushPose();
                guiGraphics.pose().translate(0.0F, y, 0.0F);
                layout.drawRecipe(guiGraphics, mouseX, mouseY - y);
                guiGraphics.pose().popPose();
                y += layout.category.getHeight();
            }
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    @Override
    public void show(List<IFocus<?>> focuses) {
        List<Layout<?>> layouts = new ArrayList<>();
        for (RecipeType<?> type : categories.keySet()) {
            addLayouts(layouts, type, focuses);
        }
        // The screen opens even when no recipe matched, showing nothing, whereas JEI leaves the
        // current screen open when a focus has no recipes.
        Minecraft.getInstance().setScreen(new RecipesGui(layouts));
    }

    private <T> void addLayouts(List<Layout<?>> layouts, RecipeType<T> type, List<IFocus<?>> focuses) {
        IRecipeCategory<T> category = getRecipeCategory(type);
        createRecipeLookup(type).limitFocus(focuses).get().forEach(r -> layouts.add(new Layout<>(category, r, new Focuses(focuses))));
    }

    @Override
    public void showTypes(List<RecipeType<?>> recipeTypes) {
        List<Layout<?>> layouts = new ArrayList<>();
        for (RecipeType<?> type : recipeTypes) {
            addLayouts(layouts, type, List.of());
        }
        Minecraft.getInstance().setScreen(new RecipesGui(layouts));
    }

    @Override
    public <T> void showRecipes(IRecipeCategory<T> recipeCategory, List<T> list, List<IFocus<?>> focuses) {
        List<Layout<?>> layouts = new ArrayList<>();
        for (T recipe : list) {
            layouts.add(new Layout<>(recipeCategory, recipe, new Focuses(focuses)));
        }
        Minecraft.getInstance().setScreen(new RecipesGui(layouts));
    }

    // ---- JEI's own crafting category ----

    /** Crafting recipes: a 3×3 input grid (by the recipe's ingredient order) and the result. */
    public static class CraftingCategory implements IRecipeCategory<RecipeHolder<CraftingRecipe>> {
        @Override
        public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("gui.jei.category.craftingTable");
        }

        @Override
        public int getWidth() {
            return 116;
        }

        @Override
        public int getHeight() {
            return 54;
        }

        @Override
        public IDrawable getIcon() {
            // The icon draws nothing, whereas JEI shows a crafting table for this category.
            return new Blank(16, 16, null);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<CraftingRecipe> recipe, IFocusGroup focuses) {
            var ingredients = recipe.value().getIngredients();
            for (int i = 0; i < ingredients.size(); i++) {
                // Inputs are placed by list position in rows of three, so the ingredients of a
                // shaped recipe narrower than three columns wrap into the wrong cells, whereas JEI
                // lays shaped recipes out by their width and height. Shapeless recipes are never
                // marked as shapeless here.
                builder.addInputSlot(1 + i % 3 * 18, 1 + i / 3 * 18).addIngredients(ingredients.get(i));
            }
            Minecraft minecraft = Minecraft.getInstance();
            var access = minecraft.level != null ? minecraft.level.registryAccess() : null;
            builder.addOutputSlot(95, 19).addItemStack(recipe.value().getResultItem(access));
        }
    }
}
