package thaumcraft.api.research;

import java.util.LinkedHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The research book's registry: every category tab by key, in the order the tabs are shown, and
 * through them every research entry. ConfigResearchData fills it once.
 */
public final class ResearchCategories {
    public static LinkedHashMap<String, ResearchCategoryList> researchCategories = new LinkedHashMap<>();

    private ResearchCategories() {
    }

    /** The category, or null when no category has this key. */
    public static ResearchCategoryList getResearchList(String key) {
        return researchCategories.get(key);
    }

    /** The translated tab title, "tc.research_category.&lt;key&gt;". */
    public static String getCategoryName(String key) {
        return Component.translatable("tc.research_category." + key).getString();
    }

    /** The entry with this key from whichever category holds it, or null when none does. */
    public static ResearchItem getResearch(String key) {
        for (ResearchCategoryList list : researchCategories.values()) {
            ResearchItem item = list.research.get(key);
            if (item != null) return item;
        }
        return null;
    }

    /** Adds a tab, keeping an existing one with the same key. */
    public static void registerCategory(String key, ResourceLocation icon, ResourceLocation background) {
        researchCategories.putIfAbsent(key, new ResearchCategoryList(icon, background));
    }

    /** Adds an entry to its own category, which must have been registered. */
    public static void addResearch(ResearchItem item) {
        ResearchCategoryList list = researchCategories.get(item.category);
        if (list == null) throw new IllegalStateException("Unknown research category " + item.category + " for " + item.key);
        list.add(item);
    }
}
