// Stand-in for net.minecraft.world.BossEvent (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

import java.util.UUID;

/** A boss bar: name, progress, colour and overlay; nothing is drawn. */
public abstract class BossEvent {
    public final UUID id;
    public Component name;
    public float progress = 1.0F;
    public BossBarColor color;
    public BossBarOverlay overlay;
    public boolean darkenScreen;
    public boolean playBossMusic;
    public boolean createWorldFog;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public BossBarColor getColor() {
        return color;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public BossBarOverlay getOverlay() {
        return overlay;
    }

    public void setOverlay(BossBarOverlay overlay) {
        this.overlay = overlay;
    }

    public BossEvent setDarkenScreen(boolean darkenScreen) {
        this.darkenScreen = darkenScreen;
        return this;
    }

    public BossEvent setPlayBossMusic(boolean playBossMusic) {
        this.playBossMusic = playBossMusic;
        return this;
    }

    public BossEvent setCreateWorldFog(boolean createWorldFog) {
        this.createWorldFog = createWorldFog;
        return this;
    }

    /**
     * Bare constants; Minecraft's colours also carry a lowercase name and a chat formatting.
     */
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    /**
     * Bare constants; Minecraft's overlays also carry a lowercase name.
     */
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
