/*
 * Opens a one-time client screen that checks the mod's baked models and photographs its items page
 * by page. The tick handler waits for the title screen with no loading overlay, then opens the
 * screen once. Its init scans the mod's block states and items for models that resolved to the
 * missing model and writes a report. Each render draws one page of the grid, and after a fixed
 * number of frames it saves a screenshot and an item list. It then moves to the next page, and
 * after the last page it stops the client.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Visual audit harness: with {@code -Dtc4modern.galleryAudit=true} the title
 * screen jumps into this screen, which renders every TC4 item in a grid and
 * writes each page as a PNG under {@code gallery/}. It also reports any block
 * state or item whose baked model resolved to the missing model. Zero cost
 * without the property.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GalleryAudit {
    /**
     * Never reset, so the gallery opens at most once per client run, even if the title screen is
     * shown again.
     */
    private static boolean started;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // The overlay check waits out the loading overlay as well as the title screen, so init
        // runs after the model manager holds its baked models.
        if (Boolean.getBoolean("tc4modern.galleryAudit") && !started
                && mc.screen instanceof net.minecraft.client.gui.screens.TitleScreen && mc.getOverlay() == null) {
            started = true;
            mc.setScreen(new Gallery());
        }
    }

    private static final class Gallery extends net.minecraft.client.gui.screens.Screen {
        final List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        /**
         * page is the zero-based page on screen; frame counts renders since that page began.
         */
        int page, frame;
        java.nio.file.Path path;
        Gallery() {
            super(net.minecraft.network.chat.Component.literal("TC4 gallery"));
        }
        @Override
        protected void init() {
            path = minecraft.gameDirectory.toPath().resolve("gallery");
            try {
                java.nio.file.Files.createDirectories(path);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Models are compared by identity against this one missing-model instance.
            var missing = minecraft.getModelManager().getMissingModel();
            var bad = new ArrayList<String>();
            int states = 0;
            for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
                var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
                if (!id.getNamespace().equals("tc4modern")) {
                    continue;
                }
                for (var state : block.getStateDefinition().getPossibleStates()) {
                    // States that do not render as a MODEL are skipped and not counted in the
                    // states total.
                    if (state.getRenderShape() != net.minecraft.world.level.block.RenderShape.MODEL) {
                        continue;
                    }
                    states++;
                    if (minecraft.getBlockRenderer().getBlockModel(state) == missing) {
                        bad.add("block " + state);
                    }
                }
            }
            for (var item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
                var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
                if (!id.getNamespace().equals("tc4modern")) {
                    continue;
                }
                var stack = new net.minecraft.world.item.ItemStack(item);
                items.add(stack);
                // Resolved with no level or entity and seed 0, which gives the item's plain
                // inventory model.
                if (minecraft.getItemRenderer().getModel(stack, null, null, 0) == missing) {
                    bad.add("item " + id);
                }
            }
            // The header comes first, e.g. "states 40 items 120 missing 2", followed by one line
            // per bad entry.
            var report = new StringBuilder("states " + states + " items " + items.size() + " missing " + bad.size() + "\n");
            bad.forEach(b -> report.append(b).append('\n'));
            try {
                java.nio.file.Files.writeString(path.resolve("missing.txt"), report);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Newlines become semicolons so the whole report fits on one log line.
            System.out.println("TC4_GALLERY " + report.toString().replace('\n', ';'));
        }
        @Override
        public void render(net.minecraft.client.gui.GuiGraphics gui, int mx, int my, float partial) {
            final int CELL = 20;
            // For example, a 336x264 scaled screen gives COLS (336-16)/20 = 16 and ROWS
            // (264-24)/20 = 12, so 192 items per page.
            final int COLS = (width - 16) / CELL, ROWS = (height - 24) / CELL;
            gui.fill(0, 0, width, height, 0xFF6B6B6B);
            int per = COLS * ROWS;
            int from = page * per;
            // The min clamps the final, partly filled page.
            for (int i = from; i < Math.min(items.size(), from + per); i++) {
                // Trace with COLS 16: index 17 of the page lands at x = 8+1*20 = 28, y = 8+1*20 =
                // 28.
                int x = 8 + (i - from) % COLS * CELL, y = 8 + (i - from) / COLS * CELL;
                // An 18x18 backing square, one pixel larger on each side than the 16px item.
                gui.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
                gui.renderItem(items.get(i), x, y);
            }
            // The label shows the zero-based first index and the exclusive end index.
            gui.drawString(font, "page " + (page + 1) + " items " + from + ".." + Math.min(items.size(), from + per),
                    8, height - 12, 0xFFFFFF);
            // wait 20 frames per page before grabbing the framebuffer
            if (++frame < 20) {
                return;
            }
            frame = 0;
            // Flushing pushes the batched fills and items into the framebuffer before it is read
            // back.
            gui.flush();
            try (var image = net.minecraft.client.Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(path.resolve("items-" + page + ".png"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            try {
                java.nio.file.Files.writeString(path.resolve("page-" + page + ".txt"), String.join("\n",
                        items.subList(from, Math.min(items.size(), from + per)).stream()
                                .map(s -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath())
                                .toList()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // page advances before the test: with 300 items and 192 per page, 1*192 < 300
            // continues, then 2*192 >= 300 stops and prints "pages 2". With no items, one empty
            // page is still captured.
            if (++page * per >= items.size()) {
                System.out.println("TC4_GALLERY DONE pages " + page);
                minecraft.stop();
            }
        }
    }
}
