package thaumcraft.api.aspects;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A mutable map of aspects to amounts, used for item and entity aspects, recipe costs, container
 * contents, node vis and a player's knowledge pools. Entries keep their insertion order, and an
 * entry may hold 0: for knowledge, an aspect with 0 points is still a discovered aspect. The
 * builder methods return the list itself so callers can chain them.
 */
public class AspectList {
    /** Key under which the list is saved: a list of {key: tag, amount: int} compounds. */
    private static final String NBT_KEY = "Aspects";

    public LinkedHashMap<Aspect, Integer> aspects = new LinkedHashMap<>();

    public AspectList() {
    }

    /** A deep copy: the entries are copied, the aspects themselves are shared constants. */
    public AspectList copy() {
        AspectList out = new AspectList();
        out.aspects.putAll(aspects);
        return out;
    }

    /** Number of distinct aspects, including ones held at 0. */
    public int size() {
        return aspects.size();
    }

    /** Total of all amounts. */
    public int visSize() {
        int total = 0;
        for (int amount : aspects.values()) total += amount;
        return total;
    }

    /** The aspects in insertion order. */
    public Aspect[] getAspects() {
        return aspects.keySet().toArray(new Aspect[0]);
    }

    /** The aspects ordered alphabetically by tag, for stable display. */
    public Aspect[] getAspectsSorted() {
        Aspect[] out = getAspects();
        Arrays.sort(out, Comparator.comparing(Aspect::getTag));
        return out;
    }

    /** The aspects from the largest amount to the smallest; equal amounts keep insertion order. */
    public Aspect[] getAspectsSortedAmount() {
        Aspect[] out = getAspects();
        Arrays.sort(out, Comparator.comparingInt((Aspect a) -> aspects.get(a)).reversed());
        return out;
    }

    /** The amount held, 0 when the aspect is absent. */
    public int getAmount(Aspect aspect) {
        Integer amount = aspects.get(aspect);
        return amount == null ? 0 : amount;
    }

    /**
     * Adds to the amount already held; an absent aspect enters with the given amount, even 0. A
     * null aspect is ignored so that lookups of unknown tags drop out instead of failing.
     */
    public AspectList add(Aspect aspect, int amount) {
        if (aspect != null) aspects.put(aspect, getAmount(aspect) + amount);
        return this;
    }

    /** Adds every entry of another list. */
    public AspectList add(AspectList other) {
        if (other != null) for (Map.Entry<Aspect, Integer> e : other.aspects.entrySet()) add(e.getKey(), e.getValue());
        return this;
    }

    /**
     * Keeps the larger of the amount held and the given amount, instead of summing: rules that
     * each say "this thing is at least N of an aspect" then do not stack up.
     */
    public AspectList merge(Aspect aspect, int amount) {
        if (aspect != null) {
            Integer held = aspects.get(aspect);
            if (held == null || amount > held) aspects.put(aspect, amount);
        }
        return this;
    }

    /**
     * Takes an amount away and drops the entry once nothing is left; removing from an absent
     * aspect changes nothing.
     */
    public AspectList remove(Aspect aspect, int amount) {
        Integer held = aspects.get(aspect);
        if (held == null) return this;
        if (held - amount <= 0) aspects.remove(aspect);
        else aspects.put(aspect, held - amount);
        return this;
    }

    /** Drops the entry whatever its amount. */
    public AspectList remove(Aspect aspect) {
        aspects.remove(aspect);
        return this;
    }

    /**
     * Takes an amount away but keeps the entry, at 0 at the least: a node or buffer that runs dry
     * still knows which aspects it holds.
     */
    public void reduce(Aspect aspect, int amount) {
        Integer held = aspects.get(aspect);
        if (held != null) aspects.put(aspect, Math.max(0, held - amount));
    }

    /**
     * Replaces the contents with the "Aspects" list of the tag. Entries with an unknown tag are
     * skipped; a tag without the list leaves this list empty.
     */
    public void readFromNBT(CompoundTag tag) {
        aspects.clear();
        ListTag list = tag.getList(NBT_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            Aspect aspect = Aspect.getAspect(entry.getString("key"));
            if (aspect != null) add(aspect, entry.getInt("amount"));
        }
    }

    /** Writes every entry, zeros included, as the tag's "Aspects" list. */
    public void writeToNBT(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Aspect, Integer> e : aspects.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", e.getKey().getTag());
            entry.putInt("amount", e.getValue());
            list.add(entry);
        }
        tag.put(NBT_KEY, list);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<Aspect, Integer> e : aspects.entrySet()) {
            if (out.length() > 1) out.append(", ");
            out.append(e.getKey().getTag()).append('=').append(e.getValue());
        }
        return out.append('}').toString();
    }
}
