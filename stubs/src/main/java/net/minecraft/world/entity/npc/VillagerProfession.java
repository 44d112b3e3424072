// Stand-in for net.minecraft.world.entity.npc.VillagerProfession (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
                                 ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, SoundEvent workSound) {
    /**
     * Accepts every point of interest; the game's accepts only those tagged as acquirable job
     * sites.
     */
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = poi -> true;
    public static final VillagerProfession NONE = register("none", poi -> false, poi -> false, null);
    /**
     * The game's cleric takes brewing stands; this one never matches a site.
     */
    public static final VillagerProfession CLERIC = register("cleric", poi -> false, poi -> false, null);
    public static final VillagerProfession NITWIT = register("nitwit", poi -> false, poi -> false, null);

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> held, Predicate<Holder<PoiType>> acquirable, SoundEvent sound) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name, held, acquirable, ImmutableSet.of(), ImmutableSet.of(), sound));
    }

    @Override
    public String toString() {
        return name;
    }
}
