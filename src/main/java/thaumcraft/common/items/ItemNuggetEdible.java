package thaumcraft.common.items;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/**
 * A meat nugget, the bonus an infernal furnace gives when cooking meat. Each is a quick bite of
 * one hunger point; its saturation is half that of the cooked meat it comes from.
 */
public class ItemNuggetEdible extends Item {
    /**
     * @param name the legacy name, "nugget" followed by the meat (chicken, beef, pork or fish);
     *             it selects the saturation.
     */
    public ItemNuggetEdible(String name) {
        super(new Properties().food(new FoodProperties.Builder()
                .nutrition(1).saturationModifier(saturation(name)).fast().build()));
    }

    /** Half the cooked meat's saturation modifier: beef and pork 0.4, chicken and fish 0.3. */
    static float saturation(String name) {
        return switch (name) {
            case "nuggetbeef", "nuggetpork" -> 0.4F;
            default -> 0.3F;
        };
    }
}
