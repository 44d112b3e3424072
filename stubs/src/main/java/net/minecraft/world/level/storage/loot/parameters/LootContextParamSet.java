// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSet (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The parameters a kind of loot context must and may have. */
public class LootContextParamSet {
    public final Set<LootContextParam<?>> required;
    public final Set<LootContextParam<?>> all;

    public LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        this.required = Set.copyOf(required);
        java.util.Set<LootContextParam<?>> both = new java.util.HashSet<>(required);
        both.addAll(optional);
        this.all = Set.copyOf(both);
    }

    public Set<LootContextParam<?>> getRequired() {
        return required;
    }

    public Set<LootContextParam<?>> getAllowed() {
        return all;
    }

    public boolean isAllowed(LootContextParam<?> param) {
        return all.contains(param);
    }
}
