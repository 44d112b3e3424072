package thaumcraft.common.items.armor;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.IGoggles;
import thaumcraft.api.nodes.IRevealer;

/**
 * Goggles of revealing: a helmet that, worn, shows aura nodes and the aspect tags of jars,
 * crucibles and other essentia holders in the world.
 */
public class ItemGoggles extends ArmorItem implements IGoggles, IRevealer {
    public ItemGoggles(Holder<ArmorMaterial> material) {
        super(material, Type.HELMET, new Properties().durability(Type.HELMET.getDurability(15)));
    }

    @Override
    public boolean showIngamePopups(ItemStack stack, LivingEntity wearer) {
        return true;
    }

    @Override
    public boolean showNodes(ItemStack stack, LivingEntity wearer) {
        return true;
    }
}
