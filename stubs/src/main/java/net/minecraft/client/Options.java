// Stand-in for net.minecraft.client.Options (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** The client options and the game's key mappings; {@link #save} writes them to {@code options.txt}. */
public class Options {
    public final File optionsFile;
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public String languageCode = "en_us";
    public CameraType cameraType = CameraType.FIRST_PERSON;
    public final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    public final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    public final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    public final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    public final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    public final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 291, "key.categories.misc");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", 300, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    /**
     * Unlike the game's Options, whose constructor also takes the Minecraft instance and loads
     * options.txt, this one reads nothing, so every option starts at its default.
     */
    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
        // The game's key list holds more mappings than these; here keyMappings has only these
        // nineteen and the nine hotbar slots.
        KeyMapping[] main = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyDrop,
            keyInventory, keyChat, keyPlayerList, keyPickItem, keyCommand, keyScreenshot, keyTogglePerspective,
            keyFullscreen, keySwapOffhand};
        this.keyMappings = java.util.stream.Stream.concat(java.util.Arrays.stream(main), java.util.Arrays.stream(keyHotbarSlots))
                .toArray(KeyMapping[]::new);
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /**
     * Gives the renderDistance setting as is, where the game caps it by the server's view distance
     * when one is set.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** Writes the options and key bindings as {@code name:value} lines. */
    public void save() {
        File dir = optionsFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // Writes only these settings and throws an I/O error as UncheckedIOException, where the
        // game logs a failed save and goes on.
        try (PrintWriter out = new PrintWriter(optionsFile, StandardCharsets.UTF_8)) {
            out.println("fov:" + (fov.get() - 70) / 40.0);
            out.println("renderDistance:" + renderDistance.get());
            out.println("guiScale:" + guiScale.get());
            out.println("graphicsMode:" + graphicsMode.get().getId());
            out.println("particles:" + particles.get().getId());
            out.println("bobView:" + bobView.get());
            out.println("lang:" + languageCode);
            out.println("pauseOnLostFocus:" + pauseOnLostFocus);
            for (KeyMapping mapping : keyMappings) {
                out.println("key_" + mapping.getName() + ":" + mapping.saveString());
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
