// Stand-in for net.minecraft.client.renderer.PostChain (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.io.IOException;
import java.io.Reader;

/** A post-processing chain: its JSON definition is read as in the game (an IOException when missing); nothing is drawn. */
public class PostChain implements AutoCloseable {
    public final ResourceLocation location;
    public final JsonElement definition;
    public final RenderTarget screenTarget;
    public int screenWidth;
    public int screenHeight;
    public int processed;

    public PostChain(TextureManager textureManager, ResourceProvider provider, RenderTarget screenTarget,
            ResourceLocation location) throws IOException {
        this.location = location;
        this.screenTarget = screenTarget;
        if (screenTarget != null) {
            this.screenWidth = screenTarget.width;
            this.screenHeight = screenTarget.height;
        }
        if (provider == null) {
            throw new java.io.FileNotFoundException(location.toString());
        }
        try (Reader reader = provider.openAsReader(location)) {
            this.definition = JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new IOException("Failed to parse " + location, e);
        }
    }

    public String getName() {
        return location.toString();
    }

    /**
     * Only stores the size; the game also resizes the chain's render targets.
     */
    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void process(float partialTick) {
        // Only counts calls here; the game runs each pass of the chain.
        processed++;
    }

    @Override
    public void close() {
    }
}
