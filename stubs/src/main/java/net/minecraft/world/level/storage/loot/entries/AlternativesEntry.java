// Stand-in for net.minecraft.world.level.storage.loot.entries.AlternativesEntry (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** An entry that yields what its first child able to run yields (silk touch before the normal drop, say). */
public class AlternativesEntry extends LootPoolEntryContainer {
    public static final MapCodec<AlternativesEntry> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.lazyInitialized(() -> LootPoolEntries.CODEC).listOf().fieldOf("children").forGetter(e -> e.children),
            standin.LootConditions.FIELD.forGetter(e -> e.conditions)
    ).apply(i, (children, conditions) -> {
        AlternativesEntry entry = new AlternativesEntry(children);
        entry.conditions = conditions;
        return entry;
    }));

    public final List<LootPoolEntryContainer> children;

    public AlternativesEntry(List<LootPoolEntryContainer> children) {
        this.children = List.copyOf(children);
    }

    public LootPoolEntryContainer chosen(LootContext context) {
        for (LootPoolEntryContainer child : children) {
            if (child.canRun(context)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public LootPoolEntryType getType() {
        return LootPoolEntries.ALTERNATIVES;
    }

    @Override
    public boolean canRun(LootContext context) {
        return super.canRun(context) && chosen(context) != null;
    }

    @Override
    public int getWeight(float luck) {
        // Minecraft's alternatives entry expands to its chosen child and rolls with that child's
        // weight and quality. This stub always counts 1, whatever child is chosen and whatever the
        // luck.
        return 1;
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
        LootPoolEntryContainer child = chosen(context);
        if (child != null) {
            child.createItemStack(output, context);
        }
    }
}
