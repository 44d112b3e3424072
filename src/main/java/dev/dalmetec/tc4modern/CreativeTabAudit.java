/*
 * Runs a one-time client check of the mod's creative tab when the system property
 * tc4modern.creativeTabAuditOnly is true, waiting until the title screen is up with no loading
 * overlay. It checks that registered items are in the tab, that the tab follows
 * ModCreativeTab.rank order, and that names and inventory models resolve. It also writes item,
 * block and tab rows to a TSV file with a language-named copy. The finally block stops the game
 * whether the checks pass or fail.
 */
package dev.dalmetec.tc4modern;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

// @formatter:off
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class CreativeTabAudit {
  /**
   * Set before the work starts, so a failing run does not repeat on later ticks.
   */
  static boolean done;

  static void check(boolean ok, String failure) {
    if (!ok) throw new IllegalStateException("TC4_CREATIVE FAIL " + failure);
    System.out.println("TC4_CREATIVE PASS " + failure);
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    if (!Boolean.getBoolean("tc4modern.creativeTabAuditOnly") || done) return;
    var mc = Minecraft.getInstance();
    // A missing overlay means resource loading has finished, so models and translations can be
    // read.
    if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null) return;
    done = true;
    try {
      var rows = new ArrayList<String>();
      var tab = CheatSheetAudit.tab();
      for (var item : BuiltInRegistries.ITEM) {
        var id = BuiltInRegistries.ITEM.getKey(item);
        if (!id.getNamespace().equals("tc4modern")) continue;
        var stack = new ItemStack(item);
        // Each ITEM row holds the path, description key, shown name and whether the tab has the
        // item.
        rows.add("ITEM\t" + id.getPath() + "\t" + stack.getDescriptionId() + "\t"
            + stack.getHoverName().getString() + "\t"
            + tab.stream().anyMatch(entry -> entry.is(item)));
      }
      for (var block : BuiltInRegistries.BLOCK) {
        var id = BuiltInRegistries.BLOCK.getKey(block);
        if (!id.getNamespace().equals("tc4modern")) continue;
        rows.add("BLOCK\t" + id.getPath() + "\t" + BuiltInRegistries.ITEM.getKey(block.asItem()));
      }
      // These four items need not appear in the tab; all other tc4modern items must.
      var excluded = Set.of(
          "thaumonomicon_cheat", "iron_capped_wooden_wand", "gold_capped_greatwood_wand",
          "research_notes_complete");
      for (var item : BuiltInRegistries.ITEM) {
        var id = BuiltInRegistries.ITEM.getKey(item);
        if (id.getNamespace().equals("tc4modern") && !excluded.contains(id.getPath()))
          check(tab.stream().anyMatch(entry -> entry.is(item)), "registered item present: " + id);
      }
      // Each stack's rank must be no lower than the one before; previous starts at -1 for the
      // first comparison.
      double previous = -1;
      int colored = 0;
      for (var stack : tab) {
        double rank = ModCreativeTab.rank(stack.getItem());
        check(rank >= previous, "original order: " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        previous = rank;
        var name = stack.getHoverName().getString();
        // Rejects names still showing a raw tc4modern. key or a prototype marker in English or
        // Russian.
        check(
            !name.contains("tc4modern.") && !name.contains("прототип") && !name.contains("prototype"),
            "resolved name: " + name);
        var model = mc.getItemRenderer().getModel(stack, null, null, 0);
        // Fails on the missing model or on any quad drawn with the missingno sprite.
        check(
            model != mc.getModelManager().getMissingModel()
                && model.getQuads(null, null, RandomSource.create(1)).stream()
                    .noneMatch(quad -> quad.getSprite().contents().name().toString().equals("minecraft:missingno")),
            "inventory model: " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // Only banners carrying a color tag are counted, and there must be exactly 16.
        if (stack.is(CrimsonContent.BANNER.get().asItem()) && NoteData.tag(stack).contains("color")) colored++;
      }
      check(colored == 16, "all sixteen colored banners");
      check(
          tab.stream()
                  .filter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().startsWith("candle_"))
                  .map(stack -> stack.getHoverName().getString())
                  .distinct()
                  .count()
              == 16,
          "sixteen distinct candle names");
      int i = 0;
      for (var stack : tab)
        rows.add("TAB\t" + i++ + "\t"
            + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() + "\t"
            + stack.getHoverName().getString() + "\t" + stack);
      var output = mc.gameDirectory.toPath().resolve("creative-tab.tsv");
      Files.write(output, rows);
      // The language-coded copy keeps one file per language when runs use different languages.
      Files.copy(
          output,
          mc.gameDirectory.toPath().resolve("creative-tab-" + mc.options.languageCode + ".tsv"),
          StandardCopyOption.REPLACE_EXISTING);
      System.out.println(
          "TC4_CREATIVE ALL PASS " + tab.size() + " entries, " + mc.options.languageCode);
    } catch (Exception thrown) {
      // Wraps any failure, including an I/O error, under the FAIL prefix.
      throw new IllegalStateException("TC4_CREATIVE FAIL", thrown);
    } finally {
      mc.stop();
    }
  }
}
// @formatter:on
