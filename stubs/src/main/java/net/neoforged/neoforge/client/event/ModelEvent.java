// Stand-in for net.neoforged.neoforge.client.event.ModelEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Mod-bus events of model loading and baking. */
public abstract class ModelEvent extends Event implements IModBusEvent {
    public ModelEvent() {
    }

    /** Standalone models to load and bake besides those of blocks and items. */
    public static class RegisterAdditional extends ModelEvent {
        public final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        public RegisterAdditional() {
        }

        public void register(ModelResourceLocation model) {
            if (!ModelResourceLocation.STANDALONE_VARIANT.equals(model.variant())) {
                throw new IllegalArgumentException("Side-loaded models must use the '" + ModelResourceLocation.STANDALONE_VARIANT
                        + "' variant");
            }
            models.add(model);
        }
    }

    /** The baked models, which handlers may replace (wrap) before they are used. */
    public static class ModifyBakingResult extends ModelEvent {
        public final Map<ModelResourceLocation, BakedModel> models;
        public final Function<Material, TextureAtlasSprite> textureGetter;

        /**
         * NeoForge's event also carries the model bakery; this stub holds only the baked map and
         * the texture getter.
         */
        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models,
                Function<Material, TextureAtlasSprite> textureGetter) {
            this.models = models;
            this.textureGetter = textureGetter;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }

        public Function<Material, TextureAtlasSprite> getTextureGetter() {
            return textureGetter;
        }
    }

    /** The model manager has its new models. */
    public static class BakingCompleted extends ModelEvent {
        public final ModelManager modelManager;
        public final Map<ModelResourceLocation, BakedModel> models;

        /**
         * NeoForge's event also carries the model bakery; this stub holds only the model manager
         * and the baked map.
         */
        public BakingCompleted(ModelManager modelManager, Map<ModelResourceLocation, BakedModel> models) {
            this.modelManager = modelManager;
            this.models = models;
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
