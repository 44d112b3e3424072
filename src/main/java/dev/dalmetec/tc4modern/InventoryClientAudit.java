/*
 * Runs a client-side visual check of every item registered under the tc4modern namespace, plus
 * built variants of wands, phials, focused wands, jars and labels. The tick handler opens the
 * Audit screen once, and only when the tc4modern.inventoryAudit system property is set and the
 * title screen is up with no overlay. Audit.init builds the entry lists and fails with an
 * AssertionError on any unresolved name or missing model. render then draws one grid page per
 * pass, saves a screenshot, and moves on to the next page. After the last grid page it draws a
 * page of enlarged detail models, writes the JSON, TSV and result files, and either stops the
 * client or stays open in visible mode.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class InventoryClientAudit {
    /**
     * Static, so the screen is opened at most once per client run, even after the audit screen
     * closes back to the title screen.
     */
    private static boolean started;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A null overlay means the loading overlay has finished, so models and names are
        // available.
        if (!Boolean.getBoolean("tc4modern.inventoryAudit") || started
                || !(minecraft.screen instanceof TitleScreen)
                || minecraft.getOverlay() != null) {
            return;
        }
        started = true;
        minecraft.setScreen(new Audit());
    }

    /**
     * The key is either a registry id or a built key such as "wand#gold/greatwood". It drives
     * sorting, detail selection and the report.
     */
    private record Entry(String key, ItemStack stack) {
    }

    private static final class Audit extends Screen {
        private final List<Entry> items = new ArrayList<>();
        private final List<Entry> details = new ArrayList<>();
        private final List<Map<String, String>> report = new ArrayList<>();
        /**
         * Only set in visible mode, after the files are written. From then on, render keeps
         * drawing the detail page without taking more screenshots.
         */
        private boolean finished;
        private long pageStarted = System.nanoTime();
        private int frames;
        /**
         * Runs from 0 to pages - 1 for grid pages. When it equals the page count, the detail page
         * is shown.
         */
        private int page;
        private int columns;
        private int rows;

        private Path directory;

        Audit() {
            super(Component.literal("Inventory comparison"));
        }

        private void add(String key, ItemStack stack) {
            items.add(new Entry(key, stack));
        }

        @Override
        protected void init() {
            // init runs again whenever the screen is resized, so the lists are cleared to avoid
            // duplicate entries.
            items.clear();
            details.clear();
            report.clear();
            for (Item item : BuiltInRegistries.ITEM) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (!id.getNamespace().equals("tc4modern")) continue;
                ItemStack stack = new ItemStack(item);
                // The phial's registry entry is audited as an air phial holding 8, not as a bare
                // stack.
                if (stack.is(EssentiaDevices.ESSENTIA_PHIAL.get())) {
                    stack = EssentiaItems.phialOf(Aspect.AIR, 8);
                }
                add(id.toString(), stack);
            }
            // Only the registry entries are sorted. The variant entries added below keep their
            // insertion order after all of them.
            items.sort(Comparator.comparing(Entry::key));
            // Adds one wand for every cap and rod pair.
            for (WandParts.Cap cap : WandParts.CAPS.values()) {
                for (WandParts.Rod rod : WandParts.RODDEFS.values()) {
                    add("wand#" + cap.tag() + "/" + rod.tag(), WandParts.make(cap, rod));
                }
            }
            for (Aspect aspect : Aspect.aspects.values()) {
                add("phial#" + aspect.getTag(), EssentiaItems.phialOf(aspect, 8));
            }
            // Each focus is mounted on its own gold-cap, greatwood-rod wand.
            for (Item focus : List.of(FociContent.FIRE.get(), FociContent.FROST.get(), FociContent.SHOCK.get())) {
                ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
                FociContent.setFocus(wand, new ItemStack(focus));
                add("wand#focus/" + BuiltInRegistries.ITEM.getKey(focus).getPath(), wand);
            }
            // Each jar holds 64 of its aspect and carries an AspectFilter tag. Each label holds 1
            // of the aspect.
            for (Aspect aspect : List.of(Aspect.AIR, Aspect.FIRE, Aspect.WATER)) {
                ItemStack jar = new ItemStack(EssentiaDevices.JAR.get());
                EssentiaItems.setAspects(jar, new AspectList().add(aspect, 64));
                CustomData.update(DataComponents.CUSTOM_DATA, jar, tag -> tag.putString("AspectFilter", aspect.getTag()));
                add("jar#" + aspect.getTag(), jar);
                ItemStack label = new ItemStack(EssentiaDevices.LABEL.get());
                EssentiaItems.setAspects(label, new AspectList().add(aspect, 1));
                add("label#" + aspect.getTag(), label);
            }

            // Chooses the entries shown enlarged on the detail page, matching keys by exact id, by
            // suffix or by prefix. A listed wand key only matches if that cap and rod pair was
            // built above.
            for (Entry entry : items) {
                if (entry.key.equals("tc4modern:aura_node")
                        || entry.key.equals("tc4modern:node_converter")
                        || entry.key.equals("tc4modern:node_stabilizer")
                        || entry.key.endsWith("_infused_stone")
                        || entry.key.equals("tc4modern:deconstructor")
                        || entry.key.equals("tc4modern:node_jar")
                        || entry.key.endsWith("_crystal_cluster")
                        || entry.key.equals("tc4modern:thaumometer")
                        || entry.key.equals("tc4modern:essentia_tube")
                        || entry.key.equals("tc4modern:alembic")
                        || entry.key.equals("tc4modern:brain_jar")
                        || entry.key.equals("tc4modern:vis_relay")
                        || entry.key.equals("tc4modern:bellows")
                        || entry.key.equals("tc4modern:research_table")
                        || entry.key.equals("wand#iron/wood")
                        || entry.key.equals("wand#gold/greatwood")
                        || entry.key.equals("wand#thaumium/silverwood")
                        || entry.key.startsWith("wand#focus/")
                        || entry.key.startsWith("jar#")) {
                    details.add(entry);
                }
            }

            // Grid cells are 60×44 pixels, with a 10-pixel margin on each side and a 20-pixel
            // title band. For example, a 427×240 screen gives (407/60) = 6 columns and (210/44) =
            // 4 rows, so 24 items per page.
            columns = Math.max(1, (width - 20) / 60);
            rows = Math.max(1, (height - 30) / 44);
            directory = minecraft.gameDirectory.toPath().resolve("inventory-audit");
            try {
                Files.createDirectories(directory);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            // Every entry, including the variants, must pass both checks before it is added to the
            // report.
            for (Entry entry : items) {
                ItemStack stack = entry.stack;
                String name = stack.getHoverName().getString();
                // Fails on names that still contain the raw translation-key prefix or either
                // marker word.
                if (name.contains("tc4modern.") || name.contains("прототип") || name.contains("prototype")) {
                    throw new AssertionError("Unresolved item name " + entry.key + " " + name);
                }
                // The model is resolved with no level or entity and seed 0. It fails if it is the
                // missing model or its particle sprite is missingno.
                var model = minecraft.getItemRenderer().getModel(stack, null, null, 0);
                if (model == minecraft.getModelManager().getMissingModel()
                        || model.getParticleIcon().contents().name().toString().equals("minecraft:missingno")) {
                    throw new AssertionError("Missing inventory model " + entry.key);
                }
                report.add(Map.of("id", entry.key, "description", stack.getDescriptionId(), "name", name));
            }
        }

        @Override
        public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
            gui.fill(0, 0, width, height, 0xFF252525);
            // Rounds up the page count. For example, 100 entries at 24 per page give (100 + 23) /
            // 24 = 5 pages, numbered 0 to 4.
            int pages = (items.size() + columns * rows - 1) / (columns * rows);
            // The page after the last item page shows the enlarged detail models
            boolean detail = page == pages;
            gui.drawString(font, detail ? "Inventory models (3x)" : "Inventory " + (page + 1) + "/" + pages, 10, 4, 0xFFFFFF, false);
            List<Entry> entries = detail ? details : items;
            // On the last grid page only the remainder is drawn. With 100 entries that is 100 - 4
            // × 24 = 4 cells.
            int count = detail ? details.size() : Math.min(columns * rows, items.size() - page * columns * rows);
            int cellW = detail ? 100 : 60;
            int cellH = detail ? 100 : 44;
            // The detail page uses 100-pixel cells, so it has its own column count and draws all
            // detail entries from index 0.
            int cols = detail ? Math.max(1, (width - 20) / 100) : columns;
            for (int i = 0; i < count; i++) {
                Entry entry = entries.get(detail ? i : page * columns * rows + i);
                int x = 10 + i % cols * cellW;
                int y = 20 + i / cols * cellH;
                gui.fill(x, y, x + cellW - 4, y + cellH - 4, 0xFF383838);
                gui.pose().pushPose();
                // Centres a 16-pixel icon, or a 48-pixel icon on the detail page once the 3× scale
                // below is applied.
                gui.pose().translate(x + (cellW - (detail ? 48 : 16)) / 2.0F, y + 4.0F, 0.0F);
                if (detail) gui.pose().scale(3.0F, 3.0F, 3.0F);
                gui.renderItem(entry.stack, 0, 0);
                gui.pose().popPose();
                gui.pose().pushPose();
                // Labels are drawn at half scale, so their positions and width limit are doubled
                // to stay in screen coordinates.
                gui.pose().scale(0.5F, 0.5F, 1.0F);
                String label = font.plainSubstrByWidth(entry.stack.getHoverName().getString(), (cellW - 8) * 2);
                gui.drawCenteredString(font, label, (x + cellW / 2) * 2, (y + (detail ? 58 : 24)) * 2, 0xFFFFFF);
                gui.pose().popPose();
            }
            if (finished) return;
            if (Boolean.getBoolean("tc4modern.visibleAudit")) {
                // Visible mode holds each page for 8 seconds. Otherwise the page is captured after
                // 30 frames.
                if (System.nanoTime() - pageStarted < 8_000_000_000L) return;
                pageStarted = System.nanoTime();
            } else if (++frames < 30) return;
            frames = 0;
            // Flushes the pending draws into the main render target so the screenshot contains
            // this frame.
            gui.flush();
            try (var image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(directory.resolve(detail ? "inventory-details.png" : "inventory-page-" + page + ".png"));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            // A grid page only advances the counter, so the next render draws the next page. When
            // page reaches the page count, the detail page is drawn.
            if (!detail) {
                page++;
                return;
            }
            try {
                // The report holds one row per entry. JSON keeps id, description key and name,
                // while TSV keeps id and name.
                Files.writeString(directory.resolve("items.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
                Files.writeString(directory.resolve("items.tsv"), String.join("\n", report.stream()
                        .map(row -> row.get("id") + "\t" + row.get("name")).toList()));
                Files.writeString(directory.resolve("result.txt"), "PASS: " + items.size()
                        + " registered/variant icons; " + pages + " pages and enlarged models; no missing models or names\n");
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            // Visible mode leaves the detail page on screen. Otherwise the client is stopped once
            // the files are written.
            if (Boolean.getBoolean("tc4modern.visibleAudit")) {
                finished = true;
            } else {
                minecraft.stop();
            }
        }
    }
}
