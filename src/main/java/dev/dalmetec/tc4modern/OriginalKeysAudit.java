/*
 * Client test, active only when the tc4modern.keysAuditOnly system property is true. At tick 40 it
 * checks the three mod key mappings: for each one it asserts registration, default key, category
 * and translation, then rebinds it to a spare key, checks that only the new key triggers, and
 * restores the old binding. Ticks 45, 55 and 65 scroll the key binding list, take the screenshot
 * and stop the client.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.resources.language.I18n;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

/** Audit for the mod's Controls entries and their rebinding behavior. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class OriginalKeysAudit {
    static int ticks;

    /**
     * Any failed check throws out of the tick handler, so the later checks and the ALL PASS line
     * are skipped.
     */
    static void check(boolean condition, String result) {
        if (!condition) throw new IllegalStateException("TC4_KEYS FAIL " + result);
        System.out.println("TC4_KEYS PASS " + result);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.keysAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        ticks++;
        if (ticks == 40) {
            List<KeyMapping> keys = List.of(FociClient.KEY_F, WardingClient.KEY_G, HoverHarnessClient.KEY);
            List<Integer> defaults = List.of(GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_H);
            for (int i = 0; i < keys.size(); i++) {
                KeyMapping key = keys.get(i);
                // Counts by identity, so this exact mapping object must appear exactly once in the
                // options list.
                check(Arrays.stream(minecraft.options.keyMappings).filter(candidate -> candidate == key).count() == 1,
                        "registered exactly once: " + key.getName());
                check(key.getDefaultKey().getValue() == defaults.get(i), "original default " + key.getDefaultKey().getName());
                check(key.getCategory().equals("key.categories.misc"), "original Misc category");
                // I18n.get returns the key itself when no translation exists, so a differing
                // string means a label was found.
                check(!I18n.get(key.getName()).equals(key.getName()), "localized label: " + I18n.get(key.getName()));

                InputConstants.Key previous = key.getKey();
                // Uses F10, F11 and F12 for the three mappings, since GLFW numbers these keys
                // consecutively.
                InputConstants.Key alternate = InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F10 + i);
                try {
                    key.setKey(alternate);
                    // Rebuilds the key-to-mapping lookup; without it, click would still reach the
                    // mapping through its old key.
                    KeyMapping.resetMapping();
                    KeyMapping.click(previous);
                    check(!key.consumeClick(), "old key no longer triggers after rebind");
                    KeyMapping.click(alternate);
                    check(key.consumeClick(), "new key triggers after rebind");
                } finally {
                    key.setKey(previous);
                    KeyMapping.resetMapping();
                }
            }
            // Open the key binding list at GUI scale 2 for the screenshot.
            minecraft.options.guiScale().set(2);
            minecraft.resizeDisplay();
            minecraft.setScreen(new KeyBindsScreen(new ControlsScreen(null, minecraft.options), minecraft.options));
            System.out.println("TC4_KEYS ALL PASS");
        }
        if (ticks == 45) {
            // setScrollAmount clamps to the list's maximum, so the huge value scrolls to the end.
            for (GuiEventListener child : minecraft.screen.children()) if (child instanceof AbstractSelectionList<?> list) list.setScrollAmount(10_000);
        }
        if (ticks == 55) LiquidDeathAudit.shot(minecraft, "original-keybindings.png");
        if (ticks == 65) minecraft.stop();
    }
}
