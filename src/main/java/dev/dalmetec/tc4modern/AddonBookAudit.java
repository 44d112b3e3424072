/*
 * Client-side self-test of the research book that runs only when the system property
 * tc4modern.addonBookAuditOnly is true. It is driven by a counter of client ticks spent in a
 * world. At tick 60 it grants every research on the integrated server, and at tick 100 it checks
 * icons, addon registration, the infused inkwell, recipes and translations. It then steps through
 * the book's category tabs, hovers a tab, reopens the book and finally shows an icon grid before
 * stopping the client. Static fields hold the phase state between ticks, and any failed check
 * throws and ends the run.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.config.ConfigResearchData;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class AddonBookAudit {
	/**
	 * tab indexes categories; hover and grid hold the tick a later phase began, with hover stored
	 * negated to mark the reopen phase.
	 */
	static int ticks, tab, grid, hover;
	/**
	 * Written by the server thread and read by the client thread, hence volatile.
	 */
	static volatile boolean ready;
	static java.util.List<String> categories;
	static ThaumonomiconScreen book;

	/**
	 * Throws on failure, so the first failed check aborts the audit; passes are printed with a
	 * fixed prefix for log scanning.
	 */
	static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("TC4_ADDONBOOK FAIL " + message);
		System.out.println("TC4_ADDONBOOK PASS " + message);
	}

	@SubscribeEvent
	static void tick(ClientTickEvent.Post event) {
		if (!Boolean.getBoolean("tc4modern.addonBookAuditOnly")) return;
		var mc = Minecraft.getInstance();
		// The counter does not advance until a player and level exist.
		if (mc.player == null || mc.level == null) return;
		ticks++;
		var server = mc.getSingleplayerServer();
		var id = mc.player.getUUID();
		// The grants edit the server player's persistent data, so they run on the server thread;
		// ready lets the tick-100 check confirm they finished.
		if (ticks == 60) server.execute(() -> {
			ConfigResearchData.init();
			var p = server.getPlayerList().getPlayer(id);
			for (var cat : ResearchCategories.researchCategories.values()) {
				for (var r : cat.research.values()) DevCommands.grant(p.getPersistentData(), r.key, new HashSet<>());
			}
			ThaumometerItem.sync(p, "");
			ready = true;
		});
		if (ticks == 100) {
			check(ready, "all research granted");
			int total = 0;
			for (var cat : ResearchCategories.researchCategories.values()) {
				for (var r : cat.research.values()) {
					total++;
					try {
						// Any runtime exception while resolving an icon becomes a failing check
						// naming the category and key.
						BasicsBookRecipes.researchIcon(r.key);
					} catch (RuntimeException e) {
						check(false, "icon " + r.category + "/" + r.key + ": " + e);
					}
				}
			}
			check(ResearchCategories.getResearch("CAP_ICHOR") != null,
					"Thaumic Tinkerer CAP_ICHOR is registered");
			var inkItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse("ttinkerer:infused_inkwell"));
			var ink = new ItemStack(inkItem);
			// A maximum damage of 800 makes 800 the number of uses.
			check(ink.getMaxDamage() == 800 && ink.isDamageableItem() && ink.hasFoil()
							&& ScribingToolsItem.isScribe(ink) && ScribingToolsItem.hasInk(ink),
					"infused inkwell: 800-use glinting IScribeTools");
			var table = new ResearchTableMenu(0, new net.minecraft.world.entity.player.Inventory(mc.player));
			check(table.getSlot(0).mayPlace(ink),
					"research table ink slot accepts the infused inkwell");
			var empty = ink.copy();
			// Damage equal to the maximum means all ink is used up.
			empty.setDamageValue(800);
			check(!ScribingToolsItem.hasInk(empty), "empty infused inkwell has no ink");
			var refill = mc.level.getRecipeManager()
					.byKey(ResourceLocation.parse("ttinkerer:infused_inkwell_refill"));
			check(refill.isPresent(), "original 8-ink-sac refill recipe");
			var infusion = InfusionItemRecipes.all().stream()
					.filter(r -> r.key().equals("INFUSED_INKWELL")).findFirst();
			// Requires that the infusion recipe exists while its research key has no registered
			// research.
			check(infusion.isPresent() && infusion.get().research().equals("INFUSED_INKWELL")
							&& ResearchCategories.getResearch("INFUSED_INKWELL") == null,
					"infusion kept behind the never-registered INFUSED_INKWELL research like the original");
			check(mc.getItemRenderer().getModel(ink, mc.level, mc.player, 0)
							!= mc.getModelManager().getMissingModel(),
					"infused inkwell uses the TC4 inkwell model");
			var ichor = BasicsBookRecipes.researchIcon("CAP_ICHOR");
			check(ichor != null && !ichor.stack().isEmpty(),
					"CAP_ICHOR icon is the addon cap item " + String.valueOf(ichor == null ? null : ichor.stack()));
			// Reached only when no icon lookup threw, because a failed check throws.
			check(true, "all " + total + " research icons resolve without exceptions");
			for (var r : ResearchCategories.getResearchList("THAUMICTINKERER").research.values()) {
				// An untranslated name or text would still begin with its language-key prefix.
				check(!r.getName().startsWith("tc.research_name.")
								&& !r.getName().startsWith("ttresearch.")
								&& !r.getText().startsWith("tc.research_text.")
								&& !r.getText().startsWith("ttresearch."),
						"translated name/text " + r.key + " = " + r.getName() + " / " + r.getText());
			}
			for (var r : ResearchCategories.getResearchList("THAUMICTINKERER").research.values()) {
				// Icon source in the same priority as Grid uses: basics icon, then item with its
				// component patch, then texture path marked MISSING if the resource is absent,
				// else NONE.
				var icon = BasicsBookRecipes.researchIcon(r.key) != null ? "basics"
						: r.icon_item != null && !r.icon_item.isEmpty()
						? BuiltInRegistries.ITEM.getKey(r.icon_item.getItem()) + "#"
						+ r.icon_item.getComponentsPatch()
						: r.icon_resource != null
						? r.icon_resource + (mc.getResourceManager().getResource(r.icon_resource).isPresent()
						? "" : " MISSING")
						: "NONE";
				System.out.println("TC4_ADDONBOOK ICON " + r.key + " = " + icon);
			}
			categories = new java.util.ArrayList<>(ResearchCategories.researchCategories.keySet());
			var inv = mc.player.getInventory();
			book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
			mc.setScreen(book);
		}
		// Each tab takes a 10-tick cycle: opened at ticks ending in 5, captured and advanced at
		// ticks ending in 9; tick 105 opens tab 0, 109 captures it, 115 opens tab 1.
		if (ticks > 100 && categories != null && tab < categories.size() && ticks % 10 == 5) {
			var cat = categories.get(tab);
			book.auditBrowser(cat, 0, 0);
		}
		if (ticks > 100 && categories != null && tab < categories.size() && ticks % 10 == 9) {
			LiquidDeathAudit.shot(mc, "addonbook-"
					+ categories.get(tab).toLowerCase(java.util.Locale.ROOT) + ".png");
			System.out.println("TC4_ADDONBOOK PASS rendered tab " + categories.get(tab));
			tab++;
		}
		if (categories != null && tab == categories.size()) {
			// Moves tab past the category count so this block runs once.
			tab++;
			book.auditBrowser("BASICS", 0, 0);
			// MouseHandler.xpos is in framebuffer pixels; keep the mouse on
			// the first real tab.
			double sc = mc.getWindow().getGuiScale();
			// GUI units are multiplied by the GUI scale; with scale 2, left 100 and top 50 the
			// mouse lands at (176, 172).
			mouse(mc, (book.auditLeft() - 12) * sc, (book.auditTop() + 24 + 12) * sc);
			hover = ticks;
		}
		if (hover > 0 && ticks == hover + 5) {
			LiquidDeathAudit.shot(mc, "addonbook-tab-hover.png");
			// Move the mouse off the tab, pan the map, then reopen the book and
			// check the last tab and map position were kept.
			mouse(mc, 0, 0);
			book.auditBrowser("ALCHEMY", 3, 2);
			var pan = book.auditPan();
			mc.setScreen(null);
			var inv = mc.player.getInventory();
			book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
			mc.setScreen(book);
			check(book.auditCategory().equals("ALCHEMY")
							&& book.auditPan()[0] == pan[0] && book.auditPan()[1] == pan[1],
					"reopened book shows the last closed tab ALCHEMY at the same map position");
			// A negative value marks the reopen phase while still holding its start tick.
			hover = -ticks;
		}
		if (hover < 0 && ticks == -hover + 5) {
			LiquidDeathAudit.shot(mc, "addonbook-reopen-last-tab.png");
			// Show every addon research icon in one grid for the final capture.
			mc.setScreen(new Grid());
			// The final capture is taken 10 ticks after the grid opens.
			grid = ticks;
			hover = 0;
		}
		if (grid > 0 && ticks == grid + 10) {
			LiquidDeathAudit.shot(mc, "addonbook-tt-all-icons.png");
			System.out.println("TC4_ADDONBOOK ALL PASS");
			mc.stop();
		}
	}

	/**
	 * Sets the handler's xpos and ypos fields by reflection, rethrowing any reflection failure as
	 * an unchecked exception.
	 */
	static void mouse(Minecraft mc, double x, double y) {
		try {
			for (var name : new String[]{"xpos", "ypos"}) {
				var f = MouseHandler.class.getDeclaredField(name);
				f.setAccessible(true);
				f.setDouble(mc.mouseHandler, name.equals("xpos") ? x : y);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Non-pausing screen that draws every THAUMICTINKERER research icon, sorted by key, in a
	 * six-column grid over a flat fill.
	 */
	static final class Grid extends Screen {
		Grid() {
			super(Component.literal("TT"));
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}

		@Override
		public void renderBackground(GuiGraphics gui, int mx, int my, float p) {
		}

		@Override
		public void render(GuiGraphics gui, int mx, int my, float p) {
			gui.fill(0, 0, width, height, 0xff1d1724);
			var list = new java.util.ArrayList<>(ResearchCategories.getResearchList("THAUMICTINKERER").research.values());
			list.sort(java.util.Comparator.comparing(r -> r.key));
			// Row count is the ceiling of entries over columns; 14 entries give 3 rows.
			int cols = 6, rows = (list.size() + cols - 1) / cols;
			for (int i = 0; i < list.size(); i++) {
				var r = list.get(i);
				// Columns split the width minus an 8-pixel margin evenly, rows split the height
				// the same way.
				int x = 4 + (i % cols) * (width - 8) / cols;
				int y = 4 + (i / cols) * ((height - 8) / rows);
				var basics = BasicsBookRecipes.researchIcon(r.key);
				if (basics != null) BasicsBookRecipes.icon(gui, basics, x, y);
				else if (r.icon_item != null && !r.icon_item.isEmpty()) gui.renderItem(r.icon_item, x, y);
				else if (r.icon_resource != null) gui.blit(r.icon_resource, x, y, 0, 0, 16, 16, 16, 16);
				gui.pose().pushPose();
				// The key label is drawn at half size beside the 16-pixel icon.
				gui.pose().translate(x + 18, y + 4, 0);
				gui.pose().scale(0.5f, 0.5f, 1);
				gui.drawString(font, r.key, 0, 0, 0xd5c6e7, false);
				gui.pose().popPose();
			}
		}
	}
}
