/*
 * Client-side radial menu for choosing a wand focus. The tick handler watches KEY_F. While it is
 * held with a non-sceptre wand, the menu opens; when sneaking, it instead sends one REMOVE request
 * per press. A fresh press while holding the golem bell sends a reset packet. The render handler
 * gathers foci when the menu starts growing from zero, frees the mouse and draws the foci in a
 * ring. Hovering enlarges an icon, and clicking or releasing the key over one sends a FocusChange
 * packet. The handlers share static state: radialActive follows the key, radialLock blocks further
 * choices, and radialHudScale drives the open and close animation.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Registered for client events only, so these static handlers never run on a dedicated server.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class FociRadial {
    private FociRadial() {}

    private static final ResourceLocation RADIAL = AlchemyContent.id("textures/misc/radial.png");
    private static final ResourceLocation RADIAL2 = AlchemyContent.id("textures/misc/radial2.png");
    /**
     * Sorted by the focus's sorting string, which fixes the ring order. Values are slot codes: 0
     * to 35 for inventory slots, or pouch index plus 1000 per pouch found. Two foci with the same
     * sorting string collapse into one entry, and the later-scanned one wins.
     */
    private static final TreeMap<String, Integer> FOCI = new TreeMap<>();
    /**
     * These three maps are cleared and refilled together in gather, so they always share FOCI's
     * keys.
     */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();
    private static final Map<String, Boolean> HOVER = new HashMap<>();
    private static final Map<String, Float> SCALE = new HashMap<>();
    static boolean radialActive;
    /**
     * Set once a choice is made or the menu is interrupted, and cleared by a new key press or once
     * the menu has fully shrunk.
     */
    static boolean radialLock;
    /**
     * Records that the key was already down last tick, so press-edge actions fire once per press.
     */
    private static boolean keyPressedF;
    /**
     * The previous step's radialActive value, used to regrab the mouse once after the menu closes.
     */
    private static boolean lastState;
    private static float radialHudScale;
    /**
     * Millisecond timestamp before which the animation will not step again.
     */
    private static long lastTime;

    @SubscribeEvent
    static void tick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Drains queued clicks so they don't build up; only the held state of the key is used.
        while (FociClient.KEY_F.consumeClick()) {}
        if (player == null) return;

        if (FociClient.KEY_F.isDown()) {
            // While a screen is open, the held key is ignored and keyPressedF stays unchanged.
            if (minecraft.screen != null) return;
            // A fresh press clears the lock, so the menu can reopen after an earlier choice.
            if (!keyPressedF) radialLock = false;
            if (!radialLock && WandData.isWand(player.getMainHandItem()) && !WandParts.isSceptre(player.getMainHandItem())) {
                if (player.isShiftKeyDown()) {
                    if (!keyPressedF) PacketDistributor.sendToServer(new FociContent.FocusChange("REMOVE"));
                } else {
                    radialActive = true;
                }
            }
            if (!keyPressedF && player.getMainHandItem().is(Golemancy.BELL.get())) {
                PacketDistributor.sendToServer(new Golemancy.Reset());
            }
            keyPressedF = true;
        } else {
            // Releasing the key only clears radialActive. render then selects whatever focus was
            // last hovered and shrinks the menu.
            radialActive = false;
            keyPressedF = false;
        }
    }

    /**
     * Scans belt baubles first, then the 36 main inventory slots. The pouch counter is shared
     * across both passes, so the second pouch found uses codes from 2000, and its fifth item gets
     * code 2004.
     */
    private static void gather(Player player) {
        FOCI.clear();
        ITEMS.clear();
        HOVER.clear();
        SCALE.clear();

        int pouches = 0;
        BaublesInventory baubles = BaublesInventory.of(player);
        for (int a = 0; a < baubles.getContainerSize(); a++) {
            ItemStack baubleStack = baubles.getItem(a);
            if (baubleStack.getItem() instanceof FocusPouchItem) {
                pouches++;
                List<ItemStack> pouchedItems = FocusPouchItem.contents(baubleStack);
                for (int q = 0; q < pouchedItems.size(); q++) {
                    add(pouchedItems.get(q), q + pouches * 1000);
                }
            }
        }
        Inventory inventory = player.getInventory();
        for (int a = 0; a < 36; a++) {
            ItemStack stack = inventory.items.get(a);
            add(stack, a);
            if (stack.getItem() instanceof FocusPouchItem) {
                pouches++;
                List<ItemStack> pouchedItems = FocusPouchItem.contents(stack);
                for (int q = 0; q < pouchedItems.size(); q++) {
                    add(pouchedItems.get(q), q + pouches * 1000);
                }
            }
        }
    }

    /**
     * Ignores non-focus stacks, keeps a copy for display and resets that key's scale and hover
     * state.
     */
    private static void add(ItemStack stack, int slot) {
        if (stack.getItem() instanceof FociContent.Focus focus) {
            String key = focus.getSortingHelper(stack);
            FOCI.put(key, slot);
            ITEMS.put(key, stack.copy());
            SCALE.put(key, 1.0f);
            HOVER.put(key, false);
        }
    }

    @SubscribeEvent
    static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns early when there is no player, or when the menu is closed and fully shrunk.
        if (minecraft.player == null || !radialActive && radialHudScale <= 0.0f) return;
        long now = System.nanoTime() / 1_000_000L;
        if (radialActive) {
            // A screen opening while the menu is up cancels the menu, locks it and regrabs the
            // mouse.
            if (minecraft.screen != null) {
                radialActive = false;
                radialLock = true;
                minecraft.mouseHandler.grabMouse();
                return;
            }
            // Gathers only as the menu starts growing from zero, so the ring stays fixed while
            // open; the mouse is freed only if there is a focus to pick.
            if (radialHudScale == 0.0f) {
                gather(minecraft.player);
                if (!FOCI.isEmpty() && minecraft.mouseHandler.isMouseGrabbed()) {
                    minecraft.mouseHandler.releaseMouse();
                }
            }
        } else if (minecraft.screen == null && lastState) {
            // After the menu closes with no screen open, the mouse is regrabbed once, and only if
            // the window has focus.
            if (minecraft.isWindowActive() && !minecraft.mouseHandler.isMouseGrabbed()) {
                minecraft.mouseHandler.grabMouse();
            }
            lastState = false;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        draw(graphics, partialTick);

        // The animation steps only when the clock passes lastTime, at least 6 ms apart, so its
        // speed is capped regardless of frame rate. At 0.05 per step, opening takes 20 steps.
        if (now > lastTime) {
            for (String key : HOVER.keySet()) {
                if (HOVER.get(key)) {
                    // HOVER keeps the flags from the last unlocked frame, so releasing the key
                    // over a focus selects it here once.
                    if (!radialActive && !radialLock) {
                        PacketDistributor.sendToServer(new FociContent.FocusChange(key));
                        radialLock = true;
                    }
                    // A hovered icon grows from 1.0 to 1.3 in 12 steps of 0.025 and shrinks back
                    // the same way.
                    if (SCALE.get(key) < 1.3f) SCALE.put(key, SCALE.get(key) + 0.025f);
                } else if (SCALE.get(key) > 1.0f) {
                    SCALE.put(key, SCALE.get(key) - 0.025f);
                }
            }
            if (!radialActive) radialHudScale -= 0.05f;
            else if (radialHudScale < 1.0f) radialHudScale += 0.05f;
            if (radialHudScale > 1.0f) radialHudScale = 1.0f;
            // Reaching zero scale ends the close and clears the lock for the next opening.
            if (radialHudScale < 0.0f) {
                radialHudScale = 0.0f;
                radialLock = false;
            }
            lastTime = now + 5L;
            lastState = radialActive;
        }
    }

    private static void draw(GuiGraphics graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack wand = minecraft.player.getMainHandItem();
        // Draws nothing unless a wand is in the main hand and foci were gathered, though render
        // still steps the animation.
        if (!WandData.isWand(wand) || ITEMS.isEmpty()) return;

        Window window = minecraft.getWindow();
        double guiWidth = graphics.guiWidth();
        double guiHeight = graphics.guiHeight();
        // Converts window pixels to GUI units; a mouse x of 960 on a 1920-wide window with a GUI
        // width of 480 gives 240.
        int mouseX = (int) (minecraft.mouseHandler.xpos() * guiWidth / window.getScreenWidth());
        int mouseY = (int) (minecraft.mouseHandler.ypos() * guiHeight / window.getScreenHeight());
        // The button is polled directly because no screen is open to receive clicks.
        boolean click = GLFW.glfwGetMouseButton(window.getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(guiWidth / 2.0, guiHeight / 2.0, 0.0);

        ItemStack hoverItem = ItemStack.EMPTY;
        // The ring widens with the focus count; 8 foci give a radius of 36.
        float radius = 16.0f + ITEMS.size() * 2.5f;
        // Turns half a degree per tick; the modulo wraps tickCount every 720 ticks, which is one
        // full turn.
        float rotation = (partialTick + minecraft.player.tickCount % 720) / 2.0f;
        quad(graphics, RADIAL, rotation, radius * 2.75f * radialHudScale);
        quad(graphics, RADIAL2, -rotation, radius * 2.55f * radialHudScale);

        // The wand's current focus sits at the centre, and hovering within 10 units of it shows
        // its tooltip.
        ItemStack focus = FociContent.getFocusItem(wand);
        if (!focus.isEmpty()) {
            graphics.renderItem(new ItemStack(focus.getItem()), -8, -8);
            int mx = (int) (mouseX - guiWidth / 2.0);
            int my = (int) (mouseY - guiHeight / 2.0);
            if (mx >= -10 && mx <= 10 && my >= -10 && my <= 10) hoverItem = focus;
        }

        pose.scale(radialHudScale, radialHudScale, radialHudScale);
        // When fully open, the first focus sits at the top; each further focus follows at 360
        // divided by the count, so four foci are 90 degrees apart.
        float angle = -90.0f * radialHudScale;
        float spacing = 360.0f / ITEMS.size();
        String key = FOCI.firstKey();
        for (int a = 0; a < ITEMS.size() && key != null; a++) {
            double x = Mth.cos(angle * 0.017453292f) * radius;
            double y = Mth.sin(angle * 0.017453292f) * radius;
            angle += spacing;

            pose.pushPose();
            // A z offset of 100 draws the items above the two textured quads.
            pose.translate(x, y, 100.0);
            float scale = SCALE.get(key);
            pose.scale(scale, scale, scale);
            graphics.renderItem(new ItemStack(ITEMS.get(key).getItem()), -8, -8);
            pose.popPose();

            // Hovering and clicking only count while the menu is open and unlocked.
            if (!radialLock && radialActive) {
                int mx = (int) (mouseX - guiWidth / 2.0 - x);
                int my = (int) (mouseY - guiHeight / 2.0 - y);
                if (mx >= -10 && mx <= 10 && my >= -10 && my <= 10) {
                    HOVER.put(key, true);
                    hoverItem = ITEMS.get(key);
                    // A click selects at once, closes and locks the menu, and skips the remaining
                    // items this frame.
                    if (click) {
                        radialActive = false;
                        radialLock = true;
                        PacketDistributor.sendToServer(new FociContent.FocusChange(key));
                        break;
                    }
                } else {
                    HOVER.put(key, false);
                }
            }
            // Walks the keys in sorted order, matching the angle order above.
            key = FOCI.higherKey(key);
        }
        pose.popPose();

        if (!hoverItem.isEmpty()) {
            graphics.renderTooltip(minecraft.font, Screen.getTooltipFromItem(minecraft, hoverItem), Optional.empty(), (int) (guiWidth / 2.0) - 4, (int) (guiHeight / 2.0) + 20);
        }
    }

    /**
     * Draws a square of the given size centred on the current origin, rotated about the screen
     * axis and tinted half grey at half alpha. Blending is enabled and culling disabled during the
     * draw, and both are restored afterwards.
     */
    private static void quad(GuiGraphics graphics, ResourceLocation texture, float rotation, float size) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(rotation));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);

        Matrix4f matrix = pose.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float half = size / 2.0f;
        buffer.addVertex(matrix, -half, half, 0.0f).setUv(0.0f, 1.0f).setColor(0.5f, 0.5f, 0.5f, 0.5f);
        buffer.addVertex(matrix, half, half, 0.0f).setUv(1.0f, 1.0f).setColor(0.5f, 0.5f, 0.5f, 0.5f);
        buffer.addVertex(matrix, half, -half, 0.0f).setUv(1.0f, 0.0f).setColor(0.5f, 0.5f, 0.5f, 0.5f);
        buffer.addVertex(matrix, -half, -half, 0.0f).setUv(0.0f, 0.0f).setColor(0.5f, 0.5f, 0.5f, 0.5f);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.popPose();
    }
}
