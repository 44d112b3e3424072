package thaumcraft.api.research;

import java.util.LinkedHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * One tab of the research book: its entries by key and the grid bounds the map may be panned
 * over. The bounds grow as entries are added, so they always enclose every entry.
 */
public class ResearchCategoryList {
    public LinkedHashMap<String, ResearchItem> research = new LinkedHashMap<>();
    public int minDisplayColumn;
    public int maxDisplayColumn;
    public int minDisplayRow;
    public int maxDisplayRow;
    /** Tab icon. */
    public ResourceLocation icon;
    /** Map background, tiled behind the entries. */
    public ResourceLocation background;

    public ResearchCategoryList(ResourceLocation icon, ResourceLocation background) {
        this.icon = icon;
        this.background = background;
    }

    /** Adds an entry and widens the bounds to include its cell. */
    void add(ResearchItem item) {
        if (research.isEmpty()) {
            minDisplayColumn = maxDisplayColumn = item.displayColumn;
            minDisplayRow = maxDisplayRow = item.displayRow;
        } else {
            minDisplayColumn = Math.min(minDisplayColumn, item.displayColumn);
            maxDisplayColumn = Math.max(maxDisplayColumn, item.displayColumn);
            minDisplayRow = Math.min(minDisplayRow, item.displayRow);
            maxDisplayRow = Math.max(maxDisplayRow, item.displayRow);
        }
        research.put(item.key, item);
    }
}
