/*
 * Checks the rules the artifice devices keep: arcane pattern matching, worktable research and vis
 * payment, bore tool slots and wear, levitator range, warded key ranks and plate modes, and mirror
 * unlinking. All but the pattern test build a site through the ArtificeJobsTest helpers and drive
 * the same Play player. Most tests set block-entity fields or call device methods directly, so
 * each rule is checked on its own without waiting for a full run.
 */
package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.ArtificeJobsTest.bound;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.click;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.items;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.site;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.spawn;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.state;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.useOn;
import static dev.dalmetec.tc4modern.ArtificeJobsTest.wand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.crafting.ArcanePattern;

/** The rules the artifice jobs rest on: recipe shapes, worktable payment, bore tool limits, lift range, access ranks, plate modes, mirror links. */
class ArtificeRulesTest {
    @BeforeAll
    static void start() {
        // Launches the game before any test here runs.
        Launcher.start(true);
    }

    static List<String> grid(String... cells) {
        // Each "." becomes a null, which marks an empty cell; Stream.toList keeps nulls, so the
        // list always has as many entries as cells were given.
        return Arrays.stream(cells).map(c -> c.equals(".") ? null : c).toList();
    }

    /** Shaped patterns slide and mirror inside the 3×3 grid; shapeless ones take each ingredient once; research gates both. */
    @Test
    void arcanePatternShapes() {
        List<Predicate<String>> ab = List.of("a"::equals, "b"::equals);
        // Output key "R" and a two-wide, one-high shape of a then b; the done predicate stands in
        // for the research check on the key.
        var shaped = new ArcanePattern<>("R", 2, 1, ab);
        Predicate<String> done = "R"::equals;
        assertTrue(shaped.matches(grid(".", ".", ".", ".", "a", "b", ".", ".", "."), done));
        // b then a on the bottom row matches because mirrored shapes are accepted unless
        // setMirrored(false) turns that off.
        assertTrue(shaped.matches(grid(".", ".", ".", ".", ".", ".", "b", "a", "."), done), "mirrored");
        assertFalse(shaped.setMirrored(false).matches(grid("b", "a", ".", ".", ".", ".", ".", ".", "."), done));
        assertFalse(shaped.matches(grid("a", "b", "a", ".", ".", ".", ".", ".", "."), done), "stray item");
        // A grid that matches fails when the research predicate rejects the key.
        assertFalse(shaped.matches(grid("a", "b", ".", ".", ".", ".", ".", ".", "."), k -> false), "research missing");

        var loose = new ArcanePattern<>("", 3, 1, List.<Predicate<String>>of("a"::equals, "a"::equals, "b"::equals)).setShapeless(true);
        // The shapeless pattern with an empty key matches even with a research predicate that
        // always returns false.
        assertTrue(loose.matches(grid("b", ".", ".", ".", "a", ".", ".", ".", "a"), k -> false));
        assertFalse(loose.matches(grid("b", ".", ".", ".", "a", ".", ".", ".", "."), k -> false), "one a missing");
        assertFalse(loose.matches(grid("b", "a", "a", "a", ".", ".", ".", ".", "."), k -> false), "one a too many");
        // A 2 by 2 shape given only two ingredients is refused when it is built.
        assertThrows(IllegalArgumentException.class, () -> new ArcanePattern<>("", 2, 2, ab));
    }

