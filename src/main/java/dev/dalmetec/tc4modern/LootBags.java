/*
 * Defines three tiers of loot bag plus one ring per primal aspect, and builds a weighted loot pool
 * for each bag tier. The pools are kept in shared static state, filled once by initialize the
 * first time they are needed. Opening a bag on the server calls generate several times. Each call
 * either rolls a random piece of gear, with a chance that grows with rarity, or draws one entry
 * from that tier's pool by weight. Books are enchanted on the way out. Pool entries hold
 * suppliers, so each draw builds a new stack, and generate hands back a copy of it.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IRunicArmor;
import thaumcraft.api.IVisDiscountGear;
import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class LootBags {
    /**
     * The list index is the bag's rarity (0 common, 1 uncommon, 2 rare); register and Bag rely on
     * this order.
     */
    public static final List<DeferredHolder<Item, Item>> ITEMS = Stream.of("common", "uncommon", "rare").map(tier -> DeferredHolder.<Item, Item>create(Registries.ITEM, AlchemyContent.id("loot_bag_" + tier))).toList();
    /**
     * Null until initialize runs, then an unmodifiable list indexed by rarity, each inner list
     * also unmodifiable.
     */
    static List<List<Entry>> pools;

    /**
     * The synchronized method and the null check together build the pools once, even when several
     * callers race on first use.
     */
    static synchronized void initialize() {
        if (pools != null) {
            return;
        }
        // A single amulet is rolled here, and every later draw copies it. Its primal values stay
        // the same for as long as the pools last.
        var amulet = PechTrades.mod("vis_amulet_lesser");
        // Changes go to a copy, so the tag obtained from the base stack is left untouched.
        var tag = NoteData.tag(amulet).copy();
        var random = new Random();
        for (var aspect : Aspect.getPrimalAspects()) {
            // Each primal value is 0, 100, 200, 300 or 400.
            tag.putInt(aspect.getTag(), random.nextInt(5) * 100);
        }
        amulet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        var all = new ArrayList<List<Entry>>();
        for (var tier = 0; tier < 3; tier++) {
            var pool = new ArrayList<Entry>();
            // Coins dominate each pool. Their weight is 2500, 2250 or 2000 for tiers 0 to 2, and
            // the stack holds tier + 1 coins.
            entry(pool, 2500 - tier * 250, mod("coin", tier + 1));
            if (tier == 2) {
                entry(pool, 1, mod("primordial_pearl", 1));
                entry(pool, 1, () -> new ItemStack(Items.NETHER_STAR));
            }
            entry(pool, tier == 0 ? 10 : 50, () -> new ItemStack(Items.DIAMOND));
            entry(pool, tier == 0 ? 15 : 75, () -> new ItemStack(Items.EMERALD));
            entry(pool, 100, () -> new ItemStack(Items.GOLD_INGOT));
            entry(pool, 100, () -> new ItemStack(Items.ENDER_PEARL));
            entry(pool, 25, mod("knowledge_fragment", 1));
            if (tier == 0) {
                for (var item : List.of("mundane_amulet", "mundane_ring", "mundane_belt")) {
                    entry(pool, 10, mod(item, 1));
                }
            } else {
                for (var aspect : Aspect.getPrimalAspects()) {
                    entry(pool, tier == 1 ? 5 : 7, mod("primal_ring_" + aspect.getTag(), 1));
                }
                // chestAmulet finds this entry in pool 1 as the first one with weight 6. The
                // golden apple entry added later in that pool also weighs 6 (3 × 2). So both this
                // weight and the entry order must stay as they are.
                entry(pool, 6, amulet::copy);
                entry(pool, 5, mod("runic_ring", 1));
            }
            entry(pool, tier == 0 ? 5 : tier == 1 ? 10 : 20, () -> new ItemStack(Items.EXPERIENCE_BOTTLE));
            entry(pool, tier + 1, () -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));
            entry(pool, 3 * (tier + 1), () -> new ItemStack(Items.GOLDEN_APPLE));
            entry(pool, 10, () -> new ItemStack(Items.BOOK));
            // Adds 72 potion entries, with weight 1 for normal, 2 for strong and 3 for extended.
            potions(pool);
            all.add(List.copyOf(pool));
        }
        pools = List.copyOf(all);
    }

    /**
     * rarity must be 0, 1 or 2 to index pools. The gear chance is 0 for tier 0, 2.5% for tier 1
     * and 5% for tier 2. An empty gear roll starts the whole draw over.
     */
    public static ItemStack generate(int rarity, Level level) {
        initialize();
        var random = level.random;
        ItemStack stack;
        if (rarity > 0 && random.nextFloat() < 0.025f * rarity) {
            stack = gear(rarity, level);
            if (stack.isEmpty()) {
                return generate(rarity, level);
            }
        } else {
            var pool = pools.get(rarity);
            // The draw is r in [0, total), and weights are subtracted in list order until r goes
            // negative. For example, in tier 0 with r = 2505: after coins (2500) r is 5, after
            // diamond (10) it is −5, so diamond is chosen.
            var weight = random.nextInt(pool.stream().mapToInt(Entry::weight).sum());
            // Only a fallback. Because r is below the sum, the loop always breaks on some entry
            // first.
            var selected = pool.getLast();
            for (var option : pool) {
                weight -= option.weight();
                if (weight < 0) {
                    selected = option;
                    break;
                }
            }
            stack = selected.item.get();
        }
        // A book from either path gets enchanted.
        if (stack.is(Items.BOOK)) {
            stack = enchant(stack, rarity, level);
        }
        return stack.copy();
    }

    static ItemStack enchant(ItemStack book, int rarity, Level level) {
        // The enchanting level is 5 + rarity × 0.75 × n, with n in 0..17, truncated. Tier 0 always
        // gets 5. Tier 2 with n = 17 gives 30.5, truncated to 30.
        return EnchantmentHelper.enchantItem(level.random, book, (int)(5 + rarity * 0.75f * level.random.nextInt(18)), level.registryAccess(), Optional.empty());
    }

    static ItemStack gear(int rarity, Level level) {
        var random = level.random;

        // The tier starts at 0 or 1 and can rise by up to five more, giving 0..6. That matches the
        // seven entries in each name array.
        var tier = random.nextInt(2);
        for (float chance : new float[] {0.2f, 0.15f, 0.1f, 0.095f, 0.095f}) {
            if (random.nextFloat() < chance) {
                tier++;
            }
        }

        var type = random.nextInt(5);
        // Type 0 picks a weapon. Types 1 to 4 pick boots, leggings, chestplate or helmet of the
        // tier's material. Thaumium (tier 4) and void (tier 6) take the tc4modern namespace. For
        // example, tier 3 with type 2 gives minecraft:iron_leggings.
        var name = type == 0
            ? new String[] {"minecraft:iron_axe", "minecraft:iron_sword", "minecraft:golden_axe", "minecraft:golden_sword", "tc4modern:thaumium_sword", "minecraft:diamond_sword", "tc4modern:void_sword"}[tier]
            : (tier == 4 || tier == 6 ? "tc4modern:" : "minecraft:") + new String[] {"leather", "golden", "chainmail", "iron", "thaumium", "diamond", "void"}[tier] + "_" + new String[] {"", "boots", "leggings", "chestplate", "helmet"}[type];
        var id = ResourceLocation.parse(name);
        // An empty result here makes generate start over with a fresh roll.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            return ItemStack.EMPTY; // the rolled item may not be registered
        }

        var gear = new ItemStack(BuiltInRegistries.ITEM.get(id));
        // Starting damage is 0 up to max/6. An item with no durability has max 0, so it gets 0.
        gear.setDamageValue(random.nextInt(1 + gear.getMaxDamage() / 6));
        // The enchant chance is rarity out of 4: 25% for tier 1 and 50% for tier 2.
        if (random.nextInt(4) < rarity) {
            gear = enchant(gear, rarity, level);
        }
        return gear;
    }

    static ItemStack chestAmulet() {
        initialize();
        // Returns a fresh copy of the rolled amulet from the tier-1 pool, calling initialize first
        // if the pools are not built yet.
        return pools.get(1).stream().filter(candidate -> candidate.weight() == 6).findFirst().orElseThrow().item().get().copy();
    }

    record Entry(int weight, Supplier<ItemStack> item) {
    }

    /**
     * Entries are appended, so the order of calls here sets the order the weighted scan follows.
     */
    static void entry(List<Entry> pool, int weight, Supplier<ItemStack> item) {
        pool.add(new Entry(weight, item));
    }

    static Supplier<ItemStack> mod(String name, int count) {
        // Each call builds a new stack and sets its count, so no draw shares a stack with another.
        return () -> {
            var item = PechTrades.mod(name);
            item.setCount(count);
            return item;
        };
    }

    static void potions(List<Entry> pool) {
        List<Holder<Potion>> normal = List.of(Potions.REGENERATION, Potions.SWIFTNESS, Potions.FIRE_RESISTANCE, Potions.POISON, Potions.HEALING, Potions.NIGHT_VISION, Potions.WEAKNESS, Potions.STRENGTH, Potions.SLOWNESS, Potions.HARMING, Potions.WATER_BREATHING, Potions.INVISIBILITY);
        List<Holder<Potion>> extended = List.of(Potions.LONG_REGENERATION, Potions.LONG_SWIFTNESS, Potions.LONG_FIRE_RESISTANCE, Potions.LONG_POISON, Potions.HEALING, Potions.LONG_NIGHT_VISION, Potions.LONG_WEAKNESS, Potions.LONG_STRENGTH, Potions.LONG_SLOWNESS, Potions.HARMING, Potions.LONG_WATER_BREATHING, Potions.LONG_INVISIBILITY);
        List<Holder<Potion>> strong = List.of(Potions.STRONG_REGENERATION, Potions.STRONG_SWIFTNESS, Potions.FIRE_RESISTANCE, Potions.STRONG_POISON, Potions.STRONG_HEALING, Potions.NIGHT_VISION, Potions.WEAKNESS, Potions.STRONG_STRENGTH, Potions.SLOWNESS, Potions.STRONG_HARMING, Potions.WATER_BREATHING, Potions.INVISIBILITY);
        for (var item : List.of(Items.POTION, Items.SPLASH_POTION)) {
            var tier = 0;
            // The list order decides the weight: normal is 1, strong 2, extended 3.
            for (var variants : List.of(normal, strong, extended)) {
                tier++;
                for (var variant : variants) {
                    // The loop variables are captured per iteration, so each supplier builds its
                    // own potion type.
                    entry(pool, tier, () -> PotionContents.createItemStack(item, variant));
                }
            }
        }
    }

    public static final class Bag extends Item {
        final int rarity;

        Bag(int rarity) {
            // A bag stacks to 16, and its display rarity follows the tier.
            super(new Properties().stacksTo(16).rarity(rarity == 0 ? Rarity.COMMON : rarity == 1 ? Rarity.UNCOMMON : Rarity.RARE));
            this.rarity = rarity;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            var bag = player.getItemInHand(hand);
            // Loot is rolled and spawned only on the server. The client just reports success.
            if (!level.isClientSide) {
                // Spawns 8 to 12 stacks at the player's position.
                var count = 8 + level.random.nextInt(5);
                for (var i = 0; i < count; i++) {
                    level.addFreshEntity(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), LootBags.generate(rarity, level)));
                }
                player.playSound(FociContent.sound("coins"), 0.75f, 1f);
                // Exactly one bag is used up for each opening.
                bag.shrink(1);
            }
            return InteractionResultHolder.sidedSuccess(bag, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("tc.lootbag"));
        }
    }

    public static final class PrimalRing extends Item implements IBauble, IVisDiscountGear, IRunicArmor {
        public final Aspect aspect;

        PrimalRing(Aspect aspect) {
            super(new Properties().stacksTo(1));
            this.aspect = aspect;
        }

        @Override
        public BaubleType getBaubleType(ItemStack stack) {
            return BaubleType.RING;
        }

        @Override
        public int getVisDiscount(ItemStack stack, Player player, Aspect aspect) {
            // Gives a discount of 1 only for the ring's own aspect. The tooltip shows it as 1%.
            return aspect == this.aspect ? 1 : 0;
        }

        @Override
        public int getRunicCharge(ItemStack stack) {
            // These rings carry no runic charge.
            return 0;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
            tooltipComponents.add(Component.literal(aspect.getName() + " ")
                .append(Component.translatable("tc.discount"))
                .append(": 1%")
                .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (var i = 0; i < 3; i++) {
                // Each bag is registered under the id held in ITEMS, which resolves those holders,
                // and the loop index becomes its rarity.
                helper.register(ITEMS.get(i).getId(), new Bag(i));
            }
            for (var aspect : Aspect.getPrimalAspects()) {
                // Ring names follow the same primal_ring_ pattern that the pool entries look up.
                helper.register(AlchemyContent.id("primal_ring_" + aspect.getTag()), new PrimalRing(aspect));
            }
        });
    }
}
