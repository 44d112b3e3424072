/*
 * Checks the rules under the thaumaturgy features by calling the mod's helpers directly with the
 * one shared player, instead of pressing keys or opening screens. The server starts once and runs
 * sixty ticks. Before each test, the player's inventory, bauble slots and focus cooldown are
 * emptied, so no items or cooldown carry over into the next test. Wands are filled with whole vis
 * per primal and read back in hundredths: a wand filled with 25 reads 2500. Foci get their
 * upgrades rank by rank.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.vis.VisGearDiscount;

/** The rules the wand, focus and equipment jobs rest on: vis payment, recipes, focus switching, upgrades, baubles, shields. */
class ThaumaturgyRulesTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
        Play.tick(60);
    }

    @BeforeEach
    void clean() {
        // The clearing runs on the server thread, where the player, bauble and cooldown state is
        // ticked, so it cannot interleave with a server tick.
        Launcher.onServerThread(() -> {
            Play.player().getInventory().clearContent();
            BaublesInventory.of(Play.player()).clearContent();
            FociContent.setCooldown(Play.player(), 0);
        });
    }

    /**
     * Every primal gets the same whole amount. wand(25) holds 2500 hundredths of each, the figure
     * every cost below is taken from; wand(0) starts empty.
     */
    static ItemStack wand(int vis) {
        ItemStack wand = new ItemStack(TC4Modern.BASIC_WAND.get());
        for (Aspect a : Aspect.getPrimalAspects()) WandData.add(wand, a, vis, true);
        return wand;
    }

    /**
     * The array index is the rank minus one, so the order of the arguments is the rank order.
     * focus(FROST, FRUGAL, POTENCY, SCATTERSHOT) puts frugal at rank 1 and scattershot at rank 3.
     * The cast needs an item that is a FociContent.Focus.
     */
    static ItemStack focus(net.minecraft.world.item.Item item, int... upgradesByRank) {
        ItemStack focus = new ItemStack(item);
        for (int rank = 0; rank < upgradesByRank.length; rank++) ((FociContent.Focus) item).applyUpgrade(focus, upgradesByRank[rank], rank + 1);
        return focus;
    }

    /** An upgraded focus charges its upgrade's cost, the one its tooltip shows, not the base cost. */
    @Test
    void upgradedFociPayTheirOwnCost() {
        ItemStack wand = wand(25);
        FociContent.setFocus(wand, focus(FociContent.FROST.get(), FociContent.FRUGAL, FociContent.POTENCY, FociContent.SCATTERSHOT));
        Play.hold(wand);
        Play.use();
        ItemStack held = Play.player().getMainHandItem();
        // scatter: 20 water, 5 air at 1.1 − 0.1 frugal = 1.0
        assertEquals(2500 - 20, WandData.get(held, Aspect.WATER));
        assertEquals(2500 - 5, WandData.get(held, Aspect.AIR));
        FociContent.setCooldown(Play.player(), 0);
        // A fresh wand is held, so the fire and entropy below start from a full 2500 and not from
        // what the frost cast left.
        ItemStack fire = Play.hold(wand(25));
        FociContent.setFocus(fire, focus(FociContent.FIRE.get(), FociContent.POTENCY, FociContent.POTENCY, FociContent.FIREBALL));
        Play.use();
        // Costs are truncated to whole hundredths: 66 × 1.1 = 72.6 is charged as 72, and 33 × 1.1
        // = 36.3 as 36.
        assertEquals(2500 - 72, WandData.get(Play.player().getMainHandItem(), Aspect.FIRE), "fireball: 66 × 1.1");
        assertEquals(2500 - 36, WandData.get(Play.player().getMainHandItem(), Aspect.ENTROPY), "33 × 1.1");
    }

    /** Paying vis takes every aspect or none; frugal lowers the rate; adding stops at the capacity; exhaustion eats discounts. */
    @Test
    void visPaymentRules() {
        var player = Play.player();
        ItemStack wand = wand(0);
        // Only fire is filled, 10 whole vis reading as 1000; water stays at 0.
        WandData.add(wand, Aspect.FIRE, 10, true);
        AspectList cost = new AspectList().add(Aspect.FIRE, 100).add(Aspect.WATER, 1);
        // The 100 hundredths of fire could be paid, but the single hundredth of water cannot, so
        // the whole payment is refused and fire keeps its 1000.
        assertFalse(FociContent.consumeAllVis(wand, player, cost, true));
        // The crafting payment path follows the same all-or-nothing rule as the focus path.
        assertFalse(WandData.consumeCrafting(wand, new AspectList().add(Aspect.FIRE, 1).add(Aspect.WATER, 1), true, player));
        assertEquals(1000, WandData.get(wand, Aspect.FIRE), "nothing taken when one aspect is short");
        FociContent.setFocus(wand, focus(FociContent.FROST.get(), FociContent.FRUGAL, FociContent.FRUGAL));
        assertTrue(FociContent.consumeAllVis(wand, player, new AspectList().add(Aspect.FIRE, 100), true));
        assertEquals(1000 - 90, WandData.get(wand, Aspect.FIRE), "1.1 − 2 × 0.1");
        // After paying 90, fire holds 910. The capacity of 2500 leaves room for 1590, which is
        // 15.9 whole vis, so adding 16 hands back the rounded-up leftover of 1.
        assertEquals(1, WandData.add(wand, Aspect.FIRE, 16, true), "2500 holds 15.9 more: 0.1 left over, rounded up");
        assertEquals(2500, WandData.get(wand, Aspect.FIRE));
        // Five frugal upgrades, one at each of ranks 1 to 5, each lowering the rate by 0.1.
        int[] ten = new int[5];
        java.util.Arrays.fill(ten, FociContent.FRUGAL);
        ItemStack frugal = focus(FociContent.FROST.get(), ten);
        FociContent.setFocus(wand, frugal);
        assertTrue(FociContent.consumeAllVis(wand, player, new AspectList().add(Aspect.FIRE, 100), true));
        assertEquals(2500 - 60, WandData.get(wand, Aspect.FIRE), "five frugal: 1.1 − 0.5");
        // With 1 as the second argument, the 0.2 discount falls to 0. With -1 in both trailing
        // arguments, as on the next line, it stays at 0.2.
        assertEquals(0.0F, VisGearDiscount.withExhaustion(0.2F, 1, -1), 1e-6F, "exhaustion II eats 0.2 of the discount");
        assertEquals(0.2F, VisGearDiscount.withExhaustion(0.2F, -1, -1), 1e-6F);
    }

    /** Wand recipes need the parts' research and two equal caps; the plain iron-capped wooden wand is not made; sceptres cost 1.5 times. */
    @Test
    void wandRecipeRules() {
        ItemStack gold = new ItemStack(TC4Modern.GOLD_CAP.get()), rod = new ItemStack(TC4Modern.GREATWOOD_ROD.get());
        // The grid holds cap, rod and cap at indices 2, 4 and 6; every other index is empty.
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(2, gold);
        grid.set(6, gold);
        grid.set(4, rod);
        // With an empty research set, no recipe is returned even though the parts are correct.
        assertNull(WandParts.recipe(grid, Set.of()), "no research");
        var entry = WandParts.recipe(grid, Set.of("CAP_gold", "ROD_greatwood"));
        assertEquals(9, entry.cost().getAmount(Aspect.ORDER));
        grid.set(6, new ItemStack(TC4Modern.IRON_CAP.get()));
        assertNull(WandParts.recipe(grid, Set.of("CAP_gold", "ROD_greatwood")), "caps differ");
        grid.set(2, new ItemStack(TC4Modern.IRON_CAP.get()));
        grid.set(4, new ItemStack(Items.STICK));
        // An iron-capped stick wand yields no recipe, so the plain wand has no crafting route
        // here.
        assertNull(WandParts.recipe(grid, Set.of()), "iron on wood");
        List<ItemStack> sceptre = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        // The sceptre shape puts gold caps at 1, 5 and 6 and the primal charm at 2, around the rod
        // at 4.
        for (int i : new int[] {1, 5, 6}) sceptre.set(i, gold);
        sceptre.set(4, rod);
        sceptre.set(2, new ItemStack(WandPedestal.PRIMAL_CHARM.get()));
        assertNull(WandParts.recipe(sceptre, Set.of("CAP_gold", "ROD_greatwood")), "sceptre needs its research");
        var made = WandParts.recipe(sceptre, Set.of("CAP_gold", "ROD_greatwood", "SCEPTRE"));
        assertEquals(13, made.cost().getAmount(Aspect.FIRE), "9 × 1.5, truncated");
        assertEquals(7500, WandData.capacity(made.output()));
        // The gold-capped sceptre crafts at a rate of 0.9; the player argument is given as null.
        assertEquals(0.9F, WandData.craftingModifier(made.output(), null, Aspect.FIRE), 1e-6F);
    }

    /** G grows every axis and wraps past the focus's maximum; sneaking cycles the axis, the trade focus only through two. */
    @Test
    void miscToggleRules() {
        var player = Play.player();
        ItemStack wand = wand(0);
        FociContent.setFocus(wand, focus(Warding.FOCUS.get(), Warding.FRUGAL));
        // The focus has only frugal, so the toggle writes no area key into the wand's data.
        Warding.toggleMisc(wand, player);
        assertFalse(NoteData.tag(wand).contains("areax"), "no architect upgrade: nothing changes");
        FociContent.setFocus(wand, focus(Warding.FOCUS.get(), Warding.FRUGAL, Warding.ARCHITECT, Warding.ENLARGE));
        assertEquals(4, Warding.areaX(wand), "unset reads as the maximum 3 + 1 enlarge");
        // With enlarge the maximum is 4, so one press takes every axis from 4 past the maximum
        // back to 0.
        Warding.toggleMisc(wand, player);
        assertEquals(0, Warding.areaY(wand), "wrapped");
        player.setShiftKeyDown(true);
        for (int i = 0; i < 4; i++) Warding.toggleMisc(wand, player);
        // Four sneaking presses go round the whole cycle back to the all-axes setting 0.
        assertEquals(0, Warding.areaDim(wand), "all → x → z → y → all");
        // A fifth sneaking press selects the x axis, so the plain press that follows grows x from
        // 0 to 1 and leaves z at 0.
        Warding.toggleMisc(wand, player);
        player.setShiftKeyDown(false);
        Warding.toggleMisc(wand, player);
        assertEquals(1, Warding.areaX(wand));
        assertEquals(0, Warding.areaZ(wand), "only the selected axis grows");
        ItemStack trade = wand(0);
        // The trade focus carries upgrade id 1 at rank 1 and architect at rank 2. Its cycle has
        // one step fewer, so three sneaking presses return to 0.
        FociContent.setFocus(trade, focus(FociWorld.TRADE.get(), 1, Warding.ARCHITECT));
        player.setShiftKeyDown(true);
        for (int i = 0; i < 3; i++) Warding.toggleMisc(trade, player);
        player.setShiftKeyDown(false);
        assertEquals(0, Warding.areaDim(trade), "trade cycles all → x → z → all");
    }

    /** The next focus follows the current one's key and wraps to the first; taking a focus off keeps it on the wand when the inventory is full. */
    @Test
    void focusSwitchRules() {
        var player = Play.player();
        var inv = player.getInventory();
        ItemStack wand = Play.hold(wand(0));
        FociContent.setFocus(wand, new ItemStack(FociContent.SHOCK.get()));
        inv.setItem(5, new ItemStack(FociContent.FIRE.get()));
        inv.setItem(6, new ItemStack(FociContent.FROST.get()));
        // The next key follows the current focus's key in sorted order. BL is the last key, so it
        // wraps to AF, the fire focus in slot 5.
        FociContent.changeFocus(wand, player, FociContent.nextKey(wand));
        assertTrue(FociContent.getFocusItem(wand).is(FociContent.FIRE.get()), "shock (BL) wraps to fire (AF)");
        assertTrue(inv.getItem(5).is(FociContent.SHOCK.get()));
        FociContent.changeFocus(wand, player, FociContent.nextKey(wand));
        assertTrue(FociContent.getFocusItem(wand).is(FociContent.FROST.get()), "fire (AF) → frost (BF)");
        // Every empty main-inventory slot is filled with a stick, so removing the focus has no
        // slot to go to.
        for (int i = 0; i < inv.items.size(); i++) if (inv.items.get(i).isEmpty()) inv.setItem(i, new ItemStack(Items.STICK));
        FociContent.changeFocus(wand, player, "REMOVE");
        assertTrue(FociContent.getFocusItem(wand).is(FociContent.FROST.get()), "no room: the focus stays on");
        // Freeing slot 20 leaves exactly one free slot, which is where the removed focus must
        // land.
        inv.setItem(20, ItemStack.EMPTY);
        FociContent.changeFocus(wand, player, "REMOVE");
        assertTrue(FociContent.getFocusItem(wand).isEmpty() && inv.getItem(20).is(FociContent.FROST.get()));
    }

    /** An upgrade starts only with the levels for its rank, when the focus offers it at that rank and its prerequisite is met, and one at a time. */
    @Test
    void focalManipulatorRules() {
        var player = Play.player();
        var pos = new net.minecraft.core.BlockPos(120, 64, 0);
        Play.set(pos, FocalManipulator.BLOCK.get().defaultBlockState());
        // The block entity is driven directly through startCraft, with no menu or screen.
        var table = (FocalManipulator.TableEntity) Play.level().getBlockEntity(pos);
        // Two frugal ranks are already applied, so any new upgrade goes in at rank 3.
        table.setItem(0, focus(Warding.FOCUS.get(), Warding.FRUGAL, Warding.FRUGAL));
        player.setExperienceLevels(23);
        assertFalse(table.startCraft(Warding.FRUGAL, player), "rank 3 costs 24 levels");
        player.setExperienceLevels(40);
        assertFalse(table.startCraft(Warding.ARCHITECT, player), "architect is offered at rank 2 only");
        assertFalse(table.startCraft(Warding.ENLARGE, player), "enlarge needs architect first");
        // The three refused starts took no levels.
        assertEquals(40, player.experienceLevel);
        assertTrue(table.startCraft(Warding.FRUGAL, player));
        // The rank-3 start took its 24 levels: 40 − 24 = 16.
        assertEquals(16, player.experienceLevel);
        assertFalse(table.startCraft(Warding.FRUGAL, player), "one craft at a time");
        table.setItem(0, ItemStack.EMPTY);
        Play.tick(6);
        // A size of 0 means no craft is running any longer.
        assertEquals(0, table.size, "taking the focus out fails the craft");
        player.setExperienceLevels(40);
        table.setItem(0, focus(Warding.FOCUS.get(), Warding.FRUGAL, Warding.FRUGAL));
        assertTrue(table.startCraft(Warding.FRUGAL, player));
        // Setting the slot to its own stack counts as putting the focus back in. After six ticks,
        // rank 3, index 2, still reads -1, so no upgrade was applied.
        table.setItem(0, table.getItem(0));
        Play.tick(6);
        assertEquals(-1, ((FociContent.Focus) Warding.FOCUS.get()).getAppliedUpgrades(table.getItem(0))[2], "reinserting the focus fails the craft unpaid");
    }

    /** Amulets go only in slot 0, rings in 1 and 2, belts in 3; equipping from the hand fills the first free fitting slot. */
    @Test
    void baubleSlotRules() {
        var player = Play.player();
        ItemStack ring = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("runic_ring")));
        ItemStack amulet = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("runic_amulet")));
        ItemStack belt = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("runic_girdle")));
        assertTrue(BaublesInventory.fits(0, amulet, player) && !BaublesInventory.fits(1, amulet, player));
        assertTrue(BaublesInventory.fits(2, ring, player) && !BaublesInventory.fits(3, ring, player) && !BaublesInventory.fits(0, ring, player));
        assertTrue(BaublesInventory.fits(3, belt, player) && !BaublesInventory.fits(0, new ItemStack(Items.STICK), player));
        // The first ring goes into slot 1, the first free slot that fits a ring; the second ring,
        // on the next line, goes into slot 2.
        assertTrue(BaublesInventory.equipFromHand(player, ring.copy()));
        assertTrue(BaublesInventory.equipFromHand(player, ring.copy()));
        ItemStack third = ring.copy();
        assertFalse(BaublesInventory.equipFromHand(player, third), "both ring slots taken");
        // A refused equip leaves the stack whole, with its count of 1 untouched.
        assertEquals(1, third.getCount());
        assertTrue(BaublesInventory.of(player).getItem(2).is(ring.getItem()));
    }

    /** Drowning passes the runic shield by; a blow larger than the charge empties it, lets the rest through and delays the recharge. */
    @Test
    void runicShieldRules() {
        var player = Play.player();
        // The girdle in the belt slot 3 provides the runic charge read from the persistent data
        // below.
        BaublesInventory.of(player).setItem(3, new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("runic_girdle"))));
        var data = player.getPersistentData();
        Launcher.onServerThread(() -> {
            player.setHealth(20);
            data.putInt("TC4RunicCharge", 4);
            // Resetting invulnerableTime before each hurt call keeps the vanilla hurt cooldown
            // from swallowing the blow.
            player.invulnerableTime = 0;
            // Drowning damage of 2 goes straight to health, 20 to 18, and the charge of 4 is left
            // alone.
            player.hurt(Play.level().damageSources().drown(), 2);
        });
        assertEquals(4, data.getInt("TC4RunicCharge"));
        assertEquals(18, player.getHealth(), 0.01F);
        Launcher.onServerThread(() -> {
            player.invulnerableTime = 0;
            // A generic blow of 10 uses up the 4 charge and lets 6 through: health goes from 18 to
            // 12.
            player.hurt(Play.level().damageSources().generic(), 10);
        });
        assertEquals(0, data.getInt("TC4RunicCharge"));
        assertEquals(12, player.getHealth(), 0.01F, "6 of 10 got through");
        // Index 1 of the player's clock entry holds the recharge delay, set to the configured
        // delay after the shield empties.
        assertEquals(RunicConfig.delay(), RunicRingShield.clocks.get(player.getUUID())[1]);
        // Health is set back to 20 so later tests start from full health.
        Launcher.onServerThread(() -> player.setHealth(20));
    }

    /** Shares of one priority adding up past the whole absorb it all; a worn-out piece absorbs no more than its durability. */
    @Test
    void fortressProtectionRules() {
        var player = Play.player();
        var both = new ArrayList<LegacyFortressProtection.Property>(List.of(
                new LegacyFortressProtection.Property(0, 0.8, 10000, ItemStack.EMPTY, EquipmentSlot.CHEST),
                new LegacyFortressProtection.Property(0, 0.6, 10000, ItemStack.EMPTY, EquipmentSlot.LEGS)));
        // Both entries share priority 0, and their ratios of 0.8 and 0.6 add up to 1.4. That is
        // past the whole, so all 10 damage is absorbed.
        assertEquals(0.0F, LegacyFortressProtection.apply(player, Play.level().damageSources().generic(), 10, both), 1e-4F);
        var worn = new ArrayList<LegacyFortressProtection.Property>(List.of(
                new LegacyFortressProtection.Property(1, 1.0, 25, ItemStack.EMPTY, EquipmentSlot.CHEST),
                new LegacyFortressProtection.Property(0, 0.5, 10000, ItemStack.EMPTY, EquipmentSlot.LEGS)));
        // The priority-1 piece is applied first and, limited by its durability of 25, absorbs only
        // 1. The priority-0 piece then halves the remaining 9, leaving 4.5.
        assertEquals(4.5F, LegacyFortressProtection.apply(player, Play.level().damageSources().generic(), 10, worn), 1e-4F,
                "the worn piece takes 1, the next priority half of the other 9");
    }
}
