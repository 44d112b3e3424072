// Stand-in for net.minecraft.world.item.trading.MerchantOffer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

import java.util.Optional;

/** One trade: costs, result, uses left, experience and the price changes from demand and reputation. */
public class MerchantOffer {
    public final ItemCost baseCostA;
    public final Optional<ItemCost> costB;
    public final ItemStack result;
    public int uses;
    public final int maxUses;
    public boolean rewardExp = true;
    public int specialPriceDiff;
    public int demand;
    public float priceMultiplier;
    public int xp;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier, 0);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier, int demand) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }

    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    /** The first cost after demand and special price changes (at least 1, at most a stack). */
    public ItemStack getCostA() {
        return baseCostA.itemStack().copyWithCount(getModifiedCostCount(baseCostA));
    }

    /**
     * This method and the fields above are public in this stub, while Minecraft keeps them private
     * and exposes them only through the getters and mutators.
     */
    public int getModifiedCostCount(ItemCost cost) {
        int base = cost.count();
        int extra = Math.max(0, (int) Math.floor((float) (base * demand) * priceMultiplier));
        return Math.max(1, Math.min(base + extra + specialPriceDiff, cost.itemStack().getMaxStackSize()));
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public void updateDemand() {
        demand = demand + uses - (maxUses - uses);
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getUses() {
        return uses;
    }

    public void resetUses() {
        uses = 0;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    public int getDemand() {
        return demand;
    }

    public void addToSpecialPriceDiff(int add) {
        specialPriceDiff += add;
    }

    public void resetSpecialPriceDiff() {
        specialPriceDiff = 0;
    }

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void setSpecialPriceDiff(int price) {
        specialPriceDiff = price;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getXp() {
        return xp;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public boolean needsRestock() {
        return uses > 0;
    }

    public boolean shouldRewardExp() {
        return rewardExp;
    }

    public boolean satisfiedBy(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!baseCostA.test(playerOfferA) || playerOfferA.getCount() < getModifiedCostCount(baseCostA)) {
            return false;
        }
        if (costB.isEmpty()) {
            return playerOfferB.isEmpty();
        }
        return costB.get().test(playerOfferB) && playerOfferB.getCount() >= costB.get().count();
    }

    /** Takes the costs from the two offered stacks when they satisfy the trade. */
    public boolean take(ItemStack playerOfferA, ItemStack playerOfferB) {
        if (!satisfiedBy(playerOfferA, playerOfferB)) {
            return false;
        }
        playerOfferA.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) {
            playerOfferB.shrink(getCostB().getCount());
        }
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier, demand);
        copy.specialPriceDiff = specialPriceDiff;
        copy.rewardExp = rewardExp;
        return copy;
    }
}
