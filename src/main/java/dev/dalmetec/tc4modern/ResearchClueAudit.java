package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.common.config.ConfigResearchData;

/**
 * Startup checks for the scan clues and the item triggers. Opt in with
 * {@code -Dtc4modern.researchClueAudit=true}: a modern eldritch block's report is
 * its block id with an aspect payload; the individual item triggers still map to
 * their original research keys. The server halts once the checks ran.
 */
@EventBusSubscriber(modid = "tc4modern")
final class ResearchClueAudit
{
    /**
     * The first failed check throws, so later checks don't run. Each pass is printed, so the log
     * shows how far the audit got.
     */
    static void check(boolean condition, String message)
    {
        if (!condition)
            throw new IllegalStateException("TC4_RESEARCH_CLUE FAIL " + message);
        System.out.println("TC4_RESEARCH_CLUE PASS " + message);
    }

    /** Whether scanning the item offers the research as a clue. */
    static boolean offers(String itemClue, String research)
    {
        // An item scan alone: no completed research, no entity, no aspects.
        return ResearchClues.candidates(Set.of(), null, itemClue, null).contains(research);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event)
    {
        // Off unless the system property is true, so a normal server start does nothing here.
        if (!Boolean.getBoolean("tc4modern.researchClueAudit"))
            return;

        try
        {
        // Research data must be loaded before candidates can find any research.
        ConfigResearchData.init();

        for (Block block : List.of(
            OuterContent.GLYPHED.get(), OuterDevices.TRAP.get()))
        {
            BlockState state = block.defaultBlockState();
            /* A scan of the modern eldritch block reports the whole block, by its
               id, with its aspect payload. */
            check(BlockAspectBridge.key(state).equals(
                BuiltInRegistries.BLOCK.getKey(block).toString())
                && !BlockAspectBridge.get(state, event.getServer().overworld())
                    .isEmpty(),
                "scanning " + BlockAspectBridge.key(state)
                + " gives its block id and aspects " + BlockAspectBridge.get(state,
                    event.getServer().overworld()));
        }

        for (String item : Set.of("tc4modern:focus_primal",
            "tc4modern:primordial_pearl", "tc4modern:crimson_banner",
            "tc4modern:quicksilver"))
            check(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(item)),
                "trigger item exists " + item);
        // Crusted opening is the negative case and must not reveal OUTERREV.
        check(offers("tc4modern:glyphed_stone", "OUTERREV")
            && offers("tc4modern:runed_stone", "OUTERREV")
            && !offers("tc4modern:crusted_opening", "OUTERREV"),
            "glyphed and runed stone (blockEldritch 5 and 10) reveal OUTERREV");
        check(offers("tc4modern:focus_primal", "ROD_primal_staff"),
            "the primal focus reveals ROD_primal_staff");
        check(offers("tc4modern:primordial_pearl", "PRIMPEARL")
            && offers("tc4modern:crimson_banner", "BANNERS")
            && offers("minecraft:bone", "BONEBOW")
            && offers("tc4modern:quicksilver", "JARBRAIN")
            && offers("minecraft:ender_pearl", "MIRROR")
            && offers("minecraft:red_wool", "TINYHAT"),
            "the other original item triggers still match");
        check(ResearchClues.candidates(Set.of(), "Thaumcraft.PrimalOrb", null, null)
            .contains("ROD_primal_staff"), "the primal orb entity trigger still matches");
        System.out.println("TC4_RESEARCH_CLUE ALL PASS");
        }
        finally
        {
            // Halts even when a check throws, so an audit run never leaves the server running.
            event.getServer().halt(false);
        }
    }
}
