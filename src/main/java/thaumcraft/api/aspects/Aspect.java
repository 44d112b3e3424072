package thaumcraft.api.aspects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

/**
 * One aspect of essentia and vis. Every aspect has a Latin tag, which is what saved data, JSON
 * tables and commands use ("ignis", "aqua", "praecantatio"...), an RGB colour and, unless it is
 * one of the six primals, the two aspects it is combined from. All aspects register themselves in
 * {@link #aspects} when the class loads, primals first, so iterating the registry walks the
 * primals and then every compound after the two it is made of.
 *
 * <p>The table below is the mod's own: the primal colours are the shard and vis relay colours
 * (ShardPalette, VisRelayState), LIGHT = AIR + FIRE is fixed by the research table audit and
 * MAGIC = VOID + ENERGY by the centrifuge audit; the other pairs follow what each aspect means, so
 * that every compound can be reached from the primals at the research table. A compound's colour
 * is the mean of its components' colours.
 */
public class Aspect {
    /**
     * Every aspect by tag, in registration order. Callers iterate it, look tags up in it and fill
     * menus and creative tabs from it; nothing outside this class adds to it.
     */
    public static LinkedHashMap<String, Aspect> aspects = new LinkedHashMap<>();

    /** OpenGL's GL_ONE_MINUS_SRC_ALPHA, the blend NodeVisuals tests for. */
    private static final int BLEND_DARK = 771;
    /** OpenGL's GL_ONE: plain additive blending for bright aspects. */
    private static final int BLEND_ADDITIVE = 1;
    /** The sixteen legacy chat colours by formatting code, used to pick each aspect's nearest. */
    private static final int[] CHAT_COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    // The six primals, in the order every primal-indexed table uses: air, fire, water, earth,
    // order, entropy (vis relay colours, shard variants, arcane cost ring).
    public static final Aspect AIR = new Aspect("aer", 0xFFFF7E);
    public static final Aspect FIRE = new Aspect("ignis", 0xFF3C01);
    public static final Aspect WATER = new Aspect("aqua", 0x0090FF);
    public static final Aspect EARTH = new Aspect("terra", 0x00A000);
    public static final Aspect ORDER = new Aspect("ordo", 0xEECCFF);
    public static final Aspect ENTROPY = new Aspect("perditio", 0x555577);

    // Compounds of two primals.
    public static final Aspect VOID = new Aspect("vacuos", AIR, ENTROPY);
    public static final Aspect LIGHT = new Aspect("lux", AIR, FIRE);
    public static final Aspect WEATHER = new Aspect("tempestas", AIR, WATER);
    public static final Aspect MOTION = new Aspect("motus", AIR, ORDER);
    public static final Aspect COLD = new Aspect("gelum", FIRE, ENTROPY);
    public static final Aspect CRYSTAL = new Aspect("vitreus", EARTH, ORDER);
    public static final Aspect LIFE = new Aspect("victus", WATER, EARTH);
    public static final Aspect POISON = new Aspect("venenum", WATER, ENTROPY);
    public static final Aspect ENERGY = new Aspect("potentia", ORDER, FIRE);
    public static final Aspect EXCHANGE = new Aspect("permutatio", ENTROPY, ORDER);

    // Second tier.
    public static final Aspect MAGIC = new Aspect("praecantatio", VOID, ENERGY);
    public static final Aspect METAL = new Aspect("metallum", EARTH, CRYSTAL);
    public static final Aspect DEATH = new Aspect("mortuus", LIFE, ENTROPY);
    public static final Aspect FLIGHT = new Aspect("volatus", AIR, MOTION);
    public static final Aspect DARKNESS = new Aspect("tenebrae", VOID, LIGHT);
    public static final Aspect HEAL = new Aspect("sano", LIFE, ORDER);
    public static final Aspect TRAVEL = new Aspect("iter", MOTION, EARTH);
    public static final Aspect PLANT = new Aspect("herba", LIFE, EARTH);
    public static final Aspect SLIME = new Aspect("limus", LIFE, WATER);
    public static final Aspect TRAP = new Aspect("vinculum", MOTION, ENTROPY);
    public static final Aspect HUNGER = new Aspect("fames", LIFE, VOID);
    public static final Aspect BEAST = new Aspect("bestia", MOTION, LIFE);

    // Third tier and beyond.
    public static final Aspect AURA = new Aspect("auram", MAGIC, AIR);
    public static final Aspect TAINT = new Aspect("vitium", MAGIC, ENTROPY);
    public static final Aspect ELDRITCH = new Aspect("alienis", VOID, DARKNESS);
    public static final Aspect SOUL = new Aspect("spiritus", LIFE, DEATH);
    public static final Aspect UNDEAD = new Aspect("exanimis", MOTION, DEATH);
    public static final Aspect TREE = new Aspect("arbor", AIR, PLANT);
    public static final Aspect MIND = new Aspect("cognitio", FIRE, SOUL);
    public static final Aspect SENSES = new Aspect("sensus", AIR, SOUL);
    public static final Aspect FLESH = new Aspect("corpus", DEATH, BEAST);
    public static final Aspect MAN = new Aspect("humanus", BEAST, MIND);
    public static final Aspect CROP = new Aspect("messis", PLANT, MAN);
    public static final Aspect TOOL = new Aspect("instrumentum", MAN, METAL);
    public static final Aspect HARVEST = new Aspect("meto", CROP, TOOL);
    public static final Aspect MINE = new Aspect("perfodio", MAN, EARTH);
    public static final Aspect CRAFT = new Aspect("fabrico", MAN, TOOL);
    public static final Aspect WEAPON = new Aspect("telum", TOOL, ENTROPY);
    public static final Aspect ARMOR = new Aspect("tutamen", TOOL, EARTH);
    public static final Aspect GREED = new Aspect("lucrum", MAN, HUNGER);
    public static final Aspect CLOTH = new Aspect("pannus", TOOL, BEAST);
    public static final Aspect MECHANISM = new Aspect("machina", MOTION, TOOL);

