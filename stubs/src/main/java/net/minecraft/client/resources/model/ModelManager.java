// Stand-in for net.minecraft.client.resources.model.ModelManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * The baked models by location. Until models are loaded (see {@code standin.JsonModels}) every lookup answers the
 * missing model.
 */
public class ModelManager {
    public final TextureManager textureManager;
    public Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    public final BakedModel missingModel;
    public final BlockModelShaper blockModelShaper = new BlockModelShaper(this);

    public ModelManager(TextureManager textureManager) {
        this.textureManager = textureManager;
        this.missingModel = standin.JsonModels.missing(getAtlas(TextureAtlas.LOCATION_BLOCKS));
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return (TextureAtlas) textureManager.byPath.computeIfAbsent(location, TextureAtlas::new);
    }

    /** Replaces the baked models (what the game's reload does after baking). */
    public void setModels(Map<ModelResourceLocation, BakedModel> models) {
        this.bakedRegistry = models;
        blockModelShaper.rebuildCache();
    }
}