    /**
     * The worktable shows nothing without the research or the vis (iron caps charge 1.1 a vis), lets normal recipes through
     * free, and shift-crafts until the wand runs dry.
     */
    @Test
    void worktableRules() {
        BlockPos pos = site(1);
        Play.set(pos, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState());
        var table = ((ArcaneWorkbenchEntity) Play.level().getBlockEntity(pos)).inventory;
        // wand(10) pays for the first check, so only the missing research can hide the output.
        table.setItem(9, wand(10));
        Play.hold(ItemStack.EMPTY);
        Play.useOn(pos, Direction.UP);
        var menu = (ArcaneWorkbenchMenu) Play.player().containerMenu;
        // Quicksilver in the first grid slot and glass in the last form the mirror glass recipe.
        table.setItem(0, new ItemStack(AlchemyContent.QUICKSILVER.get()));
        table.setItem(8, new ItemStack(Items.GLASS));
        assertTrue(menu.getSlot(0).getItem().isEmpty(), "no mirror glass without the research");
        Launcher.command("tc4dev research BASICARTIFACE");
        // setChanged makes the table work out its output again after the research command.
        table.setChanged();
        assertTrue(menu.getSlot(0).getItem().is(ArtificeDevices.MIRROR_GLASS.get()));

        // A wand with 2 terra and 3 ordo; the checks below show it can pay for exactly one craft.
        ItemStack wand = wand(0);
        WandData.add(wand, Aspect.EARTH, 2, true);
        WandData.add(wand, Aspect.ORDER, 3, true);
        table.setItem(8, ItemStack.EMPTY);
        table.setItem(9, wand);
        // Three stone in each of the four slots: a single shift-click could craft three times if
        // the wand did not run out.
        for (int i : new int[] {0, 1, 3, 4}) table.setItem(i, new ItemStack(Items.STONE, 3));
        assertEquals(4, menu.getSlot(0).getItem().getCount());
        click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(4, Play.player().getInventory().countItem(TC4Modern.ARCANE_STONE_ITEM.get()), "one craft: 2 terra buy one");
        // Only one craft happened, leaving 2 of the 3 stones in each slot.
        assertEquals(2, table.getItem(0).getCount());
        assertTrue(menu.getSlot(0).getItem().isEmpty(), "no output once the wand cannot pay");

        for (int i : new int[] {0, 1, 3, 4}) table.setItem(i, new ItemStack(AlchemyContent.GREATWOOD_PLANKS.get()));
        // Ordo is read before the normal recipe is crafted so the test can show that crafting it
        // leaves ordo unchanged.
        int order = WandData.get(table.getItem(9), Aspect.ORDER);
        click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(1, Play.player().getInventory().countItem(Items.CRAFTING_TABLE), "a normal recipe works");
        assertEquals(order, WandData.get(table.getItem(9), Aspect.ORDER), "and costs no vis");
    }

