package dev.dalmetec.tc4modern;

/**
 * Names and colours of the sixteen marker colours a golem can filter by, indexed by dye id
 * (0 white to 15 black). A colour of -1 means any colour and has no entry here.
 */
public final class GolemColors {
    private GolemColors() {
    }

    public static final String[] NAMES = {"White", "Orange", "Magenta", "Light Blue", "Yellow", "Lime", "Pink",
            "Gray", "Light Gray", "Cyan", "Purple", "Blue", "Brown", "Green", "Red", "Black"};
    /** 0xRRGGBB per dye id; the same table the bell draws its markers with. */
    public static final int[] RGB = GolemBellClient.COLORS;
}
