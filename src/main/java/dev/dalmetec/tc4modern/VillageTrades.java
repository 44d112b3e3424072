/*
 * Builds the trade lists for the wizard and banker professions and adds them to a villager's trade
 * tables when the trade event fires for one of them. Each Offer holds a trade level and two
 * functions that roll the buy and sell stacks again every time the game asks it for a concrete
 * offer. The helpers mod, item and emerald build those functions from a fixed minimum count plus a
 * random extra.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.function.Function;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Trade tables for the wizard and banker professions.
 */
@EventBusSubscriber(modid = "tc4modern")
final class VillageTrades {

    /** A stack of the mod item registered under the given key. */
    static ItemStack mod(String id, int count) {
        // copyWithCount returns a new stack, so the stack that PechTrades.mod returns is not
        // changed.
        return PechTrades.mod(id).copyWithCount(count);
    }

    /**
     * Makes a fixed trade with 7 uses, no villager XP and a price multiplier of 0, so demand does
     * not change the price.
     */
    static MerchantOffer trade(ItemStack buy, ItemStack sell) {
        return new MerchantOffer(new ItemCost(buy.getItem(),
                buy.getCount()), sell, 7, 0, 0.0F);
    }

    /**
     * level runs from 1 to 5. It picks the trade-table tier the offer is added to and the XP entry
     * it grants.
     */
    record Offer(int level, Function<RandomSource, ItemStack> buy,
            Function<RandomSource, ItemStack> sell)
            implements VillagerTrades.ItemListing {

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource r) {
            // The cost is rolled before the result, and both are rolled again for each offer made.
            ItemStack cost = buy.apply(r);
            // An offer has 12 uses and a 0.05 price multiplier. A level 3 offer grants XP[2] = 20,
            // and a level outside 1..5 would throw on the array index.
            return new MerchantOffer(new ItemCost(cost.getItem(),
                    cost.getCount()), sell.apply(r), 12,
                    XP[level - 1], 0.05F);
        }
    }

    /** Villager XP per trade, indexed by offer level minus one. */
    static final int[] XP = new int[]{2, 10, 20, 30, 30};

    /**
     * The count is min plus a random value in [0, extra). For min 20 and extra 3 that gives 20 to
     * 22. An extra of 0 or less gives exactly min and skips nextInt, which rejects a bound that is
     * not positive.
     */
    static Function<RandomSource, ItemStack> mod(String id,
            int min, int extra) {
        return r -> mod(id, min + (extra > 0 ? r.nextInt(extra) : 0));
    }

    static Function<RandomSource, ItemStack> item(Item it,
            int min, int extra) {
        return r -> new ItemStack(it,
                min + (extra > 0 ? r.nextInt(extra) : 0));
    }

    static Function<RandomSource, ItemStack> emerald(int min, int extra) {
        return item(Items.EMERALD, min, extra);
    }

    /**
     * Returns a new immutable list on each call. In the shard offer and the primal-ring offer, the
     * result is one of the first six shards or one of the first six primal aspects, picked at
     * random.
     */
    static List<Offer> offers(boolean wizard) {
        if (wizard) {
            return List.of(
                    new Offer(1, mod("coin", 20, 3), emerald(1, 0)),
                    new Offer(1, mod("tallow", 4, 3), emerald(1, 0)),
                    new Offer(1, emerald(1, 0), r -> new ItemStack(
                            (ItemLike) TC4Modern.SHARDS.get(r.nextInt(6)).get(),
                            2 + r.nextInt(2))),
                    new Offer(2, mod("amber", 4, 3), emerald(1, 0)),
                    new Offer(2, emerald(1, 0),
                            mod("knowledge_fragment", 1, 0)),
                    new Offer(2, emerald(1, 0),
                            mod("alumentum", 1, 0)),
                    new Offer(3, mod("chicken_nugget", 24, 8), emerald(1, 0)),
                    new Offer(3, mod("beef_nugget", 24, 8), emerald(1, 0)),
                    new Offer(3, item(Items.BOOK, 4, 3),
                            mod("knowledge_fragment", 1, 0)),
                    new Offer(3, emerald(1, 0), mod("nitor", 1, 0)),
                    new Offer(3, emerald(1, 0), mod("mana_bean", 1, 2)),
                    new Offer(4, emerald(5, 3), mod("bath_salts", 1, 0)),
                    new Offer(4, emerald(5, 3),
                            mod("runic_ring", 1, 0)),
                    new Offer(5, emerald(5, 3),
                            mod("vis_amulet_lesser", 1, 0)),
                    new Offer(5, emerald(5, 3), r -> mod("primal_ring_"
                            + Aspect.getPrimalAspects().get(
                                    r.nextInt(6)).getTag(), 1))
            );
        }
        // Except for its first offer, which turns coins into an emerald, every banker offer takes
        // coins and sells one vanilla item or a thaumium ingot.
        return List.of(
                new Offer(1, mod("coin", 20, 3), emerald(1, 0)),
                new Offer(1, mod("coin", 2, 2), item(Items.ARROW, 1, 0)),
                new Offer(1, mod("coin", 2, 2), item(Items.COAL, 1, 0)),
                new Offer(1, mod("coin", 3, 2), item(Items.PAPER, 1, 0)),
                new Offer(2, mod("coin", 6, 3),
                        item(Items.WHITE_WOOL, 1, 0)),
                new Offer(2, mod("coin", 6, 3),
                        item(Items.IRON_INGOT, 1, 0)),
                new Offer(2, mod("coin", 7, 3), item(Items.BOOK, 1, 0)),
                new Offer(3, mod("coin", 9, 4),
                        item(Items.GLOWSTONE, 1, 0)),
                new Offer(3, mod("coin", 10, 3),
                        mod("thaumium_ingot", 1, 0)),
                new Offer(4, mod("coin", 16, 5),
                        item(Items.EXPERIENCE_BOTTLE, 1, 0)),
                new Offer(4, mod("coin", 25, 8),
                        item(Items.SADDLE, 1, 0)),
                new Offer(5, mod("coin", 22, 3),
                        item(Items.DIAMOND, 1, 0))
        );
    }

    @SubscribeEvent
    static void trades(VillagerTradesEvent e) {
        for (boolean wizard : new boolean[]{true, false}) {
            // Only the list for the profession that matches the event is added, and any other
            // profession is left untouched.
            if (e.getType() != (wizard ? VillageContent.WIZARD_PROFESSION
                    : VillageContent.BANKER_PROFESSION).get()) continue;
            // getTrades maps each level to the list of listings for that tier, so each offer goes
            // into its own tier.
            for (Offer o : offers(wizard))
                e.getTrades().get(o.level()).add(o);
        }
    }
}
