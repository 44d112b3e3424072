// Part of the stand-in host (not Minecraft or NeoForge code): writes and reads item stack component patches as NBT,
// the way the game's component codecs do, for the components the mod's stacks carry.
package standin;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ItemComponentsNbt {
    private ItemComponentsNbt() {
    }

    /** Turns one component value into NBT and back. */
    public interface Io<T> {
        Tag save(T value, HolderLookup.Provider registries);

        T load(Tag tag, HolderLookup.Provider registries);
    }

    /** Every component that is saved, by its id. */
    public static final Map<String, Entry<?>> BY_NAME = new LinkedHashMap<>();

    public record Entry<T>(DataComponentType<T> type, Io<T> io) {
    }

    public static <T> void register(DataComponentType<T> type, Io<T> io) {
        BY_NAME.put(type.toString(), new Entry<>(type, io));
    }

    static {
        register(DataComponents.CUSTOM_DATA, io((v, r) -> v.copyTag(), (t, r) -> CustomData.of((CompoundTag) t)));
        register(DataComponents.MAX_STACK_SIZE, intIo());
        register(DataComponents.MAX_DAMAGE, intIo());
        register(DataComponents.DAMAGE, intIo());
        register(DataComponents.REPAIR_COST, intIo());
        // Only the plain text is written, and it loads back as a literal, so translated text and
        // styles are lost; the game stores the whole text component.
        register(DataComponents.CUSTOM_NAME, io((v, r) -> net.minecraft.nbt.StringTag.valueOf(v.getString()),
                (t, r) -> Component.literal(t.getAsString())));
        register(DataComponents.RARITY, io((v, r) -> net.minecraft.nbt.StringTag.valueOf(v.name().toLowerCase(Locale.ROOT)),
                (t, r) -> Rarity.valueOf(t.getAsString().toUpperCase(Locale.ROOT))));
        register(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, io((v, r) -> net.minecraft.nbt.ByteTag.valueOf(v),
                (t, r) -> ((net.minecraft.nbt.NumericTag) t).getAsByte() != 0));
        register(DataComponents.ENCHANTMENTS, io(ItemComponentsNbt::saveEnchantments, ItemComponentsNbt::loadEnchantments));
        register(DataComponents.STORED_ENCHANTMENTS, io(ItemComponentsNbt::saveEnchantments, ItemComponentsNbt::loadEnchantments));
        register(DataComponents.DYED_COLOR, io((v, r) -> {
            CompoundTag c = new CompoundTag();
            c.putInt("rgb", v.rgb());
            c.putBoolean("show_in_tooltip", v.showInTooltip());
            return c;
        }, (t, r) -> new DyedItemColor(((CompoundTag) t).getInt("rgb"), ((CompoundTag) t).getBoolean("show_in_tooltip"))));
        register(DataComponents.FOOD, io((v, r) -> {
            CompoundTag c = new CompoundTag();
            c.putInt("nutrition", v.nutrition());
            c.putFloat("saturation", v.saturation());
            c.putBoolean("can_always_eat", v.canAlwaysEat());
            c.putFloat("eat_seconds", v.eatSeconds());
            return c;
        }, (t, r) -> {
            CompoundTag c = (CompoundTag) t;
            // The food's conversion item and its effects are never written and always load back
            // empty; the game's codec keeps both.
            return new FoodProperties(c.getInt("nutrition"), c.getFloat("saturation"), c.getBoolean("can_always_eat"),
                    c.getFloat("eat_seconds"), Optional.empty(), List.of());
        }));
        register(DataComponents.CONTAINER, io((v, r) -> {
            ListTag list = new ListTag();
            for (int i = 0; i < v.getSlots(); i++) {
                ItemStack s = v.getStackInSlot(i);
                if (!s.isEmpty()) {
                    CompoundTag c = new CompoundTag();
                    c.putInt("slot", i);
                    c.put("item", s.save(r));
                    list.add(c);
                }
            }
            return list;
        }, (t, r) -> {
            ListTag list = (ListTag) t;
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                int slot = c.getInt("slot");
                while (items.size() <= slot) {
                    items.add(ItemStack.EMPTY);
                }
                items.set(slot, ItemStack.parseOptional(r, c.getCompound("item")));
            }
            return ItemContainerContents.fromItems(items);
        }));
        register(DataComponents.POTION_CONTENTS, io((v, r) -> {
            CompoundTag c = new CompoundTag();
            v.potion().ifPresent(p -> c.putString("potion", p.getRegisteredName()));
            v.customColor().ifPresent(col -> c.putInt("custom_color", col));
            ListTag effects = new ListTag();
            for (MobEffectInstance e : v.customEffects()) {
                effects.add(e.save());
            }
            if (!effects.isEmpty()) {
                c.put("custom_effects", effects);
            }
            return c;
        }, (t, r) -> {
            CompoundTag c = (CompoundTag) t;
            Optional<Holder<Potion>> potion = Optional.empty();
            if (c.contains("potion")) {
                potion = BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(c.getString("potion"))).map(h -> h);
            }
            Optional<Integer> color = c.contains("custom_color") ? Optional.of(c.getInt("custom_color")) : Optional.empty();
            List<MobEffectInstance> effects = new ArrayList<>();
            ListTag list = c.getList("custom_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
                if (e != null) {
                    effects.add(e);
                }
            }
            return new PotionContents(potion, color, effects);
        }));
        register(DataComponents.ATTRIBUTE_MODIFIERS, io((v, r) -> {
            ListTag list = new ListTag();
            for (ItemAttributeModifiers.Entry e : v.modifiers()) {
                CompoundTag c = new CompoundTag();
                c.putString("type", e.attribute().getRegisteredName());
                c.putString("id", e.modifier().id().toString());
                c.putDouble("amount", e.modifier().amount());
                // Operation and slot are written as upper-case enum names and read back with
                // valueOf, whereas the game's codec uses lower-case names such as add_value and
                // mainhand, so neither side can read the other's modifiers.
                c.putString("operation", e.modifier().operation().name());
                c.putString("slot", e.slot().name());
                list.add(c);
            }
            return list;
        }, (t, r) -> {
            ListTag list = (ListTag) t;
            ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                Optional<? extends Holder<Attribute>> attribute = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(c.getString("type")));
                if (attribute.isPresent()) {
                    b.add(attribute.get(), new AttributeModifier(ResourceLocation.parse(c.getString("id")), c.getDouble("amount"),
                            AttributeModifier.Operation.valueOf(c.getString("operation"))), EquipmentSlotGroup.valueOf(c.getString("slot")));
                }
            }
            // The show-in-tooltip flag is neither written nor read, so the rebuilt modifiers
            // always carry the builder's default.
            return b.build();
        }));
    }

    private static <T> Io<T> io(java.util.function.BiFunction<T, HolderLookup.Provider, Tag> save,
            java.util.function.BiFunction<Tag, HolderLookup.Provider, T> load) {
        return new Io<>() {
            @Override
            public Tag save(T value, HolderLookup.Provider registries) {
                return save.apply(value, registries);
            }

            @Override
            public T load(Tag tag, HolderLookup.Provider registries) {
                return load.apply(tag, registries);
            }
        };
    }

    private static Io<Integer> intIo() {
        return io((v, r) -> net.minecraft.nbt.IntTag.valueOf(v), (t, r) -> ((net.minecraft.nbt.NumericTag) t).getAsInt());
    }

    private static Tag saveEnchantments(ItemEnchantments value, HolderLookup.Provider registries) {
        CompoundTag levels = new CompoundTag();
        for (var e : value.entrySet()) {
            levels.putInt(e.getKey().getRegisteredName(), e.getIntValue());
        }
        CompoundTag c = new CompoundTag();
        c.put("levels", levels);
        if (!value.showInTooltip) {
            c.putBoolean("show_in_tooltip", false);
        }
        return c;
    }

    private static ItemEnchantments loadEnchantments(Tag tag, HolderLookup.Provider registries) {
        CompoundTag c = (CompoundTag) tag;
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.showInTooltip = !c.contains("show_in_tooltip") || c.getBoolean("show_in_tooltip");
        CompoundTag levels = c.getCompound("levels");
        if (registries != null) {
            HolderLookup.RegistryLookup<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
            for (String key : levels.getAllKeys()) {
                lookup.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(key)))
                        .ifPresent(h -> m.set(h, levels.getInt(key)));
            }
        }
        return m.toImmutable();
    }

    /** The patch as {@code {"minecraft:damage": 3, "!minecraft:food": {}}}, as the game writes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag save(DataComponentPatch patch, HolderLookup.Provider registries) {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entries().entrySet()) {
            Entry entry = BY_NAME.get(e.getKey().toString());
            // A component with no entry in BY_NAME is left out silently, here and when loading,
            // whereas the game writes and reads every persistent component of the patch.
            if (entry == null) {
                continue;
            }
            if (e.getValue().isPresent()) {
                out.put(e.getKey().toString(), entry.io().save(e.getValue().get(), registries));
            } else {
                out.put("!" + e.getKey(), new CompoundTag());
            }
        }
        return out;
    }

    public static DataComponentPatch load(CompoundTag tag, HolderLookup.Provider registries) {
        Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        for (String key : tag.getAllKeys()) {
            boolean removed = key.startsWith("!");
            String name = ResourceLocation.parse(removed ? key.substring(1) : key).toString();
            Entry<?> entry = BY_NAME.get(name);
            if (entry == null) {
                continue;
            }
            map.put(entry.type(), removed ? Optional.empty() : Optional.ofNullable(entry.io().load(tag.get(key), registries)));
        }
        return new DataComponentPatch(map);
    }
}
