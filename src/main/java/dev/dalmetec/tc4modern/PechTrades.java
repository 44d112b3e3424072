package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import thaumcraft.api.aspects.Aspect;

/**
 * What pechs value and what they give back. {@link #mod} is the item lookup shared with the
 * village trades and the loot code; {@link #value} is the worth of a payment, used both to bribe
 * an untamed pech and to pay for a roll in the trade menu; {@link #reward} rolls the goods a
 * tamed pech hands over, from a table chosen by its variant.
 */
public final class PechTrades {
    private PechTrades() {
    }

    /**
     * A one-item stack of the mod item registered under the given path, for example "amber" for
     * tc4modern:amber. An id that is not registered gives an empty stack, because the item
     * registry answers unknown ids with air.
     */
    public static ItemStack mod(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(id)));
    }

    /**
     * Trade value of one item of the stack, 0 for anything a pech does not want. A bribe tames
     * with a chance of value in 10, and a trade roll succeeds with a chance of value in 5, so gold
     * nuggets and coins are small change and a diamond always pays.
     */
    public static int value(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (stack.is(Items.GOLD_NUGGET)) return 1;
        ItemStack coin = mod("coin");
        if (!coin.isEmpty() && stack.is(coin.getItem())) return 1;
        if (stack.is(Items.GOLD_INGOT)) return 3;
        if (stack.is(Items.EMERALD)) return 3;
        if (stack.is(Items.DIAMOND)) return 5;
        return 0;
    }

    /** One weighted entry of a reward table; the factory may use the random for counts. */
    record Reward(int weight, Function<RandomSource, ItemStack> stack) {
    }

    /**
     * The goods of each variant: index 0 for the plain pech, 1 for the pech with a wand, 2 for the
     * pech with a bow. Built on first use, after the items are registered.
     */
    private static List<List<Reward>> tables;

    private static synchronized List<List<Reward>> tables() {
        if (tables != null) return tables;
        List<Reward> common = new ArrayList<>();
        common.add(new Reward(20, r -> mod("coin").copyWithCount(2 + r.nextInt(4))));
        common.add(new Reward(10, r -> new ItemStack(BasicsContent.KNOWLEDGE_FRAGMENT.get(), 1 + r.nextInt(2))));
        common.add(new Reward(10, r -> ManaBeanItem.of(Aspect.getPrimalAspects().get(r.nextInt(Aspect.getPrimalAspects().size())), 1 + r.nextInt(3))));
        common.add(new Reward(8, r -> mod("amber").copyWithCount(1 + r.nextInt(3))));
        common.add(new Reward(4, r -> new ItemStack(Items.ENDER_PEARL)));
        common.add(new Reward(2, r -> mod("vis_amulet_lesser")));
        common.add(new Reward(2, r -> new ItemStack(PechRewards.POUCH.get())));

        List<Reward> plain = new ArrayList<>(common);
        plain.add(new Reward(12, r -> new ItemStack(Items.IRON_INGOT, 1 + r.nextInt(3))));
        plain.add(new Reward(8, r -> mod("tallow").copyWithCount(2 + r.nextInt(4))));
        plain.add(new Reward(4, r -> new ItemStack(Items.GOLDEN_APPLE)));

        List<Reward> magic = new ArrayList<>(common);
        magic.add(new Reward(10, r -> mod("alumentum").copyWithCount(1 + r.nextInt(2))));
        magic.add(new Reward(8, r -> mod("nitor")));
        magic.add(new Reward(6, r -> new ItemStack(PechContent.FOCUS.get())));
        for (Aspect aspect : Aspect.getPrimalAspects())
            magic.add(new Reward(1, r -> mod("primal_ring_" + aspect.getTag())));

        List<Reward> archer = new ArrayList<>(common);
        archer.add(new Reward(16, r -> new ItemStack(Items.ARROW, 8 + r.nextInt(9))));
        archer.add(new Reward(6, r -> new ItemStack(Items.BOW)));
        archer.add(new Reward(6, r -> new ItemStack(Items.FEATHER, 4 + r.nextInt(5))));
        archer.add(new Reward(4, r -> new ItemStack(Items.LEATHER, 2 + r.nextInt(4))));

        tables = List.of(List.copyOf(plain), List.copyOf(magic), List.copyOf(archer));
        return tables;
    }

    /**
     * Rolls one reward from the table of the given variant (clamped to 0..2). Entries whose item
     * is not registered come out empty and are rolled again, at most ten times, after which the
     * empty stack is returned.
     */
    static ItemStack reward(int variant, RandomSource random) {
        List<Reward> table = tables().get(Math.max(0, Math.min(2, variant)));
        int total = 0;
        for (Reward reward : table) total += reward.weight();
        for (int attempt = 0; attempt < 10; attempt++) {
            int roll = random.nextInt(total);
            for (Reward reward : table) {
                roll -= reward.weight();
                if (roll < 0) {
                    ItemStack stack = reward.stack().apply(random);
                    if (!stack.isEmpty()) return stack;
                    break;
                }
            }
        }
        return ItemStack.EMPTY;
    }
}
