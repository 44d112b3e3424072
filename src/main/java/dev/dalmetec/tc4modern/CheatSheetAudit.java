/*
 * When the JVM property tc4modern.cheatSheetAudit is true, this checks the Thaumonomicon cheat
 * sheet once the server has started. It checks the config flag, the item's place in the creative
 * tab and its rarity and name. It then checks that using it on a fake player completes every
 * research and discovers every aspect, and that disabling the option hides it and makes it do
 * nothing. Finally it checks that opening the ordinary book adds the missing siblings of a
 * completed research. All of these steps share the fake player's persistent data, so they must run
 * in order, with resets between them. The finally block halts the server whether the checks pass
 * or throw.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.events.CommandThaumcraft;

@EventBusSubscriber(modid = "tc4modern")
final class CheatSheetAudit {
    /**
     * A failure throws out of started, which skips the remaining checks, but the server halt in
     * finally still runs.
     */
    static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException("TC4_CHEAT_SHEET FAIL " + text);
        System.out.println("TC4_CHEAT_SHEET PASS " + text);
    }

    /**
     * This collects every stack that ModCreativeTab.fill offers, ignoring visibility. It is called
     * again after the config changes, so it reflects the current setting.
     */
    static List<ItemStack> tab() {
        var out = new ArrayList<ItemStack>();
        ModCreativeTab.fill((stack, visibility) -> out.add(stack));
        return out;
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("tc4modern.cheatSheetAudit")) return;
        var server = event.getServer();
        try {
            check(ResearchConfig.cheatSheet(), "actual TOML enables allow_cheat_sheet");
            var level = server.overworld();
            // Research progress and knowledge are read from and written to this fake player's
            // persistent data.
            var player = FakePlayerFactory.getMinecraft(level);
            var data = player.getPersistentData();
            ConfigResearchData.init();
            // all is the total number of research entries across every category, counted after
            // ConfigResearchData.init.
            int all = ResearchCategories.researchCategories.values()
                    .stream().mapToInt(c -> c.research.size()).sum();

            var items = tab();
            // Both indices start at -1. If the book were missing, cheat == book + 1 would need
            // cheat == 0, which book >= 0 already rules out.
            int book = -1, cheat = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).is(TC4Modern.THAUMONOMICON.get())) book = i;
                if (items.get(i).is(TC4Modern.THAUMONOMICON_CHEAT.get())) cheat = i;
            }
            check(book >= 0 && cheat == book + 1,
                    "creative tab lists the cheat sheet right after the book while enabled");
            var stack = new ItemStack(TC4Modern.THAUMONOMICON_CHEAT.get());
            check(stack.getRarity() == Rarity.EPIC
                            && new ItemStack(TC4Modern.THAUMONOMICON.get()).getRarity() == Rarity.UNCOMMON
                            && stack.getHoverName().getString().equals(
                            new ItemStack(TC4Modern.THAUMONOMICON.get()).getHoverName().getString()),
                    "cheat sheet keeps the book name with epic rarity, the book is uncommon");

            // Research is reset first, so before is below all and the count of undiscovered
            // aspects is nonzero, which keeps the later checks from passing trivially.
            CommandThaumcraft.resetResearch(data);
            var knowledge = ResearchKnowledge.load(data);
            int undiscovered = 0;
            for (var aspect : Aspect.aspects.values())
                if (!knowledge.hasDiscoveredAspect("current", aspect)) undiscovered++;
            int before = ResearchProgress.completed(data).size();
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
            int after = ResearchProgress.completed(data).size();
            check(before < all && after == all,
                    "enabled cheat sheet completes every research (" + before + " -> " + after + " of " + all + ")");
            knowledge = ResearchKnowledge.load(data);
            boolean aspects = true;
            for (var aspect : Aspect.aspects.values())
                aspects &= knowledge.hasDiscoveredAspect("current", aspect);
            check(undiscovered > 0 && aspects,
                    "enabled cheat sheet discovers all " + undiscovered + " missing aspects");
            // granted is an effectively final copy for the lambda. Primal aspects are left out of
            // the 50-point check.
            var granted = knowledge;
            check(Aspect.aspects.values().stream().filter(a -> !a.isPrimal())
                            .allMatch(a -> granted.getAspectPoolFor("current", a) >= 50),
                    "each previously undiscovered aspect receives the original 50 points");

            // The option is turned off in memory, and then the tab and the item's behaviour are
            // checked again on freshly reset research.
            ResearchConfig.CHEAT_SHEET.set(false);
            check(tab().stream().noneMatch(s -> s.is(TC4Modern.THAUMONOMICON_CHEAT.get())),
                    "disabled option hides the cheat sheet from the creative tab");
            CommandThaumcraft.resetResearch(data);
            before = ResearchProgress.completed(data).size();
            stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
            check(ResearchProgress.completed(data).size() == before,
                    "disabled cheat sheet behaves like the ordinary book");

            // Pick a research whose siblings all exist and none of them unlock automatically
            ResearchItem withSibling = null;
            // withSibling == null keeps the first match. Every sibling must exist and none may
            // unlock automatically, so only the book's repair can add them.
            for (var category : ResearchCategories.researchCategories.values())
                for (var entry : category.research.values())
                    if (withSibling == null && entry.siblings != null && entry.siblings.length > 0
                            && !entry.isAutoUnlock()
                            && Arrays.stream(entry.siblings).noneMatch(key -> {
                        var sibling = ResearchCategories.getResearch(key);
                        return sibling == null || sibling.isAutoUnlock();
                    }))
                        withSibling = entry;
            // If none is found, this check throws before withSibling.key is dereferenced below.
            check(withSibling != null, "found research with siblings: " + (withSibling == null
                    ? "none" : withSibling.key + " -> " + String.join(",", withSibling.siblings)));
            // Only the parent key is added, so missing must be true before the book is opened.
            ResearchProgress.add(data, withSibling.key);
            var done = ResearchProgress.completed(data);
            boolean missing = Arrays.stream(withSibling.siblings).noneMatch(done::contains);
            var book2 = new ItemStack(TC4Modern.THAUMONOMICON.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, book2);
            book2.getItem().use(level, player, InteractionHand.MAIN_HAND);
            done = ResearchProgress.completed(data);
            check(missing && Arrays.stream(withSibling.siblings).allMatch(done::contains),
                    "opening the book repairs missing siblings of completed research");

            // The option is turned back on and the fake player's research is reset. The ALL PASS
            // line prints only if every check above passed.
            ResearchConfig.CHEAT_SHEET.set(true);
            CommandThaumcraft.resetResearch(data);
            System.out.println("TC4_CHEAT_SHEET ALL PASS original cheat sheet, creative entry and book sibling repair");
        } finally {
            // halt(false) runs on success and on failure, and a thrown check still propagates
            // after it.
            server.halt(false);
        }
    }
}
