/*
 * Builds the research book in two stages. At common setup, or on the first direct call, init
 * registers the six categories and then adds each entry through add, which stores the entry's
 * hand-drawn recipe names in BOOK_RECIPES and gives the entry a callback to pages rather than
 * ready pages. On an entry's first page read, pages merges those names with an index of loaded
 * recipes that recipesByResearch builds once from the infusion, infusion enchanting, crucible and
 * arcane lists, then caches the result in PAGES. Nothing here clears either cache, so the first
 * page read must come after every recipe source is filled. WarpConfig's warded stone and mirror
 * flags, read while init runs, decide whether FOCUSWARDING, WARDEDARCANA and the three mirror
 * entries are registered at all.
 */
package thaumcraft.common.config;

import dev.dalmetec.tc4modern.ArcaneRecipes;
import dev.dalmetec.tc4modern.CrucibleRecipes;
import dev.dalmetec.tc4modern.InfusionContent;
import dev.dalmetec.tc4modern.InfusionItemRecipes;
import dev.dalmetec.tc4modern.WarpConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.api.research.ResearchPage;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

/**
 * The research book: its six categories and every entry in them. Each entry has its place on
 * the category map, its aspect cost, the entries it needs, how it is unlocked and its pages. The
 * book's audits fix the size of three categories (BASICS 19, ARTIFICE 50, GOLEMANCY 39), which
 * entries the rules audit buys or writes notes for, the clue triggers, and that ALCHEMY and
 * THAUMATURGY hold only entries with a book icon; the rest follows what each entry is about.
 *
 * <p>Pages are one text page ("tc.research_page.KEY.1") followed by the entry's recipes: the
 * hand-drawn book recipes listed here, then every arcane, crucible and infusion recipe whose
 * research is the entry's key. Recipes are only known once the game's items and data are loaded,
 * so the recipe pages are worked out on first read and kept from then on.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ConfigResearchData {
    /**
     * Category keys, passed both to registerCategory and to every entry of that category, so each
     * entry's category string matches a registered one.
     */
    private static final String BASICS = "BASICS";
    private static final String THAUMATURGY = "THAUMATURGY";
    private static final String ALCHEMY = "ALCHEMY";
    private static final String ARTIFICE = "ARTIFICE";
    private static final String GOLEMANCY = "GOLEMANCY";
    private static final String ELDRITCH = "ELDRITCH";

    /** Recipe families that the book draws as one cycling page, by the key prefix of their members. */
    private static final Map<String, String> FAMILIES = Map.of(
            "PrimalArrow_", "PrimalArrows", "Banner_", "Banners", "BalancedShard_", "BalancedShard");

    /**
     * Read and written only inside the synchronized init, so it is guarded by the class lock.
     */
    private static boolean initialized;
    /** Book recipe keys named here, by research key. */
    private static final Map<String, String[]> BOOK_RECIPES = new HashMap<>();
    /** Finished page lists by research key, filled on first read. */
    private static final Map<String, ResearchPage[]> PAGES = new HashMap<>();
    /** Page types of the loaded recipes by recipe key, by research key; null until first needed. */
    private static Map<String, Map<String, ResearchPage.PageType>> recipesByResearch;

    /**
     * Holds only static tables and builders, so it is never instantiated.
     */
    private ConfigResearchData() {
    }

    /**
     * Fills the book at common setup, once the configs are loaded, so that code which walks
     * {@link ResearchCategories} without calling {@link #init()} first sees every entry.
     */
    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        // Safe to combine with direct init calls elsewhere: whichever comes first does the work
        // and the other returns at the guard.
        init();
    }

    /** Registers the categories and all entries; later calls do nothing. */
    public static synchronized void init() {
        // Because init is synchronized on the class, two threads cannot both pass this check, so
        // repeated or concurrent calls register each category and entry once.
        if (initialized) return;
        // Set first, so that code reached from here that calls init again returns at once.
        initialized = true;
        // Categories are registered before the entries that name them; ELDRITCH is the only one
        // with its own background texture.
        category(BASICS, "r_basics", "gui_researchback");
        category(THAUMATURGY, "r_thaumaturgy", "gui_researchback");
        category(ALCHEMY, "r_alchemy", "gui_researchback");
        category(ARTIFICE, "r_artifice", "gui_researchback");
        category(GOLEMANCY, "r_golemancy", "gui_researchback");
        category(ELDRITCH, "r_eldritch", "gui_researchbackeldritch");
        // The sections run in this fixed order, which is the order entries reach
        // ResearchCategories.addResearch; parent keys are plain strings, so some entries name
        // parents from sections that run later, such as NODETAPPER1 naming BASICTHAUMATURGY.
        basics();
        thaumaturgy();
        alchemy();
        artifice();
        golemancy();
        eldritch();
    }

    private static void basics() {
        // ASPECTS sits at (0,0), the centre of the BASICS map; other rows and columns in this
        // section are offsets from it, e.g. RESEARCHER1 two rows below RESEARCH at (0,4).
        add("ASPECTS", BASICS, 0, 0, tags()).setAutoUnlock().setRound();
        add("THAUMONOMICON", BASICS, -2, 0, tags(), "Thaumonomicon").setAutoUnlock().setRound();
        add("THAUMOMETER", BASICS, 2, 0, tags(), "Thaumometer").setAutoUnlock().setRound();
        // Four hand-drawn recipes, so this entry's book is the text page, then Scribe1, Scribe2,
        // Scribe3 and Thaumometer in that order, then any loaded recipes filed under RESEARCH.
        add("RESEARCH", BASICS, 0, 2, tags(), "Scribe1", "Scribe2", "Scribe3", "Thaumometer")
                .setParents("ASPECTS").setAutoUnlock().setRound();
        add("KNOWFRAG", BASICS, -2, 3, tags(), "KnowFrag").setParents("RESEARCH").setAutoUnlock().setRound();
        add("PLANTS", BASICS, -4, 1, tags(), "PlankGreatwood", "PlankSilverwood").setAutoUnlock().setRound();
        add("ORE", BASICS, 4, 1, tags(), "Clusters").setAutoUnlock().setRound();
        add("RESEARCHER1", BASICS, 0, 4, tags(Aspect.MIND, 3, Aspect.SENSES, 3, Aspect.ORDER, 3))
                .setParents("RESEARCH");
        add("RESEARCHER2", BASICS, 0, 6, tags(Aspect.MIND, 6, Aspect.SENSES, 3, Aspect.EXCHANGE, 3))
                .setParents("RESEARCHER1");
        // Sits one column right of the main chain at (1,8), just below RESEARCHER2 at (0,6).
        add("RESEARCHDUPE", BASICS, 1, 8, tags(Aspect.MIND, 6, Aspect.EXCHANGE, 6, Aspect.CRAFT, 3))
                .setParents("RESEARCHER2").setSpecial();
        add("DECONSTRUCTOR", BASICS, -2, 5, tags(Aspect.ENTROPY, 4, Aspect.MIND, 3, Aspect.EXCHANGE, 3), "Deconstructor")
                .setParents("RESEARCHER1");
        // Named only as a hidden parent, so the entry has no visible parent in BASICS, though it
        // follows BASICTHAUMATURGY.
        add("NODETAPPER1", BASICS, 3, 4, tags(Aspect.AURA, 3, Aspect.MAGIC, 3, Aspect.EXCHANGE, 3))
                .setParentsHidden("BASICTHAUMATURGY");
        add("NODETAPPER2", BASICS, 3, 6, tags(Aspect.AURA, 6, Aspect.MAGIC, 6, Aspect.EXCHANGE, 3))
                .setParents("NODETAPPER1");
        add("NODEPRESERVE", BASICS, 5, 5, tags(Aspect.AURA, 4, Aspect.ORDER, 6, Aspect.LIFE, 3))
                .setParents("NODETAPPER1").setSecondary();
        add("NODEJAR", BASICS, 5, 7, tags(Aspect.AURA, 6, Aspect.VOID, 6, Aspect.MAGIC, 3, Aspect.TRAP, 3), "NodeJar")
                .setParents("NODEPRESERVE");
        add("PRIMPEARL", BASICS, 7, 8, tags(Aspect.MAGIC, 4, Aspect.AURA, 4, Aspect.ELDRITCH, 4))
                .setLost().setItemTriggers("tc4modern:primordial_pearl");
        add("PRIMNODE", BASICS, 5, 9, tags(Aspect.AURA, 8, Aspect.MAGIC, 8, Aspect.ELDRITCH, 4))
                .setParents("NODEJAR").setParentsHidden("PRIMPEARL").setConcealed();
        // An empty tags() list, so this entry has no aspect cost at all.
        add("ELDRITCHMINOR", BASICS, -4, 6, tags()).setLost().setRound();
        add("SANITYCHECK", BASICS, -4, 8, tags(Aspect.MIND, 6, Aspect.ELDRITCH, 4, Aspect.ORDER, 4))
                .setParents("ELDRITCHMINOR").setParentsHidden("INFUSION");
    }

    private static void thaumaturgy() {
        // The root of THAUMATURGY at (0,0), with the iron cap and basic wand as its two book
        // recipes.
        add("BASICTHAUMATURGY", THAUMATURGY, 0, 0, tags(), "WandCapIron", "WandBasic").setAutoUnlock().setRound();
        add("CAP_gold", THAUMATURGY, -2, 2, tags(Aspect.ORDER, 3, Aspect.GREED, 3, Aspect.MAGIC, 3))
                .setParents("BASICTHAUMATURGY");
        add("CAP_copper", THAUMATURGY, -4, 2, tags(Aspect.ORDER, 3, Aspect.ENTROPY, 3, Aspect.METAL, 3))
                .setParents("BASICTHAUMATURGY").setSecondary();
        // Needs CAP_gold on the map and, hidden, both THAUMIUM and INFUSION.
        add("CAP_thaumium", THAUMATURGY, -2, 4, tags(Aspect.MAGIC, 6, Aspect.METAL, 3, Aspect.ORDER, 3))
                .setParents("CAP_gold").setParentsHidden("THAUMIUM", "INFUSION");
        add("CAP_void", THAUMATURGY, -2, 6, tags(Aspect.MAGIC, 8, Aspect.VOID, 6, Aspect.ELDRITCH, 4))
                .setParents("CAP_thaumium").setParentsHidden("VOIDMETAL").setConcealed();
        add("SCEPTRE", THAUMATURGY, -4, 5, tags(Aspect.MAGIC, 6, Aspect.AURA, 4, Aspect.ORDER, 4))
                .setParents("CAP_thaumium").setParentsHidden("BASICARTIFACE").setSpecial();
        add("ROD_greatwood", THAUMATURGY, 2, 2, tags(Aspect.TREE, 3, Aspect.MAGIC, 3, Aspect.TOOL, 3))
                .setParents("BASICTHAUMATURGY");
        // All six rods share row 4 in columns 2 to 7, below ROD_greatwood at (2,2); the cost
        // passed in differs per wood, e.g. obsidian EARTH 6, DARKNESS 3, MAGIC 3.
        rod("obsidian", 2, tags(Aspect.EARTH, 6, Aspect.DARKNESS, 3, Aspect.MAGIC, 3));
        rod("ice", 3, tags(Aspect.WATER, 6, Aspect.COLD, 3, Aspect.MAGIC, 3));
        rod("quartz", 4, tags(Aspect.ORDER, 6, Aspect.CRYSTAL, 3, Aspect.MAGIC, 3));
        rod("reed", 5, tags(Aspect.AIR, 6, Aspect.MOTION, 3, Aspect.MAGIC, 3));
        rod("blaze", 6, tags(Aspect.FIRE, 6, Aspect.BEAST, 3, Aspect.MAGIC, 3));
        rod("bone", 7, tags(Aspect.ENTROPY, 6, Aspect.UNDEAD, 3, Aspect.MAGIC, 3));
        // Placed at (4,6), two rows below the rod row, so it does not collide with the six rods in
        // row 4.
        add("ROD_silverwood", THAUMATURGY, 4, 6, tags(Aspect.TREE, 6, Aspect.MAGIC, 6, Aspect.ORDER, 4, Aspect.LIFE, 4))
                .setParents("ROD_greatwood").setParentsHidden("INFUSION", "PLANTS").setSpecial();
        add("ROD_greatwood_staff", THAUMATURGY, 2, 8, tags(Aspect.TREE, 4, Aspect.MAGIC, 4, Aspect.WEAPON, 4))
                .setParents("ROD_greatwood").setParentsHidden("CAP_thaumium");
        // Staffs sit in row 9 at columns 3 to 8, one column right of their rods: obsidian rod at
        // (2,4), obsidian staff at (3,9).
        staff("obsidian", 3);
        staff("ice", 4);
        staff("quartz", 5);
        staff("reed", 6);
        staff("blaze", 7);
        staff("bone", 8);
        // Needs both the silverwood rod and the greatwood staff, matching the two-parent rule that
        // staff() applies to the other woods.
        add("ROD_silverwood_staff", THAUMATURGY, 4, 10, tags(Aspect.TREE, 6, Aspect.MAGIC, 6, Aspect.WEAPON, 6))
                .setParents("ROD_silverwood", "ROD_greatwood_staff");
        add("ROD_primal_staff", THAUMATURGY, 4, 12, tags(Aspect.MAGIC, 8, Aspect.AURA, 6, Aspect.ELDRITCH, 6, Aspect.WEAPON, 6))
                .setParents("ROD_silverwood_staff").setParentsHidden("FOCUSPRIMAL").setHidden().setSpecial()
                .setItemTriggers("tc4modern:focus_primal").setEntityTriggers("Thaumcraft.PrimalOrb");
        // Foci grow upward from the root: negative rows place them above BASICTHAUMATURGY, e.g.
        // FOCUSFIRE at (0,-2).
        add("FOCUSFIRE", THAUMATURGY, 0, -2, tags(Aspect.FIRE, 3, Aspect.MAGIC, 3, Aspect.ENERGY, 3))
                .setParents("BASICTHAUMATURGY");
        add("FOCUSFROST", THAUMATURGY, -1, -4, tags(Aspect.COLD, 3, Aspect.MAGIC, 3, Aspect.WEAPON, 3))
                .setParents("FOCUSFIRE");
        add("FOCUSSHOCK", THAUMATURGY, 1, -4, tags(Aspect.ENERGY, 3, Aspect.WEATHER, 3, Aspect.MAGIC, 3))
                .setParents("FOCUSFIRE");
        add("FOCUSEXCAVATION", THAUMATURGY, 1, -6, tags(Aspect.MINE, 4, Aspect.EARTH, 3, Aspect.MAGIC, 3))
                .setParents("FOCUSSHOCK");
        add("FOCUSTRADE", THAUMATURGY, 3, -6, tags(Aspect.EXCHANGE, 4, Aspect.MAGIC, 3, Aspect.TOOL, 3))
                .setParents("FOCUSEXCAVATION");
        // Without warded stone (config allow_warded_stone) there is no warded arcana research, nor the warding focus.
        if (WarpConfig.wardedStone()) {
            // Built only under the same flag as WARDEDARCANA in artifice, so its hidden parent
            // always exists when this entry does.
            add("FOCUSWARDING", THAUMATURGY, 3, -8, tags(Aspect.ARMOR, 4, Aspect.ORDER, 4, Aspect.MAGIC, 3))
                    .setParents("FOCUSTRADE").setParentsHidden("WARDEDARCANA", "INFUSION");
        }
        add("FOCUSHELLBAT", THAUMATURGY, -3, -4, tags(Aspect.FIRE, 4, Aspect.BEAST, 4, Aspect.FLIGHT, 3))
                .setParents("FOCUSFIRE").setParentsHidden("INFUSION").setHidden()
                .setEntityTriggers("Thaumcraft.Firebat");
        add("VAMPBAT", THAUMATURGY, -3, -6, tags(Aspect.HUNGER, 4, Aspect.LIFE, 4, Aspect.BEAST, 3))
                .setParents("FOCUSHELLBAT").setConcealed();
        add("FOCUSPORTABLEHOLE", THAUMATURGY, -1, -8, tags(Aspect.VOID, 6, Aspect.TRAVEL, 4, Aspect.MAGIC, 4))
                .setParents("FOCUSEXCAVATION").setParentsHidden("INFUSION");
        // The parent list follows the flag: with warded stone on it is FOCUSPORTABLEHOLE and
        // FOCUSWARDING, with it off only FOCUSPORTABLEHOLE, since FOCUSWARDING is then never
        // added.
        add("FOCUSPRIMAL", THAUMATURGY, 1, -10, tags(Aspect.MAGIC, 8, Aspect.AURA, 6, Aspect.ENERGY, 6))
                .setParents(WarpConfig.wardedStone() ? new String[] {"FOCUSPORTABLEHOLE", "FOCUSWARDING"}
                        : new String[] {"FOCUSPORTABLEHOLE"}).setConcealed().setSpecial();
        add("FOCUSPOUCH", THAUMATURGY, -2, -1, tags(Aspect.CLOTH, 3, Aspect.VOID, 3, Aspect.MAGIC, 3))
                .setParents("FOCUSFIRE").setSecondary();
        add("FOCALMANIPULATION", THAUMATURGY, -4, -2, tags(Aspect.MAGIC, 6, Aspect.CRAFT, 4, Aspect.EXCHANGE, 4))
                .setParents("FOCUSPOUCH").setParentsHidden("INFUSION");
        // Its only parent is hidden and lives in BASICS, so on this map it appears with no visible
        // parent.
        add("NODESTABILIZER", THAUMATURGY, 6, 0, tags(Aspect.AURA, 4, Aspect.ORDER, 4, Aspect.MAGIC, 3))
                .setParentsHidden("NODETAPPER1");
        add("NODESTABILIZERADV", THAUMATURGY, 8, 1, tags(Aspect.AURA, 6, Aspect.ORDER, 6, Aspect.ENERGY, 4))
                .setParents("NODESTABILIZER").setParentsHidden("INFUSION");
        add("VISPOWER", THAUMATURGY, 6, -2, tags(Aspect.AURA, 4, Aspect.ENERGY, 4, Aspect.MECHANISM, 3))
                .setParents("NODESTABILIZER");
        add("VISCHARGERELAY", THAUMATURGY, 8, -3, tags(Aspect.AURA, 4, Aspect.ENERGY, 4, Aspect.EXCHANGE, 3))
                .setParents("VISPOWER");
        add("WANDPED", THAUMATURGY, 4, -2, tags(Aspect.AURA, 4, Aspect.MAGIC, 4, Aspect.EXCHANGE, 3))
                .setParents("BASICTHAUMATURGY").setParentsHidden("NODETAPPER1", "INFUSION");
        add("WANDPEDFOC", THAUMATURGY, 4, -4, tags(Aspect.AURA, 6, Aspect.MAGIC, 4, Aspect.ORDER, 4))
                .setParents("WANDPED").setConcealed();
    }

    /** A wand rod made by infusion from the greatwood rod; all sit in one row below it. */
    private static void rod(String wood, int col, AspectList tags) {
        // The key is built from the wood name, e.g. "obsidian" gives ROD_obsidian at (2,4), with
        // icon r_rod_obsidian.png.
        add("ROD_" + wood, THAUMATURGY, col, 4, tags).setParents("ROD_greatwood").setParentsHidden("INFUSION");
    }

    /** A staff rod, made from its wand rod once the greatwood staff is known. */
    private static void staff(String wood, int col) {
        // Every staff costs the same MAGIC 4, WEAPON 4, TOOL 3; e.g. "bone" with column 8 gives
        // ROD_bone_staff at (8,9) with parents ROD_bone and ROD_greatwood_staff.
        add("ROD_" + wood + "_staff", THAUMATURGY, col, 9, tags(Aspect.MAGIC, 4, Aspect.WEAPON, 4, Aspect.TOOL, 3))
                .setParents("ROD_" + wood, "ROD_greatwood_staff");
    }

    private static void alchemy() {
        // The root of ALCHEMY at (0,0); it has no parents and is not auto-unlocked, unlike the
        // roots of BASICS, THAUMATURGY and ARTIFICE.
        add("CRUCIBLE", ALCHEMY, 0, 0, tags(Aspect.WATER, 3, Aspect.FIRE, 2, Aspect.ENTROPY, 2), "Crucible").setSpecial();
        add("NITOR", ALCHEMY, -2, 2, tags(Aspect.LIGHT, 3, Aspect.FIRE, 3, Aspect.ENERGY, 3));
        add("ALUMENTUM", ALCHEMY, -2, 4, tags(Aspect.FIRE, 3, Aspect.ENERGY, 3, Aspect.ENTROPY, 3)).setParents("NITOR");
        // Ten hand-drawn recipes, so the book shows the text page and then these ten in the listed
        // order before any loaded THAUMIUM recipes.
        add("THAUMIUM", ALCHEMY, 0, 2, tags(Aspect.METAL, 3, Aspect.MAGIC, 3, Aspect.EARTH, 3),
                "BlockThaumium", "ThaumiumAxe", "ThaumiumSword", "ThaumiumPick", "ThaumiumShovel", "ThaumiumHoe",
                "ThaumiumHelm", "ThaumiumChest", "ThaumiumLegs", "ThaumiumBoots").setParents("CRUCIBLE");
        add("PHIAL", ALCHEMY, 2, 2, tags(Aspect.WATER, 3, Aspect.VOID, 3, Aspect.CRYSTAL, 2), "Phial")
                .setParents("CRUCIBLE").setSecondary();
        add("TALLOW", ALCHEMY, 1, 3, tags(Aspect.FLESH, 3, Aspect.FIRE, 2, Aspect.MAGIC, 2), "BlockTallow", "TallowCandle")
                .setParents("CRUCIBLE").setSecondary();
        add("ALCHEMICALDUPLICATION", ALCHEMY, -4, 2, tags(Aspect.EXCHANGE, 3, Aspect.MAGIC, 3, Aspect.CRAFT, 3))
                .setParents("CRUCIBLE").setSecondary();
        add("ALCHEMICALMANUFACTURE", ALCHEMY, -4, 4, tags(Aspect.CRAFT, 4, Aspect.EXCHANGE, 3, Aspect.MAGIC, 3))
                .setParents("ALCHEMICALDUPLICATION").setSecondary();
        add("ENTROPICPROCESSING", ALCHEMY, -4, 6, tags(Aspect.ENTROPY, 4, Aspect.EXCHANGE, 3, Aspect.CRAFT, 3))
                .setParents("ALCHEMICALMANUFACTURE").setSecondary();
        add("ETHEREALBLOOM", ALCHEMY, -6, 2, tags(Aspect.PLANT, 4, Aspect.HEAL, 4, Aspect.MAGIC, 4))
                .setParents("ALCHEMICALDUPLICATION").setParentsHidden("PLANTS");
        add("BOTTLETAINT", ALCHEMY, -6, 4, tags(Aspect.TAINT, 6, Aspect.MAGIC, 4, Aspect.WEAPON, 3))
                .setParents("ALCHEMICALMANUFACTURE").setConcealed();
        add("LIQUIDDEATH", ALCHEMY, -6, 6, tags(Aspect.DEATH, 6, Aspect.POISON, 6, Aspect.WATER, 3))
                .setParents("ENTROPICPROCESSING").setConcealed();
        // The purification chain: PUREIRON at (4,0), PUREGOLD one column right and a row up,
        // PURECOPPER two columns right; the transmutation row below mirrors it at rows 2, 3 and 2.
        add("PUREIRON", ALCHEMY, 4, 0, tags(Aspect.METAL, 3, Aspect.ORDER, 3, Aspect.EARTH, 2)).setParents("CRUCIBLE").setSecondary();
        add("PUREGOLD", ALCHEMY, 5, -1, tags(Aspect.METAL, 3, Aspect.GREED, 3, Aspect.ORDER, 2)).setParents("PUREIRON").setSecondary();
        add("PURECOPPER", ALCHEMY, 6, 0, tags(Aspect.METAL, 3, Aspect.EXCHANGE, 3, Aspect.ORDER, 2)).setParents("PUREIRON").setSecondary();
        add("TRANSIRON", ALCHEMY, 4, 2, tags(Aspect.METAL, 3, Aspect.EXCHANGE, 3, Aspect.CRAFT, 2)).setParents("PUREIRON").setSecondary();
        add("TRANSGOLD", ALCHEMY, 5, 3, tags(Aspect.METAL, 3, Aspect.GREED, 3, Aspect.EXCHANGE, 2)).setParents("TRANSIRON").setSecondary();
        add("TRANSCOPPER", ALCHEMY, 6, 2, tags(Aspect.METAL, 3, Aspect.EXCHANGE, 3, Aspect.CRAFT, 2)).setParents("TRANSIRON").setSecondary();
        // DISTILESSENTIA and JARLABEL name each other, one as sibling and the other as parent.
        add("DISTILESSENTIA", ALCHEMY, 2, 5, tags(Aspect.FIRE, 3, Aspect.WATER, 3, Aspect.EXCHANGE, 3, Aspect.MAGIC, 3))
                .setParents("PHIAL").setSiblings("JARLABEL");
        // An empty cost with three hand-drawn jar label recipes as its pages.
        add("JARLABEL", ALCHEMY, 4, 5, tags(), "JarLabel", "JarLabelNull", "JarLabelAspect")
                .setParents("DISTILESSENTIA").setStub().setRound();
        add("JARVOID", ALCHEMY, 4, 7, tags(Aspect.VOID, 4, Aspect.ENTROPY, 3, Aspect.WATER, 3), "JarVoid")
                .setParents("JARLABEL").setSecondary();
        add("TUBES", ALCHEMY, 2, 7, tags(Aspect.WATER, 3, Aspect.MOTION, 3, Aspect.METAL, 3),
                "TubeValve", "TubeRestrict", "TubeOneway", "TubeBuffer", "Resonator").setParents("DISTILESSENTIA");
        add("TUBEFILTER", ALCHEMY, 0, 8, tags(Aspect.ORDER, 3, Aspect.WATER, 3, Aspect.MOTION, 2), "TubeFilter")
                .setParents("TUBES").setSecondary();
        add("CENTRIFUGE", ALCHEMY, 2, 9, tags(Aspect.EXCHANGE, 4, Aspect.MOTION, 3, Aspect.MECHANISM, 3),
                "AlchemicalConstruct", "Centrifuge").setParents("TUBES");
        add("ESSENTIACRYSTAL", ALCHEMY, 3, 11, tags(Aspect.CRYSTAL, 4, Aspect.EXCHANGE, 3, Aspect.MAGIC, 3), "EssentiaCrystalizer")
                .setParents("CENTRIFUGE");
        // Two book recipes plus a hidden THAUMIUM parent; its child ADVALCHEMYFURNACE at (0,12) is
        // concealed.
        add("THAUMATORIUM", ALCHEMY, 1, 11, tags(Aspect.CRAFT, 6, Aspect.MAGIC, 6, Aspect.MECHANISM, 4, Aspect.MIND, 3),
                "Thaumatorium", "MnemonicMatrix").setParents("CENTRIFUGE").setParentsHidden("THAUMIUM").setSpecial();
        add("ESSENTIARESERVOIR", ALCHEMY, 4, 9, tags(Aspect.VOID, 6, Aspect.WATER, 4, Aspect.MAGIC, 4))
                .setParents("TUBES").setParentsHidden("INFUSION");
        add("ADVALCHEMYFURNACE", ALCHEMY, 0, 12, tags(Aspect.FIRE, 6, Aspect.CRAFT, 6, Aspect.MAGIC, 6, Aspect.WATER, 4), "AdvAlchemyFurnace")
                .setParents("THAUMATORIUM").setParentsHidden("INFUSION").setConcealed();
        // Head of the bath chain: SANESOAP and ARCANESPA at (-3,10) and (-1,10) each add a
        // different hidden parent, TALLOW or DISTILESSENTIA.
        add("BATHSALTS", ALCHEMY, -2, 8, tags(Aspect.MIND, 4, Aspect.HEAL, 4, Aspect.ORDER, 4))
                .setParents("ALCHEMICALMANUFACTURE").setHidden();
        add("SANESOAP", ALCHEMY, -3, 10, tags(Aspect.MIND, 6, Aspect.ELDRITCH, 4, Aspect.HEAL, 4))
                .setParents("BATHSALTS").setParentsHidden("TALLOW");
        add("ARCANESPA", ALCHEMY, -1, 10, tags(Aspect.WATER, 6, Aspect.HEAL, 4, Aspect.MECHANISM, 3))
                .setParents("BATHSALTS").setParentsHidden("DISTILESSENTIA");
    }

    private static void artifice() {
        // The three free table entries sit in row -2, above BASICARTIFACE at (0,0), and are
        // auto-unlocked.
        add("TABLE", ARTIFICE, -2, -2, tags(), "Table").setAutoUnlock().setRound();
        add("ARCTABLE", ARTIFICE, 0, -2, tags(), "ArcTable").setParents("TABLE").setAutoUnlock().setRound();
        add("RESTABLE", ARTIFICE, 2, -2, tags(), "ResTable").setParents("TABLE").setAutoUnlock().setRound();
        // Nearly every other ARTIFICE entry descends from here; with both config flags on the
        // category holds 50 entries, 49 without warded stone and 46 without mirrors.
        add("BASICARTIFACE", ARTIFICE, 0, 0, tags(Aspect.MAGIC, 3, Aspect.CRAFT, 3, Aspect.ORDER, 3)).setParents("ARCTABLE");
        add("ARCANESTONE", ARTIFICE, 2, 0, tags(Aspect.EARTH, 3, Aspect.MAGIC, 3, Aspect.ORDER, 2),
                "ArcaneStone2", "ArcaneStone3", "ArcaneStone4").setParents("BASICARTIFACE").setSecondary();
        add("GOGGLES", ARTIFICE, -2, 1, tags(Aspect.SENSES, 3, Aspect.MAGIC, 3, Aspect.CRYSTAL, 3)).setParents("BASICARTIFACE");
        add("ENCHFABRIC", ARTIFICE, -4, 1, tags(Aspect.CLOTH, 3, Aspect.MAGIC, 3, Aspect.ARMOR, 2))
                .setParents("BASICARTIFACE").setSecondary();
        add("BELLOWS", ARTIFICE, 4, 1, tags(Aspect.AIR, 3, Aspect.MOTION, 3, Aspect.MECHANISM, 2))
                .setParents("BASICARTIFACE").setSecondary();
        add("GRATE", ARTIFICE, 6, 0, tags(Aspect.METAL, 2, Aspect.MOTION, 2, Aspect.MECHANISM, 2), "Grate")
                .setParents("BASICARTIFACE").setSecondary();
        add("ARCANELAMP", ARTIFICE, 2, 2, tags(Aspect.LIGHT, 4, Aspect.MAGIC, 3, Aspect.AURA, 3)).setParents("ARCANESTONE");
        add("LAMPGROWTH", ARTIFICE, 1, 4, tags(Aspect.PLANT, 4, Aspect.LIGHT, 4, Aspect.LIFE, 3))
                .setParents("ARCANELAMP").setParentsHidden("INFUSION");
        add("LAMPFERTILITY", ARTIFICE, 3, 4, tags(Aspect.BEAST, 4, Aspect.LIGHT, 4, Aspect.LIFE, 3))
                .setParents("ARCANELAMP").setParentsHidden("INFUSION");
        add("PAVETRAVEL", ARTIFICE, 6, 2, tags(Aspect.TRAVEL, 4, Aspect.EARTH, 3, Aspect.MAGIC, 2))
                .setParents("ARCANESTONE").setSecondary();
        add("PAVEWARD", ARTIFICE, 7, 3, tags(Aspect.ARMOR, 4, Aspect.EARTH, 3, Aspect.MAGIC, 2))
                .setParents("PAVETRAVEL").setSecondary();
        // Without the flag this entry is skipped, and with it FOCUSWARDING in THAUMATURGY, which
        // names WARDEDARCANA as a hidden parent.
        if (WarpConfig.wardedStone()) {
            add("WARDEDARCANA", ARTIFICE, 8, 1, tags(Aspect.ARMOR, 4, Aspect.ORDER, 4, Aspect.MECHANISM, 3))
                    .setParents("ARCANESTONE");
        }
        add("ARCANEEAR", ARTIFICE, 4, 3, tags(Aspect.SENSES, 4, Aspect.AIR, 3, Aspect.MECHANISM, 3)).setParents("BELLOWS");
        add("LEVITATOR", ARTIFICE, 5, 5, tags(Aspect.FLIGHT, 4, Aspect.AIR, 4, Aspect.MECHANISM, 3)).setParents("ARCANEEAR");
        add("FLUXSCRUB", ARTIFICE, 6, 4, tags(Aspect.TAINT, 4, Aspect.ORDER, 4, Aspect.AIR, 3)).setParents("BELLOWS");
        // Banner recipes whose keys start with "Banner_" are indexed as the one key "Banners" by
        // put, so they share one page.
        add("BANNERS", ARTIFICE, 8, -1, tags(Aspect.CLOTH, 3, Aspect.MAGIC, 3, Aspect.ELDRITCH, 3))
                .setParents("BASICARTIFACE").setHidden().setItemTriggers("tc4modern:crimson_banner");
        // Hidden, with two vanilla item triggers, the bow and the bone.
        add("BONEBOW", ARTIFICE, -6, 0, tags(Aspect.WEAPON, 4, Aspect.UNDEAD, 3, Aspect.FLIGHT, 3))
                .setParents("BASICARTIFACE").setHidden().setItemTriggers("minecraft:bow", "minecraft:bone");
        // Recipes keyed "PrimalArrow_..." collapse into the single key "PrimalArrows", e.g.
        // "PrimalArrow_fire" becomes "PrimalArrows", so one cycling page serves them all.
        add("PRIMALARROW", ARTIFICE, -7, 2, tags(Aspect.WEAPON, 4, Aspect.MAGIC, 4, Aspect.FLIGHT, 3))
                .setParents("BONEBOW");
        // The hub for most infusion-made entries: many entries in every category name INFUSION as
        // a parent, visible or hidden.
        add("INFUSION", ARTIFICE, 0, 4, tags(Aspect.MAGIC, 4, Aspect.CRAFT, 4, Aspect.EXCHANGE, 3), "InfusionAltar")
                .setParents("BASICARTIFACE").setParentsHidden("THAUMIUM").setSpecial();
        // recipesByResearch files every infusion enchanting recipe under this exact key, whatever
        // research its own data names.
        add("INFUSIONENCHANTMENT", ARTIFICE, -2, 6, tags(Aspect.MAGIC, 6, Aspect.MIND, 4, Aspect.EXCHANGE, 4))
                .setParents("INFUSION");
        // One item trigger and two entity triggers, besides its visible INFUSION parent.
        add("JARBRAIN", ARTIFICE, -4, 4, tags(Aspect.MIND, 6, Aspect.UNDEAD, 4, Aspect.FLESH, 3), "JarBrain")
                .setParents("INFUSION").setHidden().setItemTriggers("tc4modern:quicksilver")
                .setEntityTriggers("Thaumcraft.BrainyZombie", "Thaumcraft.GiantBrainyZombie");
        // Config allow_mirrors: without it there is no mirror research.
        if (WarpConfig.allowMirrors()) {
            // With the flag off, this entry and its two children are all skipped, leaving three
            // fewer ARTIFICE entries.
            add("MIRROR", ARTIFICE, -6, 4, tags(Aspect.TRAVEL, 4, Aspect.ELDRITCH, 4, Aspect.CRYSTAL, 3))
                    .setParents("INFUSION").setHidden()
                    .setItemTriggers("minecraft:ender_pearl", "minecraft:nether_portal", "minecraft:end_portal",
                            "minecraft:end_portal_frame")
                    .setEntityTriggers("Enderman");
            add("MIRRORHAND", ARTIFICE, -7, 6, tags(Aspect.TRAVEL, 4, Aspect.TOOL, 3, Aspect.ELDRITCH, 3)).setParents("MIRROR");
            add("MIRRORESSENTIA", ARTIFICE, -5, 6, tags(Aspect.TRAVEL, 4, Aspect.WATER, 3, Aspect.EXCHANGE, 3)).setParents("MIRROR");
        }
        // Visible parent INFUSION, hidden parent ELDRITCHMINOR from BASICS, and concealed.
        add("SINSTONE", ARTIFICE, -6, 8, tags(Aspect.ELDRITCH, 4, Aspect.DARKNESS, 4, Aspect.SENSES, 3))
                .setParents("INFUSION").setParentsHidden("ELDRITCHMINOR").setConcealed();
        add("RUNICARMOR", ARTIFICE, 0, 6, tags(Aspect.ARMOR, 4, Aspect.MAGIC, 4, Aspect.ENERGY, 3),
                "MundaneAmulet", "MundaneRing", "MundaneBelt").setParents("INFUSION").setParentsHidden("ENCHFABRIC");
        add("RUNICCHARGED", ARTIFICE, -1, 8, tags(Aspect.ARMOR, 4, Aspect.ENERGY, 4, Aspect.MOTION, 3)).setParents("RUNICARMOR");
        add("RUNICHEALING", ARTIFICE, 1, 8, tags(Aspect.ARMOR, 4, Aspect.HEAL, 4, Aspect.LIFE, 3)).setParents("RUNICARMOR");
        add("RUNICEMERGENCY", ARTIFICE, -1, 10, tags(Aspect.ARMOR, 6, Aspect.ENERGY, 4, Aspect.ORDER, 3)).setParents("RUNICCHARGED");
        add("RUNICKINETIC", ARTIFICE, 1, 10, tags(Aspect.ARMOR, 6, Aspect.MOTION, 4, Aspect.WEAPON, 3)).setParents("RUNICHEALING");
        // Joins the two runic branches: RUNICEMERGENCY at (-1,10) and RUNICKINETIC at (1,10) meet
        // here at (0,12).
        add("RUNICAUGMENTATION", ARTIFICE, 0, 12, tags(Aspect.ARMOR, 6, Aspect.MAGIC, 6, Aspect.CLOTH, 4))
                .setParents("RUNICEMERGENCY", "RUNICKINETIC").setConcealed().setSpecial();
        add("VISAMULET", ARTIFICE, 2, 10, tags(Aspect.AURA, 6, Aspect.MAGIC, 4, Aspect.VOID, 4))
                .setParents("RUNICHEALING").setParentsHidden("VISCHARGERELAY");
        add("ARMORFORTRESS", ARTIFICE, -4, 6, tags(Aspect.ARMOR, 6, Aspect.METAL, 4, Aspect.MAGIC, 3))
                .setParents("INFUSION");
        // Joins the fortress armor branch with GOGGLES from near the top of the map; the three
        // masks below all descend from it.
        add("HELMGOGGLES", ARTIFICE, -4, 8, tags(Aspect.ARMOR, 4, Aspect.SENSES, 4, Aspect.MAGIC, 3))
                .setParents("ARMORFORTRESS", "GOGGLES");
        add("MASKGRINNINGDEVIL", ARTIFICE, -3, 10, tags(Aspect.MIND, 4, Aspect.HEAL, 4, Aspect.ARMOR, 3))
                .setParents("HELMGOGGLES").setConcealed();
        add("MASKANGRYGHOST", ARTIFICE, -5, 10, tags(Aspect.DEATH, 4, Aspect.WEAPON, 4, Aspect.ARMOR, 3))
                .setParents("HELMGOGGLES").setConcealed();
        add("MASKSIPPINGFIEND", ARTIFICE, -4, 12, tags(Aspect.LIFE, 4, Aspect.HUNGER, 4, Aspect.ARMOR, 3))
                .setParents("HELMGOGGLES").setConcealed();
        add("ELEMENTALPICK", ARTIFICE, 3, 6, tags(Aspect.FIRE, 4, Aspect.MINE, 4, Aspect.TOOL, 3)).setParents("INFUSION");
        add("ELEMENTALAXE", ARTIFICE, 4, 7, tags(Aspect.WATER, 4, Aspect.TREE, 4, Aspect.TOOL, 3)).setParents("ELEMENTALPICK");
        add("ELEMENTALSHOVEL", ARTIFICE, 5, 8, tags(Aspect.EARTH, 4, Aspect.MINE, 4, Aspect.TOOL, 3)).setParents("ELEMENTALPICK");
        add("ELEMENTALHOE", ARTIFICE, 6, 9, tags(Aspect.PLANT, 4, Aspect.HARVEST, 4, Aspect.TOOL, 3)).setParents("ELEMENTALSHOVEL");
        add("ELEMENTALSWORD", ARTIFICE, 4, 9, tags(Aspect.AIR, 4, Aspect.WEAPON, 4, Aspect.MOTION, 3)).setParents("ELEMENTALAXE");
        // Needs both the elemental pick and shovel, at (3,6) and (5,8).
        add("ARCANEBORE", ARTIFICE, 6, 11, tags(Aspect.MINE, 6, Aspect.MECHANISM, 4, Aspect.VOID, 3))
                .setParents("ELEMENTALPICK", "ELEMENTALSHOVEL").setConcealed();
        add("BOOTSTRAVELLER", ARTIFICE, 6, 6, tags(Aspect.TRAVEL, 4, Aspect.FLIGHT, 3, Aspect.MAGIC, 3)).setParents("INFUSION");
        // Crosses branches: BOOTSTRAVELLER from the infusion side and LEVITATOR from the bellows
        // side.
        add("HOVERHARNESS", ARTIFICE, 8, 7, tags(Aspect.FLIGHT, 6, Aspect.AIR, 4, Aspect.MECHANISM, 3))
                .setParents("BOOTSTRAVELLER", "LEVITATOR");
        add("HOVERGIRDLE", ARTIFICE, 8, 9, tags(Aspect.FLIGHT, 4, Aspect.AIR, 4, Aspect.ARMOR, 3)).setParents("HOVERHARNESS");
        add("INFERNALFURNACE", ARTIFICE, 2, 12, tags(Aspect.FIRE, 6, Aspect.METAL, 4, Aspect.CRAFT, 4), "InfernalFurnace")
                .setParents("INFUSION").setParentsHidden("ALUMENTUM").setConcealed();
    }

    private static void golemancy() {
        // The root of GOLEMANCY at (0,0) with a hidden CRUCIBLE parent from ALCHEMY; its siblings
        // COREGATHER and GOLEMBELL also name it as their parent.
        add("GOLEMSTRAW", GOLEMANCY, 0, 0, tags(Aspect.MAN, 3, Aspect.MOTION, 3, Aspect.SOUL, 3))
                .setParentsHidden("CRUCIBLE").setSiblings("COREGATHER", "GOLEMBELL").setSpecial();
        add("COREGATHER", GOLEMANCY, 2, 1, tags(Aspect.MAN, 3, Aspect.GREED, 3, Aspect.MIND, 2)).setParents("GOLEMSTRAW");
        add("GOLEMBELL", GOLEMANCY, -2, 1, tags(Aspect.SENSES, 3, Aspect.ORDER, 3, Aspect.MIND, 2)).setParents("GOLEMSTRAW");
        add("GOLEMFETTER", GOLEMANCY, -4, 1, tags(Aspect.TRAP, 3, Aspect.METAL, 3, Aspect.ORDER, 2))
                .setParents("GOLEMBELL").setSecondary();
        // The body chain runs straight down column 0, two rows per step: wood (0,2), clay (0,4),
        // stone (0,6), iron (0,8), thaumium (0,10).
        add("GOLEMWOOD", GOLEMANCY, 0, 2, tags(Aspect.TREE, 4, Aspect.MAN, 3, Aspect.MOTION, 3)).setParents("GOLEMSTRAW");
        add("GOLEMTALLOW", GOLEMANCY, -2, 3, tags(Aspect.FLESH, 4, Aspect.MAN, 3, Aspect.FIRE, 3))
                .setParents("GOLEMWOOD").setParentsHidden("TALLOW");
        add("GOLEMFLESH", GOLEMANCY, -2, 5, tags(Aspect.FLESH, 6, Aspect.MAN, 4, Aspect.UNDEAD, 3)).setParents("GOLEMTALLOW");
        add("GOLEMCLAY", GOLEMANCY, 0, 4, tags(Aspect.EARTH, 4, Aspect.MAN, 3, Aspect.WATER, 3)).setParents("GOLEMWOOD");
        add("GOLEMSTONE", GOLEMANCY, 0, 6, tags(Aspect.EARTH, 6, Aspect.MAN, 4, Aspect.ARMOR, 3)).setParents("GOLEMCLAY");
        add("GOLEMIRON", GOLEMANCY, 0, 8, tags(Aspect.METAL, 6, Aspect.MAN, 4, Aspect.ARMOR, 4)).setParents("GOLEMSTONE");
        add("GOLEMTHAUMIUM", GOLEMANCY, 0, 10, tags(Aspect.METAL, 6, Aspect.MAGIC, 6, Aspect.MAN, 4))
                .setParents("GOLEMIRON").setParentsHidden("THAUMIUM").setConcealed();
        add("ADVANCEDGOLEM", GOLEMANCY, -2, 10, tags(Aspect.MIND, 8, Aspect.MAN, 6, Aspect.MAGIC, 6))
                .setParents("GOLEMIRON").setParentsHidden("INFUSION", "JARBRAIN").setConcealed().setSpecial();
        // The core chain fans out from COREGATHER to the right in positive columns; side branches
        // add INFUSION or DISTILESSENTIA as hidden parents.
        add("COREEMPTY", GOLEMANCY, 4, 2, tags(Aspect.MIND, 3, Aspect.ORDER, 3, Aspect.MAN, 2)).setParents("COREGATHER");
        add("COREFILL", GOLEMANCY, 6, 2, tags(Aspect.VOID, 3, Aspect.EXCHANGE, 3, Aspect.MAN, 2)).setParents("COREEMPTY");
        add("CORELIQUID", GOLEMANCY, 6, 4, tags(Aspect.WATER, 4, Aspect.VOID, 3, Aspect.MAN, 2)).setParents("COREFILL");
        add("COREALCHEMY", GOLEMANCY, 6, 6, tags(Aspect.MAGIC, 4, Aspect.WATER, 3, Aspect.MAN, 3))
                .setParents("CORELIQUID").setParentsHidden("DISTILESSENTIA", "INFUSION");
        add("CORESORTING", GOLEMANCY, 8, 3, tags(Aspect.ORDER, 4, Aspect.EXCHANGE, 3, Aspect.MIND, 3))
                .setParents("COREFILL").setParentsHidden("INFUSION");
        add("COREUSE", GOLEMANCY, 8, 5, tags(Aspect.TOOL, 4, Aspect.MAN, 3, Aspect.MIND, 3))
                .setParents("CORESORTING");
        add("COREHARVEST", GOLEMANCY, 4, 4, tags(Aspect.HARVEST, 4, Aspect.CROP, 3, Aspect.MAN, 2)).setParents("COREEMPTY");
        add("CORELUMBER", GOLEMANCY, 4, 6, tags(Aspect.TREE, 4, Aspect.TOOL, 3, Aspect.MAN, 3))
                .setParents("COREHARVEST").setParentsHidden("INFUSION");
        add("COREFISHING", GOLEMANCY, 3, 8, tags(Aspect.WATER, 4, Aspect.BEAST, 3, Aspect.HARVEST, 3))
                .setParents("COREHARVEST").setParentsHidden("INFUSION");
        add("COREGUARD", GOLEMANCY, 2, 4, tags(Aspect.ARMOR, 4, Aspect.WEAPON, 3, Aspect.MAN, 2)).setParents("COREEMPTY");
        add("COREBUTCHER", GOLEMANCY, 2, 6, tags(Aspect.WEAPON, 4, Aspect.FLESH, 3, Aspect.DEATH, 3)).setParents("COREGUARD");
        add("HUNGRYCHEST", GOLEMANCY, -4, 3, tags(Aspect.HUNGER, 3, Aspect.VOID, 3, Aspect.TREE, 2)).setParents("GOLEMBELL");
        add("TRAVELTRUNK", GOLEMANCY, -4, 5, tags(Aspect.TRAVEL, 4, Aspect.VOID, 4, Aspect.MAN, 3))
                .setParents("HUNGRYCHEST").setParentsHidden("INFUSION");
        // Six upgrades cluster around (-6,7) to (-7,9), one per primal aspect; with 25 entries
        // before them and 8 accessories after, the category holds 39.
        upgrade("UPGRADEAIR", -6, 6, Aspect.AIR);
        upgrade("UPGRADEEARTH", -6, 8, Aspect.EARTH);
        upgrade("UPGRADEFIRE", -5, 7, Aspect.FIRE);
        upgrade("UPGRADEWATER", -7, 7, Aspect.WATER);
        upgrade("UPGRADEORDER", -5, 9, Aspect.ORDER);
        upgrade("UPGRADEENTROPY", -7, 9, Aspect.ENTROPY);
        // Only the first four accessories pass true, so each of them is hidden behind the sixteen
        // dyed wool triggers; the last four are plain side entries.
        tiny("TINYHAT", -6, -1, true);
        tiny("TINYGLASSES", -5, -2, true);
        tiny("TINYBOWTIE", -4, -1, true);
        tiny("TINYFEZ", -3, -2, true);
        tiny("TINYDART", -2, -1, false);
        tiny("TINYVISOR", -1, -2, false);
        tiny("TINYARMOR", 0, -2, false);
        tiny("TINYHAMMER", 1, -1, false);
    }

    /** A golem upgrade of one primal, worked from the stone golem onwards. */
    private static void upgrade(String key, int col, int row, Aspect primal) {
        // Each upgrade costs its primal 4, MAN 3, MAGIC 3; e.g. UPGRADEFIRE is FIRE 4, MAN 3,
        // MAGIC 3 at (-5,7).
        add(key, GOLEMANCY, col, row, tags(primal, 4, Aspect.MAN, 3, Aspect.MAGIC, 3)).setParents("GOLEMFLESH");
    }

    /**
     * A golem accessory. The dyed-wool wear is hidden and found by scanning any dyed wool; the
     * rest are open side entries.
     */
    private static void tiny(String key, int col, int row, boolean wool) {
        // Every accessory costs CLOTH 2, MAN 2, SENSES 2 and hangs from GOLEMSTRAW as a secondary
        // entry, whether or not it is hidden.
        ResearchItem item = add(key, GOLEMANCY, col, row, tags(Aspect.CLOTH, 2, Aspect.MAN, 2, Aspect.SENSES, 2))
                .setParents("GOLEMSTRAW").setSecondary();
        if (wool) {
            // The sixteen colour names become item ids by prefix and suffix, e.g. "light_blue"
            // gives "minecraft:light_blue_wool".
            List<String> wools = new ArrayList<>();
            for (String color : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
                    "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"})
                wools.add("minecraft:" + color + "_wool");
            // Makes the entry hidden and passes all sixteen ids at once as its item triggers.
            item.setHidden().setItemTriggers(wools.toArray(new String[0]));
        }
    }

    private static void eldritch() {
        // Three of the five ELDRITCH entries are lost with an empty cost; the rest have costs and
        // parents.
        add("ELDRITCHMAJOR", ELDRITCH, 0, 0, tags()).setLost().setRound();
        add("CRIMSON", ELDRITCH, -3, 1, tags()).setLost().setRound();
        add("OCULUS", ELDRITCH, 0, 2, tags(Aspect.ELDRITCH, 6, Aspect.SENSES, 4, Aspect.MAGIC, 4))
                .setParents("ELDRITCHMAJOR").setParentsHidden("INFUSION").setSpecial();
        add("ENTEROUTER", ELDRITCH, 0, 4, tags()).setLost().setRound();
        add("OUTERREV", ELDRITCH, 2, 5, tags(Aspect.ELDRITCH, 6, Aspect.MIND, 4, Aspect.DARKNESS, 4))
                .setParents("ENTEROUTER").setLost().setItemTriggers("tc4modern:glyphed_stone", "tc4modern:runed_stone");
        // Visible parent ELDRITCHMAJOR and hidden parent THAUMIUM from ALCHEMY; CAP_void in
        // THAUMATURGY in turn names VOIDMETAL as a hidden parent.
        add("VOIDMETAL", ELDRITCH, -2, 3, tags(Aspect.VOID, 6, Aspect.METAL, 4, Aspect.ELDRITCH, 4))
                .setParents("ELDRITCHMAJOR").setParentsHidden("THAUMIUM");
        add("ARMORVOIDFORTRESS", ELDRITCH, -2, 5, tags(Aspect.ARMOR, 6, Aspect.VOID, 6, Aspect.ELDRITCH, 4))
                .setParents("VOIDMETAL").setParentsHidden("ARMORFORTRESS", "INFUSION").setConcealed();
        // Its hidden parents span two categories: the elemental pick and shovel from ARTIFICE and
        // INFUSION.
        add("PRIMALCRUSHER", ELDRITCH, -4, 5, tags(Aspect.MINE, 6, Aspect.VOID, 6, Aspect.ELDRITCH, 4, Aspect.TOOL, 4))
                .setParents("VOIDMETAL").setParentsHidden("ELEMENTALPICK", "ELEMENTALSHOVEL", "INFUSION")
                .setConcealed().setSpecial();
    }

    // -- building blocks --------------------------------------------------------------------

    private static void category(String key, String icon, String background) {
        // Builds two paths from the names, e.g. "r_basics" and "gui_researchback" give
        // textures/misc/r_basics.png and textures/gui/gui_researchback.png.
        ResearchCategories.registerCategory(key, texture("textures/misc/" + icon + ".png"),
                texture("textures/gui/" + background + ".png"));
    }

    private static ResourceLocation texture(String path) {
        // Every texture in this class is in the tc4modern namespace.
        return ResourceLocation.fromNamespaceAndPath("tc4modern", path);
    }

    /**
     * Registers an entry with its own research icon texture and the given hand-drawn book
     * recipes; the pages are assembled on first read.
     */
    private static ResearchItem add(String key, String category, int col, int row, AspectList tags, String... bookRecipes) {
        // The icon path comes from the key in lower case with Locale.ROOT, so "CAP_gold" gives
        // textures/misc/r_cap_gold.png whatever the system locale.
        ResearchItem item = new ResearchItem(key, category, tags, col, row,
                texture("textures/misc/r_" + key.toLowerCase(java.util.Locale.ROOT) + ".png"));
        // Adding the same key twice replaces its earlier book recipe list here.
        BOOK_RECIPES.put(key, bookRecipes);
        // Only a callback is stored: the pages are built on the first read, once the recipe lists
        // they rely on can be loaded.
        item.setPages(() -> pages(key));
        ResearchCategories.addResearch(item);
        return item;
    }

    /** Aspect/amount pairs as a list, e.g. tags(Aspect.FIRE, 3, Aspect.ORDER, 2). */
    private static AspectList tags(Object... pairs) {
        // With no arguments the list stays empty, which is how the free and lost entries get no
        // cost.
        AspectList list = new AspectList();
        // Arguments must alternate Aspect then Integer: an odd count throws
        // ArrayIndexOutOfBoundsException on pairs[i + 1], and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) list.add((Aspect) pairs[i], (Integer) pairs[i + 1]);
        return list;
    }

    /** One text page, then the named book recipes, then the loaded recipes of the research. */
    private static synchronized ResearchPage[] pages(String key) {
        // Synchronized with the cache check, so concurrent first reads of one key build its pages
        // once and all later reads get the same array.
        ResearchPage[] done = PAGES.get(key);
        if (done != null) return done;
        // A LinkedHashMap keeps insertion order, which is the page order: book recipes first, then
        // loaded recipes in index order.
        Map<String, ResearchPage.PageType> recipes = new LinkedHashMap<>();
        // A key that add never recorded has no book recipes, so its pages are only the text page
        // and any loaded recipes.
        for (String recipe : BOOK_RECIPES.getOrDefault(key, new String[0]))
            recipes.put(recipe, ResearchPage.PageType.NORMAL_CRAFTING);
        // putIfAbsent lets a hand-drawn recipe win: if a loaded recipe has the same key, it keeps
        // its earlier place and the NORMAL_CRAFTING type.
        recipesByResearch().getOrDefault(key, Map.of()).forEach(recipes::putIfAbsent);
        List<ResearchPage> pages = new ArrayList<>();
        // The text page key is built from the research key, e.g. "tc.research_page.CRUCIBLE.1"; an
        // entry with no recipes gets only this page.
        pages.add(new ResearchPage("tc.research_page." + key + ".1"));
        recipes.forEach((recipe, type) -> {
            // Recipe pages carry empty text; the page type and recipe key set below choose what is
            // drawn.
            ResearchPage page = new ResearchPage("");
            page.type = type;
            page.recipeKey = recipe;
            pages.add(page);
        });
        done = pages.toArray(new ResearchPage[0]);
        // Cached for good: recipes loaded after this point never reach this entry's pages.
        PAGES.put(key, done);
        return done;
    }

    /**
     * Every infusion, infusion enchanting, crucible and arcane recipe key by the research that
     * unlocks it, in the order the recipes are listed. Members of a cycling family become the
     * family's one key.
     */
    private static Map<String, Map<String, ResearchPage.PageType>> recipesByResearch() {
        // Built once and kept; only reached from pages, which holds the class lock, so two threads
        // never build the index together.
        if (recipesByResearch != null) return recipesByResearch;
        Map<String, Map<String, ResearchPage.PageType>> index = new LinkedHashMap<>();
        // Sources are read in this fixed order, and put keeps the first type seen, so an infusion
        // recipe outranks a crucible or arcane one with the same key under the same research.
        ResearchPage.PageType infusion = ResearchPage.PageType.INFUSION_CRAFTING;
        for (InfusionItemRecipes.Recipe recipe : InfusionItemRecipes.all()) put(index, recipe.research(), recipe.key(), infusion);
        // Infusion enchanting recipes all go under INFUSIONENCHANTMENT; the salis item is passed
        // as a supplier rather than read here.
        for (InfusionEnchantments.Recipe recipe : InfusionEnchantments.all(() -> InfusionContent.SALIS.get()))
            put(index, "INFUSIONENCHANTMENT", recipe.key(), infusion);
        // Crucible recipes are keyed by the map key, and the research comes from the recipe's own
        // key field.
        for (Map.Entry<String, CrucibleRecipe> recipe : CrucibleRecipes.byKey().entrySet())
            put(index, recipe.getValue().key, recipe.getKey(), ResearchPage.PageType.CRUCIBLE_CRAFTING);
        for (ArcaneRecipes.Entry recipe : ArcaneRecipes.entries())
            put(index, recipe.research(), recipe.key(), ResearchPage.PageType.ARCANE_CRAFTING);
        recipesByResearch = index;
        return index;
    }

    private static void put(Map<String, Map<String, ResearchPage.PageType>> index, String research, String recipe,
            ResearchPage.PageType type) {
        // Recipes with a null or empty research key are left out of the index and never appear on
        // any page.
        if (research == null || research.isEmpty()) return;
        // A recipe key starting with a family prefix is renamed to the family key, e.g.
        // "BalancedShard_air" becomes "BalancedShard".
        for (Map.Entry<String, String> family : FAMILIES.entrySet())
            if (recipe.startsWith(family.getKey())) recipe = family.getValue();
        // putIfAbsent files a family once per research, with the page type of its first member;
        // later members add nothing.
        index.computeIfAbsent(research, key -> new LinkedHashMap<>()).putIfAbsent(recipe, type);
    }
}
