package thaumcraft.api.research;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * One entry of the research book: where it sits on its category's map, what it costs in aspect
 * points, which entries must come first, the pages it shows and how it is unlocked. Entries are
 * built once by ConfigResearchData and registered with {@link ResearchCategories}; the setters
 * return the entry so that a definition reads as one chain.
 */
public class ResearchItem {
    public final String key;
    public final String category;
    /** Aspect cost of the research notes or of buying the research; empty for free entries. */
    public final AspectList tags;
    /** Grid position on the category map, in cells of 24 pixels. */
    public final int displayColumn;
    public final int displayRow;
    /** Icon as an item; null when the entry shows a texture instead. */
    public final ItemStack icon_item;
    /** Icon as a texture; null when the entry shows an item. */
    public final ResourceLocation icon_resource;
    /** Keys that must be complete before this one can be researched, drawn as lines on the map. */
    public String[] parents;
    /** Keys that must also be complete but are not drawn. */
    public String[] parentsHidden;
    /** Keys completed together with this one when their own requisites are met. */
    public String[] siblings;

    private ResearchPage[] pages = new ResearchPage[0];
    private Supplier<ResearchPage[]> pageSource;
    private String[] itemTriggers;
    private String[] entityTriggers;
    private Aspect[] aspectTriggers;
    private boolean hidden;
    private boolean lost;
    private boolean virtual;
    private boolean stub;
    private boolean special;
    private boolean secondary;
    private boolean concealed;
    private boolean round;
    private boolean autoUnlock;

    /** An entry shown with an item icon. */
    public ResearchItem(String key, String category, AspectList tags, int col, int row, ItemStack icon) {
        this(key, category, tags, col, row, icon, null);
    }

    /** An entry shown with a texture icon. */
    public ResearchItem(String key, String category, AspectList tags, int col, int row, ResourceLocation icon) {
        this(key, category, tags, col, row, null, icon);
    }

    private ResearchItem(String key, String category, AspectList tags, int col, int row, ItemStack item,
            ResourceLocation texture) {
        this.key = key;
        this.category = category;
        this.tags = tags == null ? new AspectList() : tags;
        this.displayColumn = col;
        this.displayRow = row;
        this.icon_item = item;
        this.icon_resource = texture;
    }

    /** The translated name, "tc.research_name.&lt;key&gt;". */
    public String getName() {
        return Component.translatable("tc.research_name." + key).getString();
    }

    /** The translated subtitle shown under the name, "tc.research_text.&lt;key&gt;". */
    public String getText() {
        return Component.translatable("tc.research_text." + key).getString();
    }

    /** The pages of the entry, from the page source when one is set. */
    public ResearchPage[] getPages() {
        return pageSource != null ? pageSource.get() : pages;
    }

    public ResearchItem setPages(ResearchPage... pages) {
        this.pages = pages;
        this.pageSource = null;
        return this;
    }

    /**
     * Pages worked out when they are first read rather than when the entry is defined, for pages
     * that list recipes: recipes are only known once the game has loaded its items and data.
     */
    public ResearchItem setPages(Supplier<ResearchPage[]> source) {
        this.pageSource = source;
        return this;
    }

    public ResearchItem setParents(String... parents) {
        this.parents = parents;
        return this;
    }

    public ResearchItem setParentsHidden(String... parents) {
        this.parentsHidden = parents;
        return this;
    }

    public ResearchItem setSiblings(String... siblings) {
        this.siblings = siblings;
        return this;
    }

    /**
     * Items whose scan reveals this entry as a clue, or null when none does. Resolved from their
     * ids on each call, so the entry can be defined before the item registry is filled.
     */
    public ItemStack[] getItemTriggers() {
        if (itemTriggers == null) return null;
        List<ItemStack> stacks = new ArrayList<>();
        for (String id : itemTriggers) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location != null && BuiltInRegistries.ITEM.containsKey(location))
                stacks.add(new ItemStack(BuiltInRegistries.ITEM.get(location)));
        }
        return stacks.toArray(new ItemStack[0]);
    }

    public ResearchItem setItemTriggers(String... itemIds) {
        this.itemTriggers = itemIds;
        return this;
    }

    /** Entity clue names (ScanTarget.entityClue) whose scan reveals this entry, or null. */
    public String[] getEntityTriggers() {
        return entityTriggers;
    }

    public ResearchItem setEntityTriggers(String... entities) {
        this.entityTriggers = entities;
        return this;
    }

    /** Aspects whose presence in a scan reveals this entry, or null. */
    public Aspect[] getAspectTriggers() {
        return aspectTriggers;
    }

    public ResearchItem setAspectTriggers(Aspect... aspects) {
        this.aspectTriggers = aspects;
        return this;
    }

    /** Not shown on the map until found through a clue or research pages. */
    public boolean isHidden() {
        return hidden;
    }

    public ResearchItem setHidden() {
        hidden = true;
        return this;
    }

    /** Not shown until a clue from scanning reveals it. */
    public boolean isLost() {
        return lost;
    }

    public ResearchItem setLost() {
        lost = true;
        return this;
    }

    /** Never shown: a key that only exists to gate recipes or other entries. */
    public boolean isVirtual() {
        return virtual;
    }

    public ResearchItem setVirtual() {
        virtual = true;
        return this;
    }

    /** Cannot be researched on its own; it is completed as a sibling of another entry. */
    public boolean isStub() {
        return stub;
    }

    public ResearchItem setStub() {
        stub = true;
        return this;
    }

    /** Drawn with the special frame on the map. */
    public boolean isSpecial() {
        return special;
    }

    public ResearchItem setSpecial() {
        special = true;
        return this;
    }

    /** A side entry that can be bought with aspect points on normal difficulty. */
    public boolean isSecondary() {
        return secondary;
    }

    public ResearchItem setSecondary() {
        secondary = true;
        return this;
    }

    /** Shown only once all its requisites are complete. */
    public boolean isConcealed() {
        return concealed;
    }

    public ResearchItem setConcealed() {
        concealed = true;
        return this;
    }

    /** Drawn with the round frame on the map. */
    public boolean isRound() {
        return round;
    }

    public ResearchItem setRound() {
        round = true;
        return this;
    }

    /** Counts as complete for every player from the start. */
    public boolean isAutoUnlock() {
        return autoUnlock;
    }

    public ResearchItem setAutoUnlock() {
        autoUnlock = true;
        return this;
    }
}
