/*
 * A research entry page tagged with a type. Each constructor fills only the fields that its type
 * uses and leaves the others null. getTranslatedText resolves text as a translation key.
 */
package thaumcraft.api.research;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.api.aspects.AspectList;

public class ResearchPage {

    public enum PageType {
        TEXT, TEXT_CONCEALED, IMAGE, ASPECTS,

        /**
         * No constructor here sets these types, so they are assigned through the public fields.
         */
        NORMAL_CRAFTING, COMPOUND_CRAFTING, ARCANE_CRAFTING,
        CRUCIBLE_CRAFTING, INFUSION_CRAFTING
    }

    public PageType type = PageType.TEXT;

    public String text;

    public String research;

    public ResourceLocation image;

    public AspectList aspects;

    public String recipeKey;

    public ResearchPage(String text) {
        type = PageType.TEXT;
        this.text = text;
    }

    /**
     * Concealed text also stores a research key.
     */
    public ResearchPage(String research, String text) {
        type = PageType.TEXT_CONCEALED;
        this.research = research;
        this.text = text;
    }

    public ResearchPage(ResourceLocation image, String caption) {
        type = PageType.IMAGE;
        this.image = image;
        this.text = caption;
    }

    public ResearchPage(AspectList as) {
        type = PageType.ASPECTS;
        this.aspects = as;
    }

    public String getTranslatedText() {
        // A null key gives an empty string, and an untranslated key comes back unchanged.
        return text == null ? "" : Component.translatable(text).getString();
    }
}