    private final String tag;
    private final Aspect[] components;
    private final int color;
    private final String chatcolor;
    private final ResourceLocation image;
    private final int blend;

    /** A primal: no components, its own colour. */
    private Aspect(String tag, int color) {
        this(tag, color, null);
    }

    /** A compound of two registered aspects; its colour is the mean of theirs. */
    private Aspect(String tag, Aspect first, Aspect second) {
        this(tag, mix(first.color, second.color), new Aspect[]{first, second});
    }

    private Aspect(String tag, int color, Aspect[] components) {
        if (aspects.containsKey(tag)) throw new IllegalArgumentException("Aspect tag already registered: " + tag);
        this.tag = tag;
        this.color = color;
        this.components = components;
        this.chatcolor = nearestChatColor(color);
        this.image = ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/aspects/" + tag + ".png");
        this.blend = (color >> 16 & 255) < 128 && (color >> 8 & 255) < 128 && (color & 255) < 128 ? BLEND_DARK : BLEND_ADDITIVE;
        aspects.put(tag, this);
    }

    /** Channel-wise mean of two RGB colours. */
    private static int mix(int a, int b) {
        int r = ((a >> 16 & 255) + (b >> 16 & 255)) / 2;
        int g = ((a >> 8 & 255) + (b >> 8 & 255)) / 2;
        int bl = ((a & 255) + (b & 255)) / 2;
        return r << 16 | g << 8 | bl;
    }

    /** The formatting code ("0".."f") of the legacy chat colour closest to the given RGB. */
    private static String nearestChatColor(int rgb) {
        int best = 15;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < CHAT_COLORS.length; i++) {
            int c = CHAT_COLORS[i];
            long dr = (rgb >> 16 & 255) - (c >> 16 & 255);
            long dg = (rgb >> 8 & 255) - (c >> 8 & 255);
            long db = (rgb & 255) - (c & 255);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return Integer.toHexString(best);
    }

    /** The Latin key that saved data, JSON and commands use for this aspect. */
    public String getTag() {
        return tag;
    }

    /** The display name: the tag with its first letter in capitals, e.g. "Ignis". */
    public String getName() {
        return Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
    }

    /**
     * The translated description under "tc.aspect.&lt;tag&gt;"; without a translation the key
     * itself is returned, as for any missing language entry.
     */
    public String getLocalizedDescription() {
        return Language.getInstance().getOrDefault("tc.aspect." + tag);
    }

    /** RGB colour without alpha; callers OR in 0xFF000000 where they need an opaque ARGB. */
    public int getColor() {
        return color;
    }

    /** The legacy chat formatting code nearest the colour, written after a section sign. */
    public String getChatcolor() {
        return chatcolor;
    }

    /** The 16×16 icon texture, {@code tc4modern:textures/aspects/<tag>.png}. */
    public ResourceLocation getImage() {
        return image;
    }

    /**
     * The GL blend function for node layers of this aspect: 771 (alpha blending) for dark aspects,
     * whose colour channels all stay below half and which additive drawing would make invisible;
     * 1 (additive) for the rest.
     */
    public int getBlend() {
        return blend;
    }

    /** The two aspects this compound is made of, or null for a primal. */
    public Aspect[] getComponents() {
        return components;
    }

    public boolean isPrimal() {
        return components == null;
    }

    /** Aspects are unique objects, so equality is identity. */
    public boolean equals(Aspect other) {
        return this == other;
    }

    @Override
    public String toString() {
        return tag;
    }

    /** The aspect with this tag, or null when no aspect has it. */
    public static Aspect getAspect(String tag) {
        return tag == null ? null : aspects.get(tag);
    }

    /** The six primals in registry order (air, fire, water, earth, order, entropy), as a new list. */
    public static ArrayList<Aspect> getPrimalAspects() {
        ArrayList<Aspect> primals = new ArrayList<>();
        for (Aspect aspect : aspects.values()) if (aspect.isPrimal()) primals.add(aspect);
        return primals;
    }

    /** Every compound in registry order, as a new list. */
    public static ArrayList<Aspect> getCompoundAspects() {
        ArrayList<Aspect> compounds = new ArrayList<>();
        for (Aspect aspect : aspects.values()) if (!aspect.isPrimal()) compounds.add(aspect);
        return compounds;
    }
}
