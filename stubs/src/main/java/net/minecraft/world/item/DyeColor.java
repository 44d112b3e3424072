// Stand-in for net.minecraft.world.item.DyeColor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE(16383998), ORANGE(16351261), MAGENTA(13061821), LIGHT_BLUE(3847130), YELLOW(16701501), LIME(8439583),
    PINK(15961002), GRAY(4673362), LIGHT_GRAY(10329495), CYAN(1481884), PURPLE(8991416), BLUE(3949738),
    BROWN(8606770), GREEN(6192150), RED(11546150), BLACK(1908001);

    public final int textureDiffuseColor;

    /**
     * The value is kept exactly as given, with no alpha bits. The game stores the same RGB made
     * opaque, with alpha 255.
     */
    DyeColor(int textureDiffuseColor) {
        this.textureDiffuseColor = textureDiffuseColor;
    }

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getSerializedName() {
        return getName();
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }

    /** The colour with this id; out-of-range ids give white. */
    public static DyeColor byId(int colorId) {
        return colorId >= 0 && colorId < values().length ? values()[colorId] : WHITE;
    }

    public static DyeColor byName(String name, DyeColor defaultColor) {
        for (DyeColor c : values()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return defaultColor;
    }
}
