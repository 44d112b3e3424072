/*
 * Builds a lazily filled, insertion-ordered table that maps item and block identifier strings to
 * aspect-name/amount pairs, and serves lookups and a count from it. get and size both call init
 * first, so the first query of either fills the whole table once. Entries in the own namespace are
 * stored directly under literal keys, some carrying a "#variant=N" suffix. Vanilla entries go
 * through put, which turns a legacy name plus metadata into a "minecraft:" id and fans the 32767
 * wildcard out into one key per variant for the colored and wood families.
 */
package thaumcraft.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ConfigAspects {
   /**
    * Keys are full id strings such as "minecraft:poppy" or "tc4modern:taint#variant=1", matched
    * exactly by get. Values are the Map.of maps passed in, so they cannot be modified. Putting an
    * existing key replaces its value but keeps its first insertion position.
    */
   private static final Map<String, Map<String, Integer>> TAGS = new LinkedHashMap<>();
   /**
    * Indexed by legacy color metadata 0 to 15, so meta 0 is white and meta 15 is black; put reads
    * it through floorMod(meta, 16).
    */
   private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
           "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
   /**
    * Indices 0 to 3 serve the legacy "log" and "leaves" names, 4 and 5 serve "log2" and "leaves2"
    * (offset by 4), and all six serve "planks" and "sapling".
    */
   private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};
   /**
    * Guards init so the table is filled only once.
    */
   private static boolean initialized;

   /**
    * Unknown ids give an empty immutable map rather than null, so callers can iterate the result
    * without a null check.
    */
   public static Map<String, Integer> get(String id) { init(); return TAGS.getOrDefault(id, Map.of()); }
   /**
    * Counts distinct keys after filling, so one wildcard wool entry adds sixteen to the count.
    */
   public static int size() { init(); return TAGS.size(); }

   public static void init() {
      // Later calls return here at once, so get and size stay cheap after the first query.
      if (initialized) {
         return;
      }
      // The flag is set before any entry is added, so a call that arrives while the fill is still
      // running returns immediately and sees a partial table.
      initialized = true;
      // Own blocks/items.
      TAGS.put("tc4modern:greatwood_leaves", Map.of("herba", 1));
      // Map.of throws IllegalArgumentException on a repeated aspect name, so each literal must
      // list an aspect only once.
      TAGS.put("tc4modern:greatwood_sapling", Map.of("herba", 2, "arbor", 1, "praecantatio", 1));
      TAGS.put("tc4modern:shimmerleaf", Map.of("herba", 2, "permutatio", 2, "praecantatio", 2));
      TAGS.put("tc4modern:arcane_stone", Map.of("terra", 1, "praecantatio", 1));
      TAGS.put("tc4modern:arcane_stone_bricks", Map.of("terra", 1, "praecantatio", 1));
      TAGS.put("tc4modern:arcane_stone_slab", Map.of("terra", 1, "praecantatio", 1));
      TAGS.put("tc4modern:arcane_stone_stairs", Map.of("terra", 1, "praecantatio", 1));
      TAGS.put("tc4modern:tainted_goo", Map.of("vitium", 3, "limus", 1));
      TAGS.put("tc4modern:tainted_tendril", Map.of("vitium", 2, "lucrum", 1, "fames", 1));
      TAGS.put("tc4modern:phial", Map.of("vacuos", 1));

      TAGS.put("tc4modern:copper_nugget",   Map.of("metallum", 1));
      TAGS.put("tc4modern:thaumium_nugget", Map.of("metallum", 1, "praecantatio", 1));
      // The variant suffix is part of the key string itself, so a lookup must pass the exact
      // "#variant=N" form to find these entries.
      TAGS.put("tc4modern:taint#variant=1", Map.of("terra", 1, "vitium", 3));
      TAGS.put("tc4modern:taint_fibres#variant=1", Map.of("herba", 1, "vitium", 1));
      TAGS.put("tc4modern:taint_fibres#variant=2", Map.of("herba", 1, "vitium", 1));
      TAGS.put("tc4modern:taint_fibres#variant=3", Map.of("bestia", 1, "herba", 1, "vitium", 2));
      TAGS.put("tc4modern:taint_fibres#variant=4", Map.of("bestia", 1, "herba", 1, "vitium", 2));
      TAGS.put("tc4modern:quicksilver_drop", Map.of("metallum", 1));
      TAGS.put("tc4modern:cinnabar_ore", Map.of("terra", 1, "metallum", 2, "permutatio", 2, "venenum", 1));
      TAGS.put("tc4modern:amber_ore", Map.of("terra", 1, "vinculum", 3, "vitreus", 2));
      TAGS.put("tc4modern:silverwood_log", Map.of("arbor", 3, "praecantatio", 1, "ordo", 1));
      TAGS.put("tc4modern:silverwood_leaves", Map.of("herba", 1));
      TAGS.put("tc4modern:silverwood_sapling", Map.of("herba", 2, "arbor", 1, "praecantatio", 1));
      TAGS.put("tc4modern:quicksilver", Map.of("metallum", 3, "venenum", 1, "permutatio", 2));
      TAGS.put("tc4modern:amber", Map.of("vinculum", 2, "vitreus", 2));
      // Adds four keys sharing one aspect list, from "tc4modern:beef_nugget" through
      // "tc4modern:fish_nugget".
      for (String meat : new String[]{"beef", "chicken", "pork", "fish"}) {
         TAGS.put("tc4modern:" + meat + "_nugget", Map.of("fames", 1));
      }
      // Each infused stone carries one terra plus three of its own element, except earth, whose
      // element is terra itself and which therefore gets terra 4.
      TAGS.put("tc4modern:air_infused_stone", Map.of("terra", 1, "aer", 3, "vitreus", 2));
      TAGS.put("tc4modern:fire_infused_stone", Map.of("terra", 1, "ignis", 3, "vitreus", 2));
      TAGS.put("tc4modern:water_infused_stone", Map.of("terra", 1, "aqua", 3, "vitreus", 2));
      TAGS.put("tc4modern:earth_infused_stone", Map.of("terra", 4, "vitreus", 2));
      TAGS.put("tc4modern:order_infused_stone", Map.of("terra", 1, "ordo", 3, "vitreus", 2));
      TAGS.put("tc4modern:entropy_infused_stone", Map.of("terra", 1, "perditio", 3, "vitreus", 2));
      TAGS.put("tc4modern:air_shard", Map.of("praecantatio", 1, "aer", 2, "vitreus", 1));
      TAGS.put("tc4modern:fire_shard", Map.of("praecantatio", 1, "ignis", 2, "vitreus", 1));
      TAGS.put("tc4modern:water_shard", Map.of("praecantatio", 1, "aqua", 2, "vitreus", 1));
      TAGS.put("tc4modern:earth_shard", Map.of("praecantatio", 1, "terra", 2, "vitreus", 1));
      TAGS.put("tc4modern:order_shard", Map.of("praecantatio", 1, "ordo", 2, "vitreus", 1));
      TAGS.put("tc4modern:entropy_shard", Map.of("praecantatio", 1, "perditio", 2, "vitreus", 1));

      // From here on, entries use legacy names and metadata, and put converts each one to a modern
      // key. Meta 0 picks the base variant and 32767 is the wildcard.
      put("stone", 0, Map.of("terra", 2));
      put("cobblestone", 0, Map.of("terra", 1, "perditio", 1));
      put("diamond", 0, Map.of("vitreus", 4, "lucrum", 4));
      put("emerald", 0, Map.of("vitreus", 4, "lucrum", 5));
      put("redstone", 0, Map.of("potentia", 2, "machina", 1));
      put("glowstone_dust", 0, Map.of("sensus", 1, "lux", 2));
      put("glowstone", 0, Map.of("sensus", 3, "lux", 10));
      put("iron_ore", 0, Map.of("terra", 1, "metallum", 3));
      put("deepslate_iron_ore", 0, Map.of("terra", 1, "metallum", 3));
      put("gold_ore", 0, Map.of("terra", 1, "metallum", 2, "lucrum", 1));
      put("deepslate_gold_ore", 0, Map.of("terra", 1, "metallum", 2, "lucrum", 1));
      put("diamond_ore", 0, Map.of("terra", 1, "lucrum", 3, "vitreus", 3));
      put("deepslate_diamond_ore", 0, Map.of("terra", 1, "lucrum", 3, "vitreus", 3));
      put("emerald_ore", 0, Map.of("terra", 1, "lucrum", 4, "vitreus", 3));
      put("deepslate_emerald_ore", 0, Map.of("terra", 1, "lucrum", 4, "vitreus", 3));
      put("lapis_ore", 0, Map.of("terra", 1, "sensus", 3));
      put("deepslate_lapis_ore", 0, Map.of("terra", 1, "sensus", 3));
      put("redstone_ore", 0, Map.of("terra", 1, "potentia", 2, "machina", 2));
      put("deepslate_redstone_ore", 0, Map.of("terra", 1, "potentia", 2, "machina", 2));
      put("lit_redstone_ore", 0, Map.of("terra", 1, "potentia", 3, "machina", 2));
      put("quartz", 0, Map.of("vitreus", 1, "potentia", 1));
      put("gold_nugget", 0, Map.of("metallum", 1));
      put("iron_ingot", 0, Map.of("metallum", 4));
      put("gold_ingot", 0, Map.of("metallum", 3, "lucrum", 2));
      put("coal_ore", 0, Map.of("terra", 1, "potentia", 2, "ignis", 1));
      // The wildcard collapses to meta 0, so only "minecraft:coal" is stored; charcoal would need
      // an explicit meta 1 entry.
      put("coal", 32767, Map.of("potentia", 2, "ignis", 2));
      put("bedrock", 0, Map.of("vacuos", 16, "perditio", 16, "terra", 16, "tenebrae", 16));
      // The wildcard gives "minecraft:dirt", and the next line adds "minecraft:podzol" separately
      // with its own aspects. Coarse dirt (meta 1) gets no entry.
      put("dirt", 32767, Map.of("terra", 2));
      put("dirt", 2, Map.of("terra", 1, "herba", 1));
      put("farmland", 32767, Map.of("terra", 1, "meto", 2));
      // Only "minecraft:sand" is stored; the meta 1 form, red sand, has no entry.
      put("sand", 32767, Map.of("terra", 1, "perditio", 1));
      put("grass", 0, Map.of("terra", 1, "herba", 1));
      put("clay_ball", 32767, Map.of("aqua", 1, "terra", 1));
      put("end_stone", 0, Map.of("terra", 1, "tenebrae", 1));
      put("gravel", 0, Map.of("terra", 2));
      put("mycelium", 0, Map.of("terra", 1, "herba", 1));
      put("clay", 32767, Map.of("terra", 3, "aqua", 3));
      put("hardened_clay", 32767, Map.of("terra", 4, "ignis", 1));
      // Expanded into sixteen keys, from "minecraft:white_terracotta" to
      // "minecraft:black_terracotta".
      put("stained_hardened_clay", 32767, Map.of("terra", 3, "ignis", 1, "sensus", 1));
      put("brick", 32767, Map.of("terra", 1, "ignis", 1));
      // The legacy names swap here: "netherbrick" becomes "minecraft:nether_brick", and
      // "nether_brick" on the line below becomes "minecraft:nether_bricks", so the two keys do not
      // collide.
      put("netherbrick", 32767, Map.of("ignis", 1));
      put("soul_sand", 32767, Map.of("terra", 1, "vinculum", 1, "spiritus", 1));
      put("netherrack", 32767, Map.of("terra", 2, "ignis", 1));
      put("nether_brick", 0, Map.of("terra", 2, "ignis", 1));
      put("glass", 32767, Map.of("vitreus", 1));
      // Fans out into sixteen "<color>_stained_glass" keys that all share one values map.
      put("stained_glass", 32767, Map.of("vitreus", 1));
      put("mossy_cobblestone", 32767, Map.of("terra", 1, "herba", 1, "praecantatio", 1));
      put("obsidian", 32767, Map.of("terra", 2, "ignis", 2, "tenebrae", 1));
      put("monster_egg", 32767, Map.of("terra", 2, "bestia", 1, "vinculum", 1));
      // Not part of the wildcard fan-out, so only "minecraft:stone_bricks" is stored. The mossy,
      // cracked and chiseled forms need explicit metas.
      put("stonebrick", 32767, Map.of("terra", 2));
      put("tallgrass", 32767, Map.of("herba", 1, "aer", 1));
      put("double_plant", 32767, Map.of("herba", 1, "aer", 1));
      put("waterlily", 32767, Map.of("herba", 2, "aqua", 1));
      put("deadbush", 32767, Map.of("herba", 1, "perditio", 1));
      put("vine", 32767, Map.of("herba", 1));
      put("wheat_seeds", 32767, Map.of("herba", 1));
      put("melon_seeds", 32767, Map.of("herba", 1));
      put("pumpkin_seeds", 32767, Map.of("herba", 1));
      put("melon", 32767, Map.of("fames", 1));
      put("nether_wart", 0, Map.of("herba", 1, "praecantatio", 1));
      // The wildcard becomes meta 0, so only "minecraft:poppy" receives these aspects.
      put("red_flower", 32767, Map.of("herba", 1, "victus", 1, "sensus", 1));
      put("yellow_flower", 32767, Map.of("herba", 1, "victus", 1, "sensus", 1));
      put("cactus", 0, Map.of("herba", 3, "aqua", 1, "perditio", 1));
      put("brown_mushroom", 0, Map.of("herba", 1, "tenebrae", 1, "terra", 1));
      put("red_mushroom", 0, Map.of("herba", 1, "tenebrae", 1, "ignis", 1));
      put("brown_mushroom_block", 32767, Map.of("herba", 2, "tenebrae", 1, "terra", 1));
      put("red_mushroom_block", 32767, Map.of("herba", 2, "tenebrae", 1, "ignis", 1));
      put("reeds", 0, Map.of("herba", 1, "aqua", 1, "aer", 1));
      put("wheat", 0, Map.of("messis", 2, "fames", 1));
      put("apple", 0, Map.of("messis", 2, "fames", 1));
      put("carrot", 0, Map.of("messis", 1, "fames", 1, "sensus", 1));
      put("potato", 0, Map.of("messis", 1, "fames", 1, "terra", 1));
      put("baked_potato", 0, Map.of("messis", 1, "fames", 2));
      put("poisonous_potato", 0, Map.of("messis", 1, "venenum", 2));
      put("pumpkin", 32767, Map.of("messis", 2));
      put("name_tag", 32767, Map.of("cognitio", 2, "bestia", 2));
      put("iron_horse_armor", 32767, Map.of("tutamen", 2, "bestia", 2));
      put("golden_horse_armor", 32767, Map.of("tutamen", 4, "bestia", 2));
      put("diamond_horse_armor", 32767, Map.of("tutamen", 6, "bestia", 2));
      put("fire", 32767, Map.of("ignis", 4));
      put("water", 32767, Map.of("aqua", 4));
      put("lava", 32767, Map.of("ignis", 3, "terra", 1));
      put("ice", 32767, Map.of("gelum", 4));
      put("packed_ice", 32767, Map.of("gelum", 3, "terra", 1));
      put("snowball", 32767, Map.of("gelum", 1));
      put("cookie", 32767, Map.of("fames", 1));
      put("potionitem", 0, Map.of("aqua", 1, "vitreus", 1));
      put("torch", 32767, Map.of("lux", 1));
      put("web", 32767, Map.of("vinculum", 2, "pannus", 1));
      put("flint", 32767, Map.of("terra", 1, "instrumentum", 1));
      put("string", 32767, Map.of("bestia", 1, "pannus", 1));
      put("slime_ball", 0, Map.of("limus", 2));
      put("leather", 32767, Map.of("pannus", 2, "bestia", 1, "tutamen", 1));
      put("rotten_flesh", 32767, Map.of("humanus", 1, "corpus", 2));
      put("feather", 32767, Map.of("volatus", 2, "aer", 1));
      put("bone", 32767, Map.of("mortuus", 2, "corpus", 1));
      put("egg", 32767, Map.of("limus", 1, "victus", 1, "bestia", 1));
      put("spider_eye", 32767, Map.of("sensus", 2, "bestia", 2, "venenum", 2));
      put("gunpowder", 32767, Map.of("ignis", 4, "perditio", 4));
      // Expanded into sixteen keys from "minecraft:white_wool" to "minecraft:black_wool".
      put("wool", 32767, Map.of("pannus", 4, "fabrico", 1));
      put("fish", 32767, Map.of("corpus", 3, "victus", 1, "aqua", 1));
      put("cooked_fish", 32767, Map.of("fabrico", 1, "corpus", 4, "fames", 3));
      put("chicken", 32767, Map.of("corpus", 3, "victus", 2, "bestia", 1));
      put("cooked_chicken", 32767, Map.of("fabrico", 1, "corpus", 4, "fames", 3));
      put("porkchop", 32767, Map.of("corpus", 3, "victus", 1, "bestia", 1));
      put("cooked_porkchop", 32767, Map.of("fabrico", 1, "corpus", 3, "fames", 3));
      put("beef", 32767, Map.of("corpus", 4, "victus", 2, "bestia", 1));
      put("cooked_beef", 32767, Map.of("fabrico", 1, "corpus", 4, "fames", 4));
      put("blaze_rod", 32767, Map.of("ignis", 4, "praecantatio", 2));
      put("saddle", 32767, Map.of("bestia", 2, "pannus", 3, "iter", 3));
      put("ender_pearl", 32767, Map.of("alienis", 4, "praecantatio", 2, "iter", 4));
      put("ghast_tear", 32767, Map.of("aqua", 1, "exanimis", 4, "spiritus", 4));
      put("skull", 0, Map.of("mortuus", 4, "spiritus", 4, "exanimis", 4));
      // Each meta names a different head, so meta 1 stores "minecraft:wither_skeleton_skull" and
      // meta 4 stores "minecraft:creeper_head".
      put("skull", 1, Map.of("mortuus", 4, "spiritus", 4, "exanimis", 4, "venenum", 4));
      put("skull", 2, Map.of("mortuus", 4, "spiritus", 4, "corpus", 4));
      put("skull", 3, Map.of("mortuus", 4, "spiritus", 4, "humanus", 4));
      put("skull", 4, Map.of("mortuus", 4, "spiritus", 4, "perditio", 2, "ignis", 2));
      // Each record name maps to "minecraft:music_disc_<suffix>", for example
      // "minecraft:music_disc_11".
      put("record_11", 0, Map.of("sensus", 4, "aer", 4, "lucrum", 4));
      put("record_13", 0, Map.of("sensus", 4, "aer", 4, "aqua", 4, "lucrum", 4));
      put("record_cat", 0, Map.of("sensus", 4, "aer", 4, "bestia", 4, "lucrum", 4));
      put("record_chirp", 0, Map.of("sensus", 4, "aer", 4, "terra", 4, "lucrum", 4));
      put("record_far", 0, Map.of("sensus", 4, "aer", 4, "alienis", 4, "lucrum", 4));
      put("record_mall", 0, Map.of("sensus", 4, "aer", 4, "humanus", 4, "lucrum", 4));
      put("record_mellohi", 0, Map.of("sensus", 4, "aer", 4, "fabrico", 4, "lucrum", 4));
      put("record_stal", 0, Map.of("sensus", 4, "aer", 4, "tenebrae", 4, "lucrum", 4));
      put("record_strad", 0, Map.of("sensus", 4, "aer", 4, "machina", 4, "lucrum", 4));
      put("record_ward", 0, Map.of("sensus", 4, "aer", 4, "praecantatio", 4, "lucrum", 4));
      put("record_blocks", 0, Map.of("sensus", 4, "aer", 4, "instrumentum", 4, "lucrum", 4));
      put("record_wait", 0, Map.of("sensus", 4, "aer", 4, "vinculum", 4, "lucrum", 4));
      put("nether_star", 0, Map.of("alienis", 8, "praecantatio", 8, "ordo", 8, "lux", 8));
      put("chainmail_helmet", 32767, Map.of("metallum", 8));
      put("chainmail_chestplate", 32767, Map.of("metallum", 12));
      put("chainmail_leggings", 32767, Map.of("metallum", 11));
      put("chainmail_boots", 32767, Map.of("metallum", 7));
      put("dragon_egg", 0, Map.of("alienis", 8, "bestia", 8, "praecantatio", 8));
      put("portal", 32767, Map.of("ignis", 4, "iter", 4));
      put("end_portal", 32767, Map.of("alienis", 4, "iter", 4));
      put("end_portal_frame", 32767, Map.of("alienis", 4, "machina", 4, "iter", 4));
      put("mob_spawner", 32767, Map.of("bestia", 4, "iter", 4, "exanimis", 4, "praecantatio", 4));
      put("bucket", 0, Map.of("metallum", 8, "vacuos", 1));
      put("cake", 0, Map.of("aqua", 4, "fames", 4, "victus", 4));
      put("crafting_table", 0, Map.of("fabrico", 4));
      put("anvil", 0, Map.of("metallum", 64, "fabrico", 2, "instrumentum", 2));
      put("tripwire_hook", 32767, Map.of("sensus", 1, "machina", 1, "vinculum", 1));
   }

   /** Register aspects for a vanilla item under its modern name. Legacy metadata is converted here; 32767 acts as a wildcard. */
   private static void put(String old, int meta, Map<String, Integer> values) {
      // For these five names the wildcard stands for all sixteen colors. Each recursive call
      // passes a concrete meta from 0 to 15, never 32767, so it skips this branch and ends in the
      // name switch. All sixteen keys share the same values map instance.
      if (meta == 32767 && (old.equals("wool") || old.equals("stained_hardened_clay") || old.equals("stained_glass") || old.equals("stained_glass_pane") || old.equals("carpet"))) {
         for (int i = 0; i < 16; i++) put(old, i, values);
         return;
      }
      // Wood wildcards fan out to four variants for log and leaves and six for planks and sapling,
      // so a wildcard "planks" entry writes oak_planks through dark_oak_planks. "log2" and
      // "leaves2" are not in this list, so their wildcard becomes meta 0, which is acacia.
      if (meta == 32767 && (old.equals("log") || old.equals("leaves") || old.equals("planks") || old.equals("sapling"))) {
         for (int i = 0; i < (old.equals("log") || old.equals("leaves") ? 4 : 6); i++) put(old, i, values);
         return;
      }
      // Any other wildcard becomes the base variant, so it produces one key, not several.
      if (meta == 32767) meta = 0;
      String path = switch (old) {
         // floorMod keeps the index inside 0 to 15 even for out-of-range metadata: meta 17 gives
         // "orange_carpet", and meta -1 gives 15, which is "black".
         case "wool", "carpet" -> COLORS[Math.floorMod(meta, 16)] + "_" + old;
         case "stained_hardened_clay" -> COLORS[Math.floorMod(meta, 16)] + "_terracotta";
         case "stained_glass", "stained_glass_pane" -> COLORS[Math.floorMod(meta, 16)] + "_" + old;
         case "log" -> WOODS[Math.floorMod(meta, 4)] + "_log";
         // The offset of 4 reaches the last two woods, so meta 0 gives "acacia_log" and meta 1
         // gives "dark_oak_log".
         case "log2" -> WOODS[4 + Math.floorMod(meta, 2)] + "_log";
         case "leaves" -> WOODS[Math.floorMod(meta, 4)] + "_leaves";
         case "leaves2" -> WOODS[4 + Math.floorMod(meta, 2)] + "_leaves";
         case "planks", "sapling" -> WOODS[Math.floorMod(meta, 6)] + "_" + old;
         case "grass" -> "grass_block";
         // Meta 2 gives podzol, meta 1 gives coarse dirt, and every other meta, including the
         // collapsed wildcard, gives plain dirt.
         case "dirt" -> meta == 2 ? "podzol" : meta == 1 ? "coarse_dirt" : "dirt";
         case "sand" -> meta == 1 ? "red_sand" : "sand";
         case "reeds" -> "sugar_cane";
         case "waterlily" -> "lily_pad";
         case "deadbush" -> "dead_bush";
         case "web" -> "cobweb";
         case "mob_spawner" -> "spawner";
         case "portal" -> "nether_portal";
         case "potionitem" -> "potion";
         // Legacy meta 0 is the dead shrub, but minecraft:dead_bush is written by "deadbush", so
         // meta 0 (and the wildcard) gives "short_grass"; meta 2 is "fern".
         case "tallgrass" -> meta == 2 ? "fern" : "short_grass";
         // Six tall plants. Meta 6 wraps to "sunflower".
         case "double_plant" -> new String[]{"sunflower", "lilac", "tall_grass", "large_fern", "rose_bush", "peony"}[Math.floorMod(meta, 6)];
         // Metas 0 to 5 pick infested stone variants in this order, and a wildcard lands on
         // "infested_stone".
         case "monster_egg" -> new String[]{"infested_stone", "infested_cobblestone", "infested_stone_bricks", "infested_mossy_stone_bricks", "infested_cracked_stone_bricks", "infested_chiseled_stone_bricks"}[Math.floorMod(meta, 6)];
         case "hardened_clay" -> "terracotta";
         case "snow_layer" -> "snow";
         case "snow" -> "snow_block";
         case "lit_pumpkin" -> "jack_o_lantern";
         case "melon_block" -> "melon";
         case "melon" -> "melon_slice";
         case "speckled_melon" -> "glistering_melon_slice";
         case "netherbrick" -> "nether_brick";
         case "nether_brick" -> "nether_bricks";
         case "nether_wart" -> "nether_wart";
         case "golden_rail" -> "powered_rail";
         case "brick_block" -> "bricks";
         // Meta 1 gives the chiseled block, meta 2 gives the pillar, and any other meta gives the
         // plain quartz block.
         case "quartz_block" -> meta == 1 ? "chiseled_quartz_block" : meta == 2 ? "quartz_pillar" : "quartz_block";
         case "stonebrick" -> new String[]{"stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks"}[Math.floorMod(meta, 4)];
         case "yellow_flower" -> "dandelion";
         // Nine flower names, with wrap-around at meta 9 back to "poppy".
         case "red_flower" -> new String[]{"poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy"}[Math.floorMod(meta, 9)];
         // Meta 1 gives "salmon" and meta 3 gives "pufferfish". The wildcard "fish" entry
         // collapses to "cod".
         case "fish" -> new String[]{"cod", "salmon", "tropical_fish", "pufferfish"}[Math.floorMod(meta, 4)];
         case "cooked_fish" -> meta == 1 ? "cooked_salmon" : "cooked_cod";
         // Five heads, so meta 3 traces to "player_head" and meta 5 would wrap to
         // "skeleton_skull".
         case "skull" -> new String[]{"skeleton_skull", "wither_skeleton_skull", "zombie_head", "player_head", "creeper_head"}[Math.floorMod(meta, 5)];
         // Legacy dye metadata runs in reverse color order, so meta 4 gives "lapis_lazuli" and
         // meta 15 gives "bone_meal".
         case "dye" -> new String[]{"ink_sac", "red_dye", "green_dye", "cocoa_beans", "lapis_lazuli", "purple_dye", "cyan_dye", "light_gray_dye", "gray_dye", "pink_dye", "lime_dye", "yellow_dye", "light_blue_dye", "magenta_dye", "orange_dye", "bone_meal"}[Math.floorMod(meta, 16)];
         case "coal" -> meta == 1 ? "charcoal" : "coal";
         // Still and flowing forms share one key, so whichever of the two is put last sets the
         // aspects for "minecraft:water".
         case "water", "flowing_water" -> "water";
         case "lava", "flowing_lava" -> "lava";
         // Strips the "record_" prefix, so "record_mall" becomes "music_disc_mall".
         case "record_11", "record_13", "record_cat", "record_chirp", "record_far", "record_mall", "record_mellohi", "record_stal", "record_strad", "record_ward", "record_blocks", "record_wait" -> "music_disc_" + old.substring("record_".length());
         // Names without a case pass through unchanged, e.g. "cactus" stays "minecraft:cactus".
         default -> old;
      };
      // Every converted name goes into the "minecraft" namespace. ResourceLocation throws on a
      // path holding characters it does not allow, which would stop init partway through.
      ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
      // Stored under the string form, for example "minecraft:cobweb", which is the key get
      // expects. A second put for the same key replaces the earlier aspects.
      TAGS.put(id.toString(), values);
   }
}
