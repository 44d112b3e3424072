package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.KeyMapping;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.neoforge.network.PacketDistributor;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.entities.EntitySpecialItem;

/** The thaumaturgy jobs: wands and foci, as the one player uses them. */
class ThaumaturgyJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A wand of the given item with every primal filled to the given whole vis. */
    static ItemStack charged(ItemStack wand, int vis) {
        for (Aspect a : Aspect.getPrimalAspects()) WandData.add(wand, a, vis, true);
        return wand;
    }

    /** Stands the player on the block beside pos, looking at it from the west. */
    static void standBy(BlockPos pos) {
        Launcher.onServerThread(() -> Play.player().teleportTo(pos.getX() - 1.5, pos.getY(), pos.getZ() + 0.5));
    }

    /** Presses the use key on the client and keeps it held (held uses run on both sides). */
    static void clientUse() {
        Launcher.client().options.keyUse.setDown(true);
        Play.tick(1);
    }

    /** Lets the use key go; the client then releases the item on both sides. */
    static void clientRelease() {
        Launcher.client().options.keyUse.setDown(false);
        Play.tick(1);
    }

    /** Puts a stack into a menu slot as the player does: pick it up, click the slot. */
    static void place(AbstractContainerMenu menu, int slot, ItemStack stack) {
        menu.setCarried(stack);
        Launcher.onServerThread(() -> menu.clicked(slot, 0, ClickType.PICKUP, Play.player()));
    }

    /** Turns a table at pos into the worktable with a wand charged with the vis, and opens it by hand. */
    static AbstractContainerMenu openWorktable(BlockPos pos, int vis) {
        standBy(pos);
        Play.set(pos, TC4Modern.TABLE.get().defaultBlockState());
        Play.hold(charged(new ItemStack(TC4Modern.BASIC_WAND.get()), vis));
        Play.useOn(pos, Direction.UP);
        assertTrue(Play.level().getBlockState(pos).is(TC4Modern.ARCANE_WORKBENCH.get()));
        Play.hold(ItemStack.EMPTY);
        Play.useOn(pos, Direction.UP);
        AbstractContainerMenu menu = Play.player().containerMenu;
        assertInstanceOf(ArcaneWorkbenchMenu.class, menu);
        return menu;
    }

    /** The wand turns a table into the worktable, which crafts a gold-capped greatwood wand for its vis. */
    @Test
    void craftsWandAtWorktable() {
        BlockPos pos = new BlockPos(10, 64, 0);
        Launcher.command("tc4dev research CAP_gold");
        Launcher.command("tc4dev research ROD_greatwood");
        AbstractContainerMenu menu = openWorktable(pos, 20);
        assertTrue(WandData.isWand(menu.getSlot(1).getItem()), "the wand went onto the worktable");
        place(menu, 4, new ItemStack(TC4Modern.GOLD_CAP.get()));
        place(menu, 8, new ItemStack(TC4Modern.GOLD_CAP.get()));
        place(menu, 6, new ItemStack(TC4Modern.GREATWOOD_ROD.get()));
        Launcher.onServerThread(() -> menu.clicked(0, 0, ClickType.QUICK_MOVE, Play.player()));
        ItemStack made = ItemStack.EMPTY;
        for (ItemStack s : Play.player().getInventory().items) if (s.is(WandParts.WAND.get())) made = s;
        assertEquals("gold", WandParts.cap(made).tag());
        assertEquals("greatwood", WandParts.rod(made).tag());
        assertEquals(5000, WandData.capacity(made));
        // 3 × 3 of each primal at the iron cap's 1.1: 9.9 of the 20 vis taken
        assertEquals(1010, WandData.get(menu.getSlot(1).getItem(), Aspect.FIRE));
        assertTrue(menu.getSlot(6).getItem().isEmpty(), "the rod was used up");
        Launcher.onServerThread(() -> Play.player().closeContainer());
    }

    /** Copper and thaumium caps are made from ingots alone: at the worktable an ingot crafts into nuggets, five of them into a cap. */
    @Test
    void capsFromIngots() {
        BlockPos pos = new BlockPos(10, 64, 4);
        Launcher.command("tc4dev research CAP_copper");
        Launcher.command("tc4dev research CAP_thaumium");
        AbstractContainerMenu menu = openWorktable(pos, 25);
        var inventory = Play.player().getInventory();
        for (String metal : new String[] {"copper", "thaumium"}) {
            Item ingot = metal.equals("copper") ? Items.COPPER_INGOT : BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_ingot"));
            Item nugget = BuiltInRegistries.ITEM.get(AlchemyContent.id(metal + "_nugget"));
            place(menu, 2, new ItemStack(ingot));
            Launcher.onServerThread(() -> menu.clicked(0, 0, ClickType.QUICK_MOVE, Play.player()));
            int at = inventory.findSlotMatchingItem(new ItemStack(nugget));
            assertTrue(at >= 0 && inventory.getItem(at).getCount() == 9, "nine nuggets from the " + ingot);
            ItemStack nuggets = inventory.getItem(at);
            for (int slot : new int[] {2, 3, 4, 5, 7}) place(menu, slot, nuggets.split(1));
            Launcher.onServerThread(() -> menu.clicked(0, 0, ClickType.QUICK_MOVE, Play.player()));
            Item cap = metal.equals("copper") ? WandParts.COPPER_CAP.get() : WandParts.THAUMIUM_CAP_INERT.get();
            assertTrue(inventory.contains(new ItemStack(cap)), "five " + nugget + " make the " + cap);
        }
        Launcher.onServerThread(() -> Play.player().closeContainer());
    }

    /** A wand on an obsidian rod regains earth vis while carried. */
    @Test
    void regenRodRefillsVis() {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("iron"), WandParts.RODDEFS.get("obsidian"));
        Play.player().getInventory().setItem(20, wand);
        Play.tick(401);
        ItemStack carried = Play.player().getInventory().getItem(20);
        assertTrue(WandData.get(carried, Aspect.EARTH) >= 200, "earth " + WandData.get(carried, Aspect.EARTH));
        assertEquals(0, WandData.get(carried, Aspect.FIRE));
        Play.player().getInventory().setItem(20, ItemStack.EMPTY);
    }

    /** The wand turns a cauldron into a crucible and a bookshelf into the book. */
    @Test
    void wandTransformsBlocks() {
        BlockPos cauldron = new BlockPos(14, 64, 0);
        BlockPos shelf = new BlockPos(16, 64, 0);
        Play.set(cauldron, Blocks.CAULDRON.defaultBlockState());
        Play.set(shelf, Blocks.BOOKSHELF.defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.useOn(cauldron, Direction.UP);
        assertTrue(Play.level().getBlockState(cauldron).is(TC4Modern.CRUCIBLE.get()));
        Play.useOn(shelf, Direction.NORTH);
        assertTrue(Play.level().getBlockState(shelf).isAir());
        var books = Play.level().getEntitiesOfClass(EntitySpecialItem.class, new AABB(shelf).inflate(1));
        assertEquals(1, books.size());
        assertTrue(books.get(0).getItem().is(TC4Modern.THAUMONOMICON.get()));
    }

    /** F opens the focus ring; choosing swaps the wand's focus with a carried or pouched one; shift+F takes it off. */
    @Test
    void switchesFoci() throws InterruptedException {
        var inv = Play.player().getInventory();
        ItemStack wand = charged(new ItemStack(TC4Modern.BASIC_WAND.get()), 10);
        FociContent.setFocus(wand, new ItemStack(FociContent.FIRE.get()));
        Play.hold(wand);
        ItemStack frost = new ItemStack(FociContent.FROST.get());
        inv.setItem(9, frost);
        ItemStack pouch = new ItemStack(PechRewards.POUCH.get());
        var inside = FocusPouchItem.contents(pouch);
        ItemStack shock = new ItemStack(FociContent.SHOCK.get());
        inside.set(0, shock);
        FocusPouchItem.store(pouch, inside);
        inv.setItem(10, pouch);
        Play.tick(1);
        var mouse = Launcher.client().mouseHandler;
        FociClient.KEY_F.setDown(true);
        Play.tick(1);
        assertTrue(FociRadial.radialActive, "the ring opens while F is held");
        // frost comes first of the two foci, on top of the opened ring (radius 21): point at it and click
        var window = Launcher.client().getWindow();
        double scale = (double) window.getScreenHeight() / window.getGuiScaledHeight();
        mouse.setPos(window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0 - 21 * scale);
        mouse.isLeftPressed = true;
        for (int i = 0; i < 200 && !FociContent.getFocusItem(Play.player().getMainHandItem()).is(FociContent.FROST.get()); i++) {
            Play.tick(1);
            Thread.sleep(10); // the ring opens in steps of wall-clock time
        }
        mouse.isLeftPressed = false;
        FociClient.KEY_F.setDown(false);
        for (int i = 0; i < 200 && FociRadial.radialLock; i++) {
            Play.tick(1);
            Thread.sleep(10); // the ring fades out before the next press
        }
        assertTrue(FociContent.getFocusItem(Play.player().getMainHandItem()).is(FociContent.FROST.get()));
        assertTrue(inv.getItem(9).is(FociContent.FIRE.get()), "the old focus takes the chosen one's slot");
        PacketDistributor.sendToServer(new FociContent.FocusChange(((FociContent.Focus) shock.getItem()).getSortingHelper(shock)));
        Play.tick(1);
        assertTrue(FociContent.getFocusItem(Play.player().getMainHandItem()).is(FociContent.SHOCK.get()));
        assertTrue(FocusPouchItem.contents(inv.getItem(10)).get(0).is(FociContent.FROST.get()), "frost went into the pouch");
        // shift+F puts the focus back into the inventory
        Launcher.client().player.input.shiftKeyDown = true;
        FociClient.KEY_F.setDown(true);
        Play.tick(2);
        FociClient.KEY_F.setDown(false);
        Launcher.client().player.input.shiftKeyDown = false;
        Play.tick(1);
        assertTrue(FociContent.getFocusItem(Play.player().getMainHandItem()).isEmpty());
        assertTrue(inv.contains(new ItemStack(FociContent.SHOCK.get())), "the shock focus is back in the inventory");
        inv.clearContent();
    }

    /** A pig standing on the ground at pos, with the player standing four blocks north of it and looking at it. */
    static Pig pigAhead(BlockPos pos) {
        Pig pig = EntityType.PIG.create(Play.level());
        pig.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        pig.setNoAi(true);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(pig));
        Launcher.onServerThread(() -> {
            Play.player().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 3.5);
            Play.player().lookAt(EntityAnchorArgument.Anchor.EYES, pig.getBoundingBox().getCenter());
        });
        return pig;
    }

    /** The frost focus fires a shard that hurts what it hits; the shock focus zaps the creature in sight while held. */
    @Test
    void combatFociHurtTargets() {
        Pig frostTarget = pigAhead(new BlockPos(30, 64, 0));
        ItemStack wand = charged(new ItemStack(TC4Modern.BASIC_WAND.get()), 50);
        FociContent.setFocus(wand, new ItemStack(FociContent.FROST.get()));
        Play.hold(wand);
        Play.use();
        // focus costs are in centivis: 5 × 1.1, truncated
        assertEquals(2500 - 5, WandData.get(Play.player().getMainHandItem(), Aspect.WATER));
        Play.tick(20);
        assertTrue(frostTarget.getHealth() < frostTarget.getMaxHealth(), "the shard hit");

        Pig shockTarget = pigAhead(new BlockPos(40, 64, 0));
        FociContent.setFocus(Play.player().getMainHandItem(), new ItemStack(FociContent.SHOCK.get()));
        FociContent.setCooldown(Play.player(), 0);
        clientUse();
        Play.tick(3);
        clientRelease();
        assertTrue(shockTarget.getHealth() <= shockTarget.getMaxHealth() - 4, "zapped: " + shockTarget.getHealth());
        assertTrue(WandData.get(Play.player().getMainHandItem(), Aspect.AIR) <= 2500 - 27, "25 × 1.1 air per zap");

        // A fire-focus wand held in the off hand is the item that the held stream uses.
        ItemStack offhand = charged(new ItemStack(TC4Modern.BASIC_WAND.get()), 50);
        FociContent.setFocus(offhand, new ItemStack(FociContent.FIRE.get()));
        Play.hold(ItemStack.EMPTY);
        Play.player().setItemInHand(InteractionHand.OFF_HAND, offhand);
        FociContent.setCooldown(Play.player(), 0);
        Launcher.onServerThread(() -> Play.player().gameMode.useItem(Play.player(), Play.level(), offhand, InteractionHand.OFF_HAND));
        assertTrue(Play.player().getUseItem() == offhand, "the off-hand wand is in use");
        Launcher.onServerThread(() -> Play.player().releaseUsingItem());
        Play.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    /** Stands the player two and a half blocks north of pos, looking at its centre. */
    static void aimAt(BlockPos pos) {
        Launcher.onServerThread(() -> {
            Play.player().teleportTo(pos.getX() + 0.5, pos.getY() - 1, pos.getZ() - 2.5);
            Play.player().lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        });
    }

    /** A wand full of vis holding a new focus of the item. */
    static ItemStack wandWith(Item focus) {
        ItemStack wand = charged(new ItemStack(TC4Modern.BASIC_WAND.get()), 25);
        FociContent.setFocus(wand, new ItemStack(focus));
        FociContent.setCooldown(Play.player(), 0);
        return Play.hold(wand);
    }

    /** The portable hole opens a passage through a wall that closes again, never through the Outer Lands gate; excavation digs the aimed block; equal trade swaps it. */
    @Test
    void worldFociReshapeBlocks() {
        BlockPos wall = new BlockPos(50, 65, 0);
        for (int z = 0; z < 3; z++) Play.set(wall.south(z), Blocks.STONE.defaultBlockState());
        aimAt(wall);
        wandWith(FociWorld.PORTABLE_HOLE.get());
        Play.use();
        Play.tick(5);
        for (int z = 0; z < 3; z++) assertTrue(Play.level().getBlockState(wall.south(z)).is(FociWorld.HOLE.get()), "hole at " + z);
        Play.tick(200);
        for (int z = 0; z < 3; z++) assertTrue(Play.level().getBlockState(wall.south(z)).is(Blocks.STONE), "restored at " + z);
        for (var gate : java.util.List.of(OuterGate.FRAME.get(), OuterGate.LOCK.get())) {
            assertTrue(PortableHoleConfig.blocked(gate.defaultBlockState()), "the hole never passes the gate's " + gate);
        }

        BlockPos dirt = new BlockPos(54, 65, 0);
        Play.set(dirt, Blocks.DIRT.defaultBlockState());
        aimAt(dirt);
        wandWith(FociWorld.EXCAVATION.get());
        clientUse();
        Play.tick(10);
        clientRelease();
        assertTrue(Play.level().getBlockState(dirt).isAir(), "dug out");
        assertTrue(WandData.get(Play.player().getMainHandItem(), Aspect.EARTH) < 2500, "earth vis paid");

        BlockPos cobble = new BlockPos(58, 65, 0);
        Play.set(cobble, Blocks.COBBLESTONE.defaultBlockState());
        Play.set(cobble.east(), Blocks.DIRT.defaultBlockState());
        aimAt(cobble);
        wandWith(FociWorld.TRADE.get());
        Play.player().setShiftKeyDown(true);
        Play.use();
        Play.player().setShiftKeyDown(false);
        Play.player().getInventory().setItem(12, new ItemStack(Blocks.COBBLESTONE));
        aimAt(cobble.east());
        FociContent.setCooldown(Play.player(), 0);
        Play.use();
        Play.tick(3);
        assertTrue(Play.level().getBlockState(cobble.east()).is(Blocks.COBBLESTONE), "swapped for the picked block");
        assertTrue(Play.player().getInventory().getItem(12).isEmpty(), "the carried block was used");
        assertTrue(Play.player().getInventory().contains(new ItemStack(Blocks.DIRT)), "the dirt's drop came back");
        Play.player().getInventory().clearContent();
    }

    /** G sets the architect area; the warding focus turns the 3×3 wall into unbreakable wards, and a second cast restores it. */
    @Test
    void wardingFocusWardsAndRestoresArea() throws InterruptedException {
        BlockPos centre = new BlockPos(71, 65, 0);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) Play.set(centre.offset(x, y, 0), Blocks.STONE.defaultBlockState());
        aimAt(centre);
        ItemStack focus = new ItemStack(Warding.FOCUS.get());
        var warding = (FociContent.Focus) focus.getItem();
        warding.applyUpgrade(focus, Warding.FRUGAL, 1);
        warding.applyUpgrade(focus, Warding.ARCHITECT, 2);
        ItemStack wand = charged(new ItemStack(TC4Modern.BASIC_WAND.get()), 25);
        FociContent.setFocus(wand, focus);
        Play.hold(wand);
        Play.tick(1);
        // unset sizes read as the maximum 3; G grows every axis and wraps: 3 → 0 → 1
        KeyMapping.click(WardingClient.KEY_G.getKey());
        Play.tick(2);
        KeyMapping.click(WardingClient.KEY_G.getKey());
        Play.tick(2);
        assertEquals(1, Warding.areaX(Play.player().getMainHandItem()));
        assertEquals(1, Warding.areaZ(Play.player().getMainHandItem()));
        Play.use();
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) {
                BlockPos at = centre.offset(x, y, 0);
                assertTrue(Play.level().getBlockState(at).is(Warding.WARDED.get()), "warded at " + at);
                assertTrue(Play.level().getBlockState(at).getDestroySpeed(Play.level(), at) < 0, "unbreakable");
            }
        Thread.sleep(510); // the focus ignores the same block for half a second
        Play.use();
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) assertTrue(Play.level().getBlockState(centre.offset(x, y, 0)).is(Blocks.STONE));
    }

    /** At the focal manipulator the player picks an upgrade on the screen, pays levels and network vis, and the focus gains it. */
    @Test
    void focalManipulatorUpgradesFocus() {
        BlockPos table = new BlockPos(80, 64, 0);
        Launcher.command("tc4dev research FOCALMANIPULATION");
        Play.set(table, FocalManipulator.BLOCK.get().defaultBlockState());
        BlockPos node = table.offset(2, 2, 0);
        Play.set(node, TC4Modern.ENERGIZED_NODE.get().defaultBlockState());
        Launcher.onServerThread(() -> {
            var charged = (EnergizedNodeEntity) Play.level().getBlockEntity(node);
            for (Aspect a : Aspect.getPrimalAspects()) {
                charged.auraBase.add(a, 400);
                charged.energy.visBase.add(a, 400);
            }
            charged.changed();
        });
        Play.player().setExperienceLevels(30);
        standBy(table);
        Play.hold(ItemStack.EMPTY);
        Play.useOn(table, Direction.UP);
        Play.tick(1);
        var screen = assertInstanceOf(FocalManipulatorClient.Screen.class, Launcher.client().screen);
        place(Play.player().containerMenu, 0, new ItemStack(FociContent.FROST.get()));
        Play.tick(1);
        // rank 1 offers frugal first: select its icon, then press the start button
        screen.mouseClicked(screen.leftPos + 48 + 8, screen.topPos + 104 + 8, 0);
        screen.mouseClicked(screen.leftPos + 88 + 8, screen.topPos + 84 + 8, 0);
        assertEquals(30 - FocalManipulator.XP_MULT, Play.player().experienceLevel);
        var running = ((FocalManipulator.Menu) Play.player().containerMenu).table;
        assertTrue(running.size > 0, "the upgrade waits for its vis");
        Play.tick(100);
        ItemStack focus = ((FocalManipulator.Menu) Play.player().containerMenu).table.getItem(0);
        assertEquals(Warding.FRUGAL, ((FociContent.Focus) focus.getItem()).getAppliedUpgrades(focus)[0]);
        Launcher.onServerThread(() -> Play.player().closeContainer());
    }
}
