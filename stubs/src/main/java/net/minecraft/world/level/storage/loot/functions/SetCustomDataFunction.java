// Stand-in for net.minecraft.world.level.storage.loot.functions.SetCustomDataFunction (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.LootContext;

/** Merges a compound tag into the stack's custom data. */
public class SetCustomDataFunction implements LootItemFunction {
    /** A compound tag as a plain JSON-like object (numbers, strings, lists and nested objects). */
    public static final Codec<CompoundTag> TAG_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(input, ops));
        }

        @Override
        public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = read(input, ops);
            return tag instanceof CompoundTag compound ? DataResult.success(Pair.of(compound, ops.empty()))
                    : DataResult.error(() -> "Not a compound: " + input);
        }
    };
    /**
     * Here "tag" is read as a JSON object through TAG_CODEC. Minecraft reads this field as an SNBT
     * string.
     */
    public static final MapCodec<SetCustomDataFunction> CODEC = TAG_CODEC.fieldOf("tag")
            .xmap(SetCustomDataFunction::new, f -> f.tag);

    public final CompoundTag tag;

    public SetCustomDataFunction(CompoundTag tag) {
        this.tag = tag;
    }

    public static LootItemFunction.Builder setCustomData(CompoundTag tag) {
        return () -> new SetCustomDataFunction(tag.copy());
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        // Conditions are never checked before merging here. In Minecraft this function is
        // conditional and leaves the stack alone when they fail.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.merge(tag));
        return stack;
    }

    @Override
    public LootItemFunctionType getType() {
        return LootItemFunctionType.SET_CUSTOM_DATA;
    }

    static <T> T write(Tag tag, DynamicOps<T> ops) {
        if (tag instanceof CompoundTag compound) {
            java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
            for (String key : compound.getAllKeys()) map.put(ops.createString(key), write(compound.get(key), ops));
            return ops.createMap(map);
        }
        if (tag instanceof ListTag list) {
            List<T> out = new ArrayList<>();
            for (Tag t : list) out.add(write(t, ops));
            return ops.createList(out.stream());
        }
        if (tag instanceof StringTag) return ops.createString(tag.getAsString());
        if (tag instanceof DoubleTag d) return ops.createDouble(d.getAsDouble());
        if (tag instanceof ByteTag b) return ops.createByte(b.getAsByte());
        if (tag instanceof NumericTag n) return ops.createInt(n.getAsInt());
        return ops.createString(tag.getAsString());
    }

    /**
     * Numbers come back only as IntTag or DoubleTag, and write turns other numeric tags into ints,
     * so long, float and short types are lost.
     */
    static <T> Tag read(T value, DynamicOps<T> ops) {
        DataResult<String> string = ops.getStringValue(value);
        if (string.result().isPresent()) return StringTag.valueOf(string.result().get());
        DataResult<Number> number = ops.getNumberValue(value);
        if (number.result().isPresent()) {
            Number n = number.result().get();
            return n.doubleValue() == Math.rint(n.doubleValue()) && Math.abs(n.doubleValue()) < Integer.MAX_VALUE
                    ? IntTag.valueOf(n.intValue()) : DoubleTag.valueOf(n.doubleValue());
        }
        if (ops.getMap(value).result().isPresent()) {
            CompoundTag out = new CompoundTag();
            ops.getMapValues(value).result().ifPresent(entries -> entries.forEach(p ->
                    ops.getStringValue(p.getFirst()).result().ifPresent(k -> out.put(k, read(p.getSecond(), ops)))));
            return out;
        }
        ListTag list = new ListTag();
        ops.getStream(value).result().ifPresent((Stream<T> s) -> s.forEach(t -> list.add(read(t, ops))));
        return list;
    }
}
