// Stand-in for net.minecraft.util.random.WeightedRandomList (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;

/** A list whose entries are picked at random in proportion to their weights. */
public class WeightedRandomList<E extends WeightedEntry> {
    public final int totalWeight;
    public final List<E> items;

    public WeightedRandomList(List<? extends E> items) {
        this.items = List.copyOf(items);
        // Sums in int, so a too-large total wraps around; Minecraft sums in long and throws when
        // the total exceeds Integer.MAX_VALUE.
        this.totalWeight = this.items.stream().mapToInt(e -> e.getWeight().asInt()).sum();
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create() {
        return new WeightedRandomList<>(List.of());
    }

    @SafeVarargs
    public static <E extends WeightedEntry> WeightedRandomList<E> create(E... items) {
        return new WeightedRandomList<>(List.of(items));
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int pick = random.nextInt(totalWeight);
        for (E item : items) {
            pick -= item.getWeight().asInt();
            if (pick < 0) return Optional.of(item);
        }
        return Optional.empty();
    }

    public List<E> unwrap() {
        return items;
    }

    public static <E extends WeightedEntry> Codec<WeightedRandomList<E>> codec(Codec<E> elementCodec) {
        return elementCodec.listOf().xmap(WeightedRandomList::create, WeightedRandomList::unwrap);
    }
}
