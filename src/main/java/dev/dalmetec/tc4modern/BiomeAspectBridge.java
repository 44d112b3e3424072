/*
 * Turns a biome into a list of legacy-style type names by testing it against common "c" namespace
 * biome tags. Two extra names are then added: WATER is derived from earlier matches, and FROZEN
 * comes from the biome's base temperature. The list can be empty when no tag matches and the
 * temperature is 0 or above.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class BiomeAspectBridge {
   /**
    * Each key is the type name put in the result, and each value is a tag path under the "c"
    * namespace. CONIFEROUS uses a nested path.
    */
   private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("MAGICAL", "is_magical"), Map.entry("OCEAN", "is_ocean"), Map.entry("RIVER", "is_river"), Map.entry("WET", "is_wet"), Map.entry("HOT", "is_hot"), Map.entry("DESERT", "is_desert"), Map.entry("NETHER", "is_nether"), Map.entry("MESA", "is_badlands"), Map.entry("DENSE", "is_dense_vegetation"), Map.entry("SNOWY", "is_snowy"), Map.entry("COLD", "is_cold"), Map.entry("MUSHROOM", "is_mushroom"), Map.entry("CONIFEROUS", "is_tree/coniferous"), Map.entry("FOREST", "is_forest"), Map.entry("SANDY", "is_sandy"), Map.entry("BEACH", "is_beach"), Map.entry("SAVANNA", "is_savanna"), Map.entry("MOUNTAIN", "is_mountain"), Map.entry("HILLS", "is_hill"), Map.entry("PLAINS", "is_plains"), Map.entry("DRY", "is_dry"), Map.entry("SPARSE", "is_sparse_vegetation"), Map.entry("SWAMP", "is_swamp"), Map.entry("WASTELAND", "is_wasteland"), Map.entry("JUNGLE", "is_jungle"), Map.entry("LUSH", "is_lush"), Map.entry("END", "is_end"), Map.entry("SPOOKY", "is_spooky"), Map.entry("DEAD", "is_dead"));

   public static List<String> types(Holder<Biome> biome) {
      List<String> result = new ArrayList<>();
      // Sorted by type name so the result order is stable.
      TYPES.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach((type) -> {
         if (biome.is(TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("c", type.getValue())))) {
            result.add(type.getKey());
         }

      });
      // WATER has no tag of its own and appears only when OCEAN or RIVER matched. This check must
      // therefore come after the tag loop.
      if (result.contains("OCEAN") || result.contains("RIVER")) {
         result.add("WATER");
      }

      // FROZEN is appended last, after WATER, so these two are not in the sorted order of the
      // tag-based names.
      if (biome.value().getBaseTemperature() < 0.0F) {
         result.add("FROZEN");
      }

      return result;
   }
}
