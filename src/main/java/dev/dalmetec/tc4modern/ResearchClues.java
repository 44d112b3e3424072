/*
 * Finds lost or hidden research whose item, entity or aspect triggers match a scan, and marks one
 * of them as a revealed clue. candidates filters every research category by those triggers and by
 * the player's completed set; revealClue picks one match at random, records it with an "@" prefix
 * in the player's persistent knowledge, and sends its key to the client. Research that is
 * completed or already revealed is never offered again, because candidates skips both forms of the
 * key.
 */
package dev.dalmetec.tc4modern;

import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;

/**
 * Research clues from scans: scanning an entity, an item or aspects can reveal a
 * related lost or hidden research that is not known yet.
 */
public final class ResearchClues
{
    private ResearchClues()
    {}

    /** Reveal one still-unknown obscure research and tell the client which clue to draw. */
    public static void revealClue(ServerPlayer player, String entity, String item, AspectList aspects)
    {
        var data = player.getPersistentData();
        // The same set receives the new "@" entry and is then written back whole.
        Set<String> completed = ResearchProgress.completed(data);
        java.util.List<String> clues = candidates(completed, entity, item, aspects);

        // With no match nothing is saved or sent.
        if (clues.isEmpty())
            return;

        // Uniform pick; with three candidates nextInt(3) chooses index 0, 1 or 2.
        String clue = clues.get(player.getRandom().nextInt(clues.size()));
        // The "@" prefix marks a revealed clue apart from a completed research.
        completed.add("@" + clue);

        ListTag saved = new ListTag();
        // Sorting gives the saved list a stable order.
        completed.stream().sorted().forEach(key -> saved.add(StringTag.valueOf(key)));
        // getCompound yields an empty compound when the key is absent, so it is stored again below
        // to persist a fresh one.
        var knowledge = data.getCompound("tc4modern_knowledge");
        // Replaces the whole Research list with the updated set.
        knowledge.put("Research", saved);
        data.put("tc4modern_knowledge", knowledge);
        PacketDistributor.sendToPlayer(player, new ResearchCluePayload(clue));
    }

    /** Whether an item scan is a research's trigger, by the item's registry id. */
    static boolean matchesItemTrigger(String research, String item)
    {
        // A null item never matches, so entity- and aspect-only scans fall through to the other
        // checks.
        if (item == null)
            return false;
        return switch (research)
        {
            case "PRIMPEARL" -> item.equals("tc4modern:primordial_pearl");
            case "OUTERREV" -> item.equals("tc4modern:glyphed_stone")
                || item.equals("tc4modern:runed_stone");
            case "BANNERS" -> item.equals("tc4modern:crimson_banner");
            // Either a bow or a bone reveals this research.
            case "BONEBOW" -> item.equals("minecraft:bow") || item.equals("minecraft:bone");
            case "JARBRAIN" -> item.equals("tc4modern:quicksilver");
            case "MIRROR" -> switch (item)
            {
                case "minecraft:ender_pearl", "minecraft:nether_portal",
                    "minecraft:end_portal", "minecraft:end_portal_frame" -> true;
                default -> false;
            };
            // Four research keys share one trigger: any of the 16 coloured wools, e.g.
            // minecraft:red_wool.
            case "TINYHAT", "TINYGLASSES", "TINYBOWTIE", "TINYFEZ" ->
                item.startsWith("minecraft:") && Set.of("white", "orange", "magenta",
                    "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan",
                    "purple", "blue", "brown", "green", "red", "black")
                        .stream().anyMatch(color -> item.equals("minecraft:" + color
                            + "_wool"));
            case "ROD_primal_staff" -> item.equals("tc4modern:focus_primal");
            default -> false;
        };
    }

    /** Obscure researches revealed by aspect triggers alone. */
    public static java.util.List<String> aspectCandidates(Set<String> completed, AspectList aspects)
    {
        return candidates(completed, null, null, aspects);
    }

    /** Obscure researches touched by one revealed scan, entity, item, or aspect trigger. */
    public static java.util.List<String> candidates(Set<String> completed,
        String entity, String item, AspectList aspects)
    {
        java.util.ArrayList<String> clues = new java.util.ArrayList<>();

        // Only lost or hidden research with a non-empty cost qualifies, skipping keys held plain
        // or with "@".
        for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
            for (ResearchItem candidate : category.research.values())
                if (candidate.tags != null && candidate.tags.size() != 0
                    && (candidate.isLost() || candidate.isHidden())
                    && !completed.contains(candidate.key)
                    && !completed.contains("@" + candidate.key))
                {
                    // Item triggers are checked first; the else-if adds each key at most once even
                    // if an entity or aspect also matches.
                    if (matchesItemTrigger(candidate.key, item))
                        clues.add(candidate.key);
                    else if ((entity != null && candidate.getEntityTriggers() != null
                        && java.util.Arrays.asList(candidate.getEntityTriggers())
                            .contains(entity))
                        || (aspects != null && candidate.getAspectTriggers() != null
                        && java.util.Arrays.stream(candidate.getAspectTriggers())
                            .anyMatch(aspect -> aspects.getAmount(aspect) > 0)))
                        clues.add(candidate.key);
                }

        // Keys come in category iteration order and may be empty.
        return clues;
    }
}
