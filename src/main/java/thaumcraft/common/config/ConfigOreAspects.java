/*
 * Holds a fixed table of default aspect assignments, each pairing an ore dictionary tag with an
 * aspect list and an optional metal name. The table covers stone and wood, vanilla gems and dusts,
 * iron and gold, four metals (copper, tin, silver and lead) and the sixteen dyes. Callers read the
 * static list; nothing here looks tags up or applies the aspects.
 */
package thaumcraft.common.config;

import java.util.List;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Static default aspect table for ore dictionary tags. An entry with a
 * non-empty ingot name belongs to that metal.
 */
public final class ConfigOreAspects {

    /**
     * One table row. requiredIngot is an empty string for every vanilla material, iron and gold
     * included, and a lowercase metal name only on the copper, tin, silver and lead rows. The
     * aspects list is built once, when the class is initialised, and is held by the record as
     * given.
     */
    public record Entry(String legacyTag, String requiredIngot, AspectList aspects) {}

    /**
     * List.of makes the list unmodifiable, so rows cannot be added, removed or replaced at
     * runtime. Order follows the source: the metal rows sit together, four per metal, in the order
     * nugget, ingot, dust, ore. Each metal row has METAL and, apart from the nuggets, one marker
     * aspect for its metal: EXCHANGE for copper, CRYSTAL for tin, GREED for silver and ORDER for
     * lead. For example, the tin ore row gives METAL 3, ENTROPY 1 and CRYSTAL 1, while the tin
     * nugget row gives only METAL 1.
     */
    public static final List<Entry> ENTRIES = List.of(
        new Entry("stone", "", new AspectList().add(Aspect.EARTH, 2)),
        new Entry("cobblestone", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.ENTROPY, 1)),
        new Entry("logWood", "", new AspectList().add(Aspect.TREE, 4)),
        new Entry("plankWood", "", new AspectList().add(Aspect.TREE, 1)),
        new Entry("slabWood", "", new AspectList().add(Aspect.TREE, 1)),
        new Entry("stairWood", "", new AspectList().add(Aspect.TREE, 1)),
        new Entry("stickWood", "", new AspectList().add(Aspect.TREE, 1)),
        new Entry("treeSapling", "", new AspectList().add(Aspect.TREE, 1).add(Aspect.PLANT, 2)),
        new Entry("treeLeaves", "", new AspectList().add(Aspect.PLANT, 1)),
        new Entry("oreLapis", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.SENSES, 3)),
        new Entry("oreDiamond", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.GREED, 3).add(Aspect.CRYSTAL, 3)),
        new Entry("gemDiamond", "", new AspectList().add(Aspect.CRYSTAL, 4).add(Aspect.GREED, 4)),
        new Entry("oreRedstone", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.ENERGY, 2).add(Aspect.MECHANISM, 2)),
        new Entry("oreEmerald", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.GREED, 4).add(Aspect.CRYSTAL, 3)),
        new Entry("gemEmerald", "", new AspectList().add(Aspect.CRYSTAL, 4).add(Aspect.GREED, 5)),
        new Entry("oreQuartz", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.CRYSTAL, 3)),
        new Entry("nuggetIron", "", new AspectList().add(Aspect.METAL, 1)),
        new Entry("oreIron", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.METAL, 3)),
        new Entry("dustIron", "", new AspectList().add(Aspect.METAL, 3).add(Aspect.ENTROPY, 1)),
        new Entry("oreGold", "", new AspectList().add(Aspect.EARTH, 1).add(Aspect.METAL, 2).add(Aspect.GREED, 1)),
        new Entry("dustGold", "", new AspectList().add(Aspect.METAL, 2).add(Aspect.ENTROPY, 1).add(Aspect.GREED, 1)),
        new Entry("dustRedstone", "", new AspectList().add(Aspect.ENERGY, 2).add(Aspect.MECHANISM, 1)),
        new Entry("dustGlowstone", "", new AspectList().add(Aspect.SENSES, 1).add(Aspect.LIGHT, 2)),
        new Entry("glowstone", "", new AspectList().add(Aspect.SENSES, 3).add(Aspect.LIGHT, 10)),
        new Entry("nuggetCopper", "copper", new AspectList().add(Aspect.METAL, 1)),
        new Entry("ingotCopper", "copper", new AspectList().add(Aspect.METAL, 3).add(Aspect.EXCHANGE, 1)),
        new Entry("dustCopper", "copper", new AspectList().add(Aspect.METAL, 2).add(Aspect.ENTROPY, 1).add(Aspect.EXCHANGE, 1)),
        new Entry("oreCopper", "copper", new AspectList().add(Aspect.METAL, 2).add(Aspect.EARTH, 1).add(Aspect.EXCHANGE, 1)),
        new Entry("nuggetTin", "tin", new AspectList().add(Aspect.METAL, 1)),
        new Entry("ingotTin", "tin", new AspectList().add(Aspect.METAL, 3).add(Aspect.CRYSTAL, 1)),
        new Entry("dustTin", "tin", new AspectList().add(Aspect.METAL, 2).add(Aspect.ENTROPY, 1).add(Aspect.CRYSTAL, 1)),
        new Entry("oreTin", "tin", new AspectList().add(Aspect.METAL, 3).add(Aspect.ENTROPY, 1).add(Aspect.CRYSTAL, 1)),
        new Entry("nuggetSilver", "silver", new AspectList().add(Aspect.METAL, 1)),
        new Entry("ingotSilver", "silver", new AspectList().add(Aspect.METAL, 3).add(Aspect.GREED, 1)),
        new Entry("dustSilver", "silver", new AspectList().add(Aspect.METAL, 2).add(Aspect.ENTROPY, 1).add(Aspect.GREED, 1)),
        new Entry("oreSilver", "silver", new AspectList().add(Aspect.METAL, 3).add(Aspect.ENTROPY, 1).add(Aspect.GREED, 1)),
        new Entry("nuggetLead", "lead", new AspectList().add(Aspect.METAL, 1)),
        new Entry("ingotLead", "lead", new AspectList().add(Aspect.METAL, 3).add(Aspect.ORDER, 1)),
        new Entry("dustLead", "lead", new AspectList().add(Aspect.METAL, 2).add(Aspect.ENTROPY, 1).add(Aspect.ORDER, 1)),
        new Entry("oreLead", "lead", new AspectList().add(Aspect.METAL, 3).add(Aspect.ENTROPY, 1).add(Aspect.ORDER, 1)),
        new Entry("dyeBlack", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeRed", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeGreen", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeBrown", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeBlue", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyePurple", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeCyan", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeLightGray", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeGray", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyePink", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeLime", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeYellow", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeLightBlue", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeMagenta", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeOrange", "", new AspectList().add(Aspect.SENSES, 1)),
        new Entry("dyeWhite", "", new AspectList().add(Aspect.SENSES, 1))
    );

    /**
     * The private constructor, together with the final class, means the class is never
     * instantiated and is only a holder for ENTRIES.
     */
    private ConfigOreAspects() {}
}
