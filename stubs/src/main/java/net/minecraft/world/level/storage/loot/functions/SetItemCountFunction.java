// Stand-in for net.minecraft.world.level.storage.loot.functions.SetItemCountFunction (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

/** Sets (or adds to) the stack's count, drawn from a number provider. */
public class SetItemCountFunction implements LootItemFunction {
    public static final MapCodec<SetItemCountFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NumberProviders.CODEC.fieldOf("count").forGetter(f -> f.value),
            Codec.BOOL.optionalFieldOf("add", false).forGetter(f -> f.add),
            standin.LootConditions.FIELD.forGetter(f -> f.conditions)
    ).apply(i, (value, add, conditions) -> {
        SetItemCountFunction function = new SetItemCountFunction(value, add);
        function.conditions = conditions;
        return function;
    }));

    public final NumberProvider value;
    public final boolean add;
    /** The function's {@code conditions}: the count is left alone unless they all pass. */
    public java.util.List<standin.LootConditions.Condition> conditions = java.util.List.of();

    public SetItemCountFunction(NumberProvider value, boolean add) {
        this.value = value;
        this.add = add;
    }

    /**
     * The builders here cannot attach conditions, so built functions keep the empty list.
     * Minecraft's builder can add them through when.
     */
    public static LootItemFunction.Builder setCount(NumberProvider value) {
        return () -> new SetItemCountFunction(value, false);
    }

    public static LootItemFunction.Builder setCount(NumberProvider value, boolean add) {
        return () -> new SetItemCountFunction(value, add);
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        if (!standin.LootConditions.all(conditions, context)) return stack;
        int count = value.getInt(context);
        stack.setCount(add ? stack.getCount() + count : count);
        return stack;
    }

    @Override
    public LootItemFunctionType getType() {
        return LootItemFunctionType.SET_COUNT;
    }
}
