/*
 * Client tick handler that, when the tc4modern.researchTooltipAudit system property is true, waits
 * 40 ticks with a player in a level, calls ConfigResearchData.init(), opens a non-pausing screen,
 * screenshots it at tick 60 and stops the client at tick 65. The screen draws four research
 * browser tooltips, each against a different set of completed keys. It rebuilds that key set from
 * every research category on each frame, so it shows whatever research is registered when it
 * draws.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.bus.api.SubscribeEvent;

import thaumcraft.common.config.ConfigResearchData;

@net.neoforged.fml.common.EventBusSubscriber(modid = "tc4modern", value = net.neoforged.api.distmarker.Dist.CLIENT)
final class ResearchTooltipAudit {
    /**
     * Counts client ticks since a player and level first existed; it is static and never reset, so
     * each milestone below fires once per run.
     */
    static int ticks;

    static final class Board extends net.minecraft.client.gui.screens.Screen {
        Board() { super(net.minecraft.network.chat.Component.literal("tooltips")); }
        @Override public boolean isPauseScreen() { return false; }

        @Override
        public void render(net.minecraft.client.gui.GuiGraphics gui, int mx, int my, float f) {
            gui.fill(0, 0, width, height, 0xFF3A2A4A);

            var all = new java.util.HashSet<String>();
            for (var category : thaumcraft.api.research.ResearchCategories.researchCategories.values()) {
                all.addAll(category.research.keySet());
            }
            // Prefers ICHORCLOTH_ARMOR. Otherwise it takes the alphabetically first registered key
            // worth more than 2 warp in ResearchWarp, so ADVANCEDGOLEM (5) wins if it is
            // registered. It falls back to ELDRITCHMINOR when no key qualifies.
            var warpKey = all.contains("ICHORCLOTH_ARMOR")
                    ? "ICHORCLOTH_ARMOR"
                    : all.stream().filter(k -> ResearchWarp.amount(k) > 2).sorted().findFirst().orElse("ELDRITCHMINOR");
            var inv = minecraft.player.getInventory();

            var w = thaumcraft.api.research.ResearchCategories.getResearch(warpKey);
            // The completed set is every key except the one shown.
            var done = new java.util.HashSet<>(all);
            done.remove(warpKey);
            ResearchBrowserTooltip.render(gui, font, w, done, inv, 10, 20);

            var g = thaumcraft.api.research.ResearchCategories.getResearch("GOGGLES");
            var d2 = new java.util.HashSet<>(all);
            d2.remove("GOGGLES");
            ResearchBrowserTooltip.render(gui, font, g, d2, inv, 10, 90);

            // nothing researched yet
            ResearchBrowserTooltip.render(gui, font,
                thaumcraft.api.research.ResearchCategories.getResearch("INFUSION"),
                java.util.Set.of(), inv, 10, 170);

            // every research already done
            var t = thaumcraft.api.research.ResearchCategories.getResearch("THAUMIUM");
            ResearchBrowserTooltip.render(gui, font, t, all, inv, 200, 20);
        }
    }

    @SubscribeEvent
    static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.researchTooltipAudit")) return;
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        if (ticks == 40) { ConfigResearchData.init(); mc.setScreen(new Board()); }
        if (ticks == 60) LiquidDeathAudit.shot(mc, "research-tooltips.png");
        if (ticks == 65) { System.out.println("TC4_RESEARCH_TOOLTIP shot taken"); mc.stop(); }
    }
}