    /** The bore keeps a pick from breaking, takes only a focus and a tool in their slots, and silk touch keeps stone whole. */
    @Test
    void boreToolRules() {
        BlockPos base = site(3);
        Play.set(base, ArcaneBore.BASE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH));
        Play.set(base.above(), ArcaneBore.BORE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));
        Play.tick(1);
        var bore = (ArcaneBore.BoreEntity) Play.level().getBlockEntity(base.above());
        ItemStack focus = new ItemStack(FociWorld.EXCAVATION.get());
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // Slot 0 takes only the focus and slot 1 only the tool, so each item is refused in the
        // other's slot.
        assertFalse(bore.canPlaceItem(0, pick) || bore.canPlaceItem(1, focus));
        bore.setItem(0, focus);
        bore.setItem(1, pick);
        // With two uses left the pick still counts as valid; with one left it does not, so mining
        // stops before the pick breaks.
        pick.setDamageValue(pick.getMaxDamage() - 2);
        assertTrue(bore.validItems());
        pick.setDamageValue(pick.getMaxDamage() - 1);
        assertFalse(bore.validItems(), "stops one use before the pick breaks");
        pick.setDamageValue(0);

        // Three blocks east of the bore and level with it, ahead of the east-facing bore.
        BlockPos stone = base.offset(3, 1, 0);
        for (boolean silk : new boolean[] {false, true}) {
            // Silk Touch is fetched from the enchantment registry; it is added on the second pass
            // only, and the pick keeps it from then on.
            if (silk) pick.enchant(Play.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
            Play.set(stone, Blocks.STONE.defaultBlockState());
            // Setting dig and calling mine on the server thread breaks that one block without
            // waiting for the bore's own timing.
            bore.dig = stone;
            Launcher.onServerThread(bore::mine);
            assertTrue(state(stone).isAir());
            // Drops are looked for within 2 blocks of the bore and then removed, so the silk pass
            // sees only its own.
            var drops = items(base.above(), 2);
            assertTrue(drops.stream().anyMatch(e -> e.getItem().is(silk ? Items.STONE : Items.COBBLESTONE)), "silk " + silk + ": " + drops);
            drops.forEach(e -> e.discard());
        }
    }

    /** Each unpowered levitator below adds 10 blocks of lift; a solid block ends the shaft. */
    @Test
    void levitatorRange() {
        BlockPos low = site(5);
        Play.set(low, Levitator.BLOCK.get().defaultBlockState());
        Play.set(low.above(), Levitator.BLOCK.get().defaultBlockState());
        // One tick passes before rangeAbove is first read.
        Play.tick(1);
        var top = (Levitator.LifterEntity) Play.level().getBlockEntity(low.above());
        // Two lifters give 20: the top one's own 10 plus 10 from the one below.
        assertEquals(20, top.rangeAbove);
        // Stone at low + 7 is six blocks above the top lifter, leaving five clear blocks of shaft.
        Play.set(low.above(7), Blocks.STONE.defaultBlockState());
        Play.tick(100);
        assertEquals(5, top.rangeAbove, "stone 6 above the top lifter");
        Play.set(low.above(7), Blocks.AIR.defaultBlockState());
        // The redstone block touches only the lower lifter, so the top one stays unpowered and
        // keeps just its own 10.
        Play.set(low.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.tick(100);
        assertEquals(10, top.rangeAbove, "a powered lifter below adds nothing");
    }

    /** A gold-key holder may cut iron keys but not gold ones; an iron-key holder may open but cut nothing. */
    @Test
    void wardedKeyRanks() {
        BlockPos door = site(7);
        Play.hold(new ItemStack(WardedArcana.DOOR.get()));
        Play.useOn(door.below(), Direction.UP);
        ServerPlayer deputy = FakePlayerFactory.get(Play.level(), new GameProfile(UUID.randomUUID(), "Deputy"));
        ServerPlayer guest = FakePlayerFactory.get(Play.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        deputy.moveTo(door.getX() + 2.5, door.getY(), door.getZ() + 0.5);
        guest.moveTo(door.getX() + 2.5, door.getY(), door.getZ() + 0.5);
        Play.hold(new ItemStack(WardedArcana.key(true)));
        // The owner cuts a gold key, key(true), and the deputy uses the door holding it.
        Play.useOn(door, Direction.WEST);
        deputy.setItemInHand(InteractionHand.MAIN_HAND, bound(Play.player(), WardedArcana.key(true), "location"));
        useOn(deputy, door, Direction.EAST);
        var owned = WardedArcana.owned(Play.level(), door);
        // Access entries are names with a rank digit in front; the gold key recorded "1Deputy",
        // which counts as a manager.
        assertTrue(owned.access.contains("1Deputy") && WardedArcana.manager(owned, "Deputy"));

        deputy.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WardedArcana.key(true)));
        useOn(deputy, door, Direction.EAST);
        // A deputy's use with a blank gold key yields no bound gold key.
        assertTrue(bound(deputy, WardedArcana.key(true), "location").isEmpty(), "no gold key for a deputy");
        deputy.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WardedArcana.key(false)));
        useOn(deputy, door, Direction.EAST);
        // The guest gets the iron key the deputy cut; using it grants access without manager rank.
        guest.setItemInHand(InteractionHand.MAIN_HAND, bound(deputy, WardedArcana.key(false), "location"));
        useOn(guest, door, Direction.EAST);
        assertTrue(WardedArcana.allowed(owned, "Guest") && !WardedArcana.manager(owned, "Guest"));
        guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WardedArcana.key(false)));
        useOn(guest, door, Direction.EAST);
        assertTrue(bound(guest, WardedArcana.key(false), "location").isEmpty(), "a guest cuts no keys");
        BlockPos plate = door.north();
        Play.set(plate, WardedArcana.PLATE.get().defaultBlockState());
        // The plate's owner and access list are set directly, granting Guest with a "0" entry.
        WardedArcana.owned(Play.level(), plate).owner = "Stranger";
        WardedArcana.owned(Play.level(), plate).access.add("0Guest");
        // Setting the plate powered must open the door next to it, since Guest may use both.
        Play.set(plate, state(plate).setValue(BlockStateProperties.POWERED, true));
        assertTrue(state(door).getValue(BlockStateProperties.OPEN), "a plate that grants Guest opens a door Guest may use");
    }

    /** Plate modes (the owner's click cycles them): 0 anything presses it, 1 all but allowed players, 2 only allowed players. */
    @Test
    void pressurePlateModes() {
        BlockPos plate = site(9);
        Play.hold(new ItemStack(WardedArcana.PLATE.get()));
        Play.useOn(plate.below(), Direction.UP);
        Play.hold(ItemStack.EMPTY);
        // One click by the owner leaves the plate on setting 1.
        Play.useOn(plate, Direction.UP);
        var tile = WardedArcana.owned(Play.level(), plate);
        assertEquals(1, tile.setting);
        var cow = spawn(EntityType.COW, plate);
        // Steps 0 to 2 test the cow in modes 0, 1 and 2, and steps 3 to 5 the owner; the expected
        // results "++-+-+" read: the cow presses modes 0 and 1 but not 2, and the owner presses
        // modes 0 and 2 but not 1.
        for (int step = 0; step < 6; step++) {
            if (step == 3) {
                // At step 3 the cow is removed and the owner moved onto the plate, so only the
                // owner is standing on it.
                cow.discard();
                Launcher.onServerThread(() -> Play.player().teleportTo(plate.getX() + 0.5, plate.getY(), plate.getZ() + 0.5));
            }
            tile.setting = (byte) (step % 3);
            Launcher.onServerThread(() -> WardedArcana.ArcanePlate.evaluate(Play.level(), plate));
            assertEquals("++-+-+".charAt(step) == '+', state(plate).getValue(BlockStateProperties.POWERED), (step < 3 ? "cow" : "owner") + ", mode " + step % 3);
            // The plate is unpowered again so each evaluate starts from the same state.
            Play.set(plate, state(plate).setValue(BlockStateProperties.POWERED, false));
        }
    }

    /** Taking a mirror down unlinks its partner; a hand mirror whose mirror is gone loses its link. */
    @Test
    void mirrorLinkBreaks() {
        // Mirrors a and b are linked as in the jobs test, and the hand mirror is then bound to a.
        BlockPos a = site(13);
        BlockPos b = a.offset(2, 0, 0);
        Play.hold(new ItemStack(MagicMirrors.ITEM.get(), 2));
        Play.useOn(a.below(), Direction.UP);
        Play.useOn(a, Direction.UP);
        Play.hold(bound(Play.player(), MagicMirrors.ITEM.get().asItem(), "linkX").split(1));
        Play.useOn(b.below(), Direction.UP);
        var mirrorB = (MagicMirrors.MirrorEntity) Play.level().getBlockEntity(b);
        ItemStack hand = new ItemStack(HandMirror.item());
        Play.hold(hand);
        Play.useOn(a, Direction.UP);
        assertTrue(mirrorB.linked && NoteData.tag(hand).contains("linkX"));

        // Removing mirror a must clear the linked flag on b straight away.
        Play.set(a, Blocks.AIR.defaultBlockState());
        assertFalse(mirrorB.linked, "partner unlinked");
        // Using the hand mirror after its mirror is gone clears its custom data and opens no hand
        // mirror menu.
        Play.use();
        assertFalse(hand.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA), "hand mirror link dropped");
        assertFalse(Play.player().containerMenu instanceof HandMirror.Menu);
        // An item put into unlinked mirror b comes out as an item entity within a block of it.
        Launcher.onServerThread(() -> mirrorB.setItem(0, new ItemStack(Items.EMERALD)));
        assertTrue(items(b, 1).stream().anyMatch(e -> e.getItem().is(Items.EMERALD)), "an unlinked mirror puts items out in front");
    }
}
