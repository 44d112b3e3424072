// Stand-in for net.minecraft.world.item.TieredItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

/** An item made of a tool material: durability, enchantability and repair item from the tier. */
public class TieredItem extends Item {
    public final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }

    @Override
    public int getEnchantmentValue() {
        return tier.getEnchantmentValue();
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return tier.getRepairIngredient().test(repairCandidate) || super.isValidRepairItem(stack, repairCandidate);
    }
}
