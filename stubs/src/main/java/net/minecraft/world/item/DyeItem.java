// Stand-in for net.minecraft.world.item.DyeItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

/**
 * Unlike Minecraft's DyeItem, this stub has no sheep-dyeing or sign-dyeing behaviour.
 */
public class DyeItem extends Item {
    public static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);

    public final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        ITEM_BY_COLOR.put(dyeColor, this);
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    public static DyeItem byColor(DyeColor color) {
        // Unlike Minecraft's byColor, this stub calls Items.bootstrap before the map lookup.
        Items.bootstrap();
        return ITEM_BY_COLOR.get(color);
    }
}
