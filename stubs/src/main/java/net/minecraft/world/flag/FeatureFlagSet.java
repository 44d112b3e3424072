// Stand-in for net.minecraft.world.flag.FeatureFlagSet (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.flag;

import java.util.Set;
import java.util.TreeSet;

/** A set of experimental feature flags by name; the stand-in enables all content anyway. */
public class FeatureFlagSet {
    public Set<String> flags;

    public FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }

    public boolean isEmpty() {
        return flags.isEmpty();
    }

    public FeatureFlagSet join(FeatureFlagSet other) {
        Set<String> all = new TreeSet<>(flags);
        all.addAll(other.flags);
        return new FeatureFlagSet(all);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FeatureFlagSet f && flags.equals(f.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + new TreeSet<>(flags);
    }
}
