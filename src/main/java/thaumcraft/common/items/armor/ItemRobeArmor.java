package thaumcraft.common.items.armor;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import thaumcraft.api.IRunicArmor;
import thaumcraft.api.IVisDiscountGear;
import thaumcraft.api.aspects.Aspect;

/**
 * A piece of the traveller's robe (chest, legs or boots). Robes are dyeable like leather, through
 * {@link RecipesRobeArmorDyes}; undyed they are purple. Robes are runic without a charge of their
 * own, so runic augmentation can harden them. Each worn piece lowers vis costs of every aspect by
 * {@link #DISCOUNT} percent, as each piece of the void robe does.
 */
public class ItemRobeArmor extends ArmorItem implements IRunicArmor, IVisDiscountGear {
    /** Colour of an undyed robe, as 0xRRGGBB. */
    public static final int DEFAULT_COLOR = 0x6A3880;
    /** Vis discount of each piece, in percent. */
    public static final int DISCOUNT = 5;

    public ItemRobeArmor(Holder<ArmorMaterial> material, Type type) {
        super(material, type, new Properties().durability(type.getDurability(25)));
    }

    /**
     * The robe's colour as 0xRRGGBB without alpha: the dye colour if dyed, else
     * {@link #DEFAULT_COLOR}. Also used for the void robe, which takes the same dyes.
     */
    public static int color(ItemStack stack) {
        DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
        return dyed != null ? dyed.rgb() & 0xFFFFFF : DEFAULT_COLOR;
    }

    @Override
    public int getRunicCharge(ItemStack stack) {
        return 0;
    }

    @Override
    public int getVisDiscount(ItemStack stack, Player player, Aspect aspect) {
        return DISCOUNT;
    }
}
