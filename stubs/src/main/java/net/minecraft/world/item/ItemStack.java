// Stand-in for net.minecraft.world.item.ItemStack (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import standin.ItemComponentsNbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A count of one item with its data components. The components start as a copy of the item's defaults; the patch
 * is what differs from them.
 */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Stacks on the wire, empty allowed: written as their saved NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
            buf -> {
                // Unlike Minecraft, whose codec writes a count, the item and the component patch
                // directly, this stub sends the stack's saved NBT, and any tag that is not a
                // compound reads back as EMPTY.
                Tag tag = buf.readNbt();
                return tag instanceof CompoundTag c ? parseOptional(buf.registryAccess(), c) : EMPTY;
            });
    /**
     * In Minecraft this codec rejects empty stacks on both write and read; here it is the optional
     * codec, so empty stacks pass through without error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    public int count;
    public final Item item;
    public final Map<DataComponentType<?>, Object> components;
    public int popTime;

    private ItemStack(Void empty) {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        applyComponents(patch);
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int increment) {
        setCount(count + increment);
    }

    public void shrink(int decrement) {
        grow(-decrement);
    }

    public void limitSize(int maxSize) {
        if (!isEmpty() && getCount() > maxSize) {
            setCount(maxSize);
        }
    }

    /** Shrinks this stack and, unless the entity is a creative player, also the count really used. */
    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.getAbilities().instabuild)) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        copy.popTime = popTime;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack transmuteCopy(ItemLike item, int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = new ItemStack(item, count);
        out.applyComponents(getComponentsPatch());
        return out;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component and returns its previous value; a null value removes it. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (value == null) {
            return (T) components.remove(type);
        }
        return (T) components.put(type, value);
    }

    public <T, U> T update(DataComponentType<T> type, T defaultValue, U updateContext, BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, defaultValue), updateContext));
    }

    public <T> T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> updater) {
        T value = getOrDefault(type, defaultValue);
        return set(type, updater.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    /** The components that differ from the item's defaults (removed ones included). */
    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) {
            return DataComponentPatch.EMPTY;
        }
        Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (!Objects.equals(item.components.get(e.getKey()), e.getValue())) {
                patch.put(e.getKey(), Optional.of(e.getValue()));
            }
        }
        for (DataComponentType<?> type : item.components.keySet()) {
            if (!components.containsKey(type)) {
                patch.put(type, Optional.empty());
            }
        }
        return new DataComponentPatch(patch);
    }

    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entries().entrySet()) {
            if (e.getValue().isPresent()) {
                components.put(e.getKey(), e.getValue().get());
            } else {
                components.remove(e.getKey());
            }
        }
    }

    // ---- comparisons ----

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Item> item) {
        return getItem() == item.value();
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(getItem().builtInRegistryHolder());
    }

    public static boolean matches(ItemStack stack, ItemStack other) {
        if (stack == other) {
            return true;
        }
        return stack.getCount() == other.getCount() && isSameItemSameComponents(stack, other);
    }

    public static boolean isSameItem(ItemStack stack, ItemStack other) {
        return stack.is(other.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack stack, ItemStack other) {
        if (!stack.is(other.getItem())) {
            return false;
        }
        return stack.isEmpty() && other.isEmpty() || stack.components.equals(other.components);
    }

    // ---- damage ----

    public boolean isDamageableItem() {
        // Unlike Minecraft, this stub ignores the unbreakable component, so an unbreakable stack
        // with both damage components still counts as damageable and wears in hurtAndBreak.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /**
     * Wears the stack by {@code amount} (reduced by Unbreaking); when it reaches its durability it breaks: the count
     * drops by one and {@code onBreak} runs. Creative players take no damage.
     */
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        if (!isDamageableItem()) {
            return;
        }
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        int dealt = amount > 0 ? net.minecraft.world.item.enchantment.EnchantmentHelper.processDurabilityChange(level, this, amount) : amount;
        if (dealt <= 0 && amount > 0) {
            return;
        }
        int damage = getDamageValue() + dealt;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel server) {
            // In Minecraft the break callback makes the entity react to the item broken in the
            // given slot; here it does nothing and the slot is ignored, so only the count drops.
            hurtAndBreak(amount, server, entity, broken -> {
            });
        }
    }

    // ---- use, delegated to the item ----

    public InteractionResult useOn(UseOnContext context) {
        // Minecraft first refuses use in adventure mode where placing is not allowed and awards
        // the item-used stat on success; this stub only calls the item.
        return getItem().useOn(context);
    }

    public InteractionResult onItemUseFirst(UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity livingEntity) {
        return getItem().finishUsingItem(this, level, livingEntity);
    }

    public void releaseUsing(Level level, LivingEntity livingEntity, int timeLeft) {
        getItem().releaseUsing(this, level, livingEntity, timeLeft);
    }

    public void onUseTick(Level level, LivingEntity livingEntity, int count) {
        getItem().onUseTick(level, livingEntity, this, count);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity entity, InteractionHand usedHand) {
        return getItem().interactLivingEntity(this, player, entity, usedHand);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int inventorySlot, boolean isCurrentItem) {
        if (popTime > 0) {
            --popTime;
        }
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, inventorySlot, isCurrentItem);
        }
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        // The amount is ignored here; Minecraft also awards the player the item-crafted stat by
        // that amount.
        getItem().onCraftedBy(this, level, player);
    }

    public boolean hurtEnemy(LivingEntity enemy, Player attacker) {
        // Minecraft awards the attacker the item-used stat when the item reports a hit; this stub
        // does not.
        return getItem().hurtEnemy(this, enemy, attacker);
    }

    public void postHurtEnemy(LivingEntity enemy, Player attacker) {
        getItem().postHurtEnemy(this, enemy, attacker);
    }

    public void mineBlock(Level level, BlockState state, net.minecraft.core.BlockPos pos, Player player) {
        getItem().mineBlock(this, level, state, pos, player);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public boolean canPerformAction(net.neoforged.neoforge.common.ItemAbility ability) {
        return getItem().canPerformAction(this, ability);
    }

    public boolean doesSneakBypassUse(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, Player player) {
        return isEmpty() || getItem().doesSneakBypassUse(this, level, pos, player);
    }

    public boolean canEquip(EquipmentSlot armorType, LivingEntity entity) {
        return getItem().canEquip(this, armorType, entity);
    }

    public FoodProperties getFoodProperties(LivingEntity entity) {
        return getItem().getFoodProperties(this, entity);
    }

    /** Furnace burn time in ticks: the item's own value, else the vanilla fuel list (0 for no fuel). */
    public int getBurnTime(RecipeType<?> recipeType) {
        if (isEmpty()) {
            return 0;
        }
        // Unlike NeoForge, no fuel burn-time event is posted, and any negative own value, not just
        // -1, falls back to Fuels.burnTime.
        int own = getItem().getBurnTime(this, recipeType);
        return own >= 0 ? own : standin.Fuels.burnTime(this);
    }

    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    public boolean hasCraftingRemainingItem() {
        return getItem().hasCraftingRemainingItem(this);
    }

    public int getEntityLifespan(Level level) {
        return getItem().getEntityLifespan(this, level);
    }

    /** The modifiers the stack gives: its own component when it has entries, else the item's defaults. */
    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers own = getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // NeoForge passes this result through its attribute-modifier event so listeners can change
        // it; this stub returns it unchanged.
        return own.modifiers().isEmpty() ? getItem().getDefaultAttributeModifiers() : own;
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    public void forEachModifier(EquipmentSlotGroup slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    public EquipmentSlot getEquipmentSlot() {
        return getItem().getEquipmentSlot(this);
    }

    public boolean useOnRelease() {
        return getItem() instanceof CrossbowItem;
    }

    public boolean isItemEnabled(FeatureFlagSet enabledFlags) {
        // Always true here; Minecraft checks the item against the enabled feature flags.
        return true;
    }

    // ---- enchantments ----

    public boolean isEnchantable() {
        if (!getItem().isEnchantable(this)) {
            return false;
        }
        ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && enchantments.isEmpty();
    }

    public boolean isEnchanted() {
        ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Minecraft's enchant writes the stored enchantments of an enchanted book; this stub
        // always writes the ENCHANTMENTS component.
        update(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY, e -> {
            ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(e);
            mutable.upgrade(enchantment, level);
            return mutable.toImmutable();
        });
    }

    public ItemEnchantments getTagEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getTagEnchantments().getLevel(enchantment);
    }

    public int getEnchantmentValue() {
        return getItem().getEnchantmentValue(this);
    }

    public boolean hasFoil() {
        Boolean override = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return override != null ? override : getItem().isFoil(this);
    }

    public Rarity getRarity() {
        Rarity rarity = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (!isEnchanted()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    // ---- names and tooltips ----

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Minecraft also italicises a custom name, colours the brackets by rarity and attaches a
        // hover that shows the item; this stub returns plain text.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    /** The name line and what the item adds in {@link Item#appendHoverText}, then the tooltip event's changes. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Minecraft's tooltip adds much more: a rarity-coloured name, component lines such as
        // enchantments and attribute modifiers, and advanced-mode details; here only the name and
        // the item's own lines come before the event.
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    // ---- NBT ----

    /** Writes {@code {id, count, components}}; fails for an empty stack. */
    public Tag save(HolderLookup.Provider levelRegistryAccess) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return save(levelRegistryAccess, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider levelRegistryAccess, Tag outputTag) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = (CompoundTag) outputTag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag patch = ItemComponentsNbt.save(getComponentsPatch(), levelRegistryAccess);
        if (!patch.isEmpty()) {
            tag.put("components", patch);
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider levelRegistryAccess) {
        return isEmpty() ? new CompoundTag() : save(levelRegistryAccess, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider lookupProvider, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        if (c.contains("components")) {
            stack.applyComponents(ItemComponentsNbt.load(c.getCompound("components"), lookupProvider));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider lookupProvider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(lookupProvider, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
