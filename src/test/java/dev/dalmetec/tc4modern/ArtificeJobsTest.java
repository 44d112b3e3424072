/*
 * Integration tests that boot the game through Launcher and drive one player through the artifice
 * devices. Each test first calls site(n) to clear its own stone-floored room, then uses the Play
 * helpers to place blocks, hold and use items, and tick the world. It then asserts on block
 * states, block entities, inventories, entities and a few client-side counters. World and menu
 * changes go through Launcher.onServerThread so they run where the server would run them. The
 * static helpers here are also imported by ArtificeRulesTest.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;

/** The artifice jobs, done as the single player of one shared world; each test builds on its own site. */
class ArtificeJobsTest {
    @BeforeAll
    static void start() {
        // Runs once before any test in the class, so Play, the level and the player exist when the
        // first site is built.
        Launcher.start(true);
    }

    /** A cleared 9×9×6 room with a stone floor at {@code (n·32, 100, 0)}; the player stands at its west edge. */
    static BlockPos site(int n) {
        // Rooms sit 32 blocks apart on x and reach only 4 blocks either side of base, so sites
        // never overlap; for example, n = 3 gives base (96, 100, 0) and a room spanning x 92 to
        // 100.
        BlockPos base = new BlockPos(n * 32, 100, 0);
        // The box runs from one layer below base to five above: the bottom layer becomes the stone
        // floor and the six layers from base.y upward become air.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-4, -1, -4), base.offset(4, 5, 4))) {
            // betweenClosed hands out one mutable position that changes each step, so each
            // position is made immutable before it is passed on.
            Play.set(p.immutable(), p.getY() < base.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        // Closing whatever menu an earlier test left open makes later clicks land in the menu this
        // test opens; the player is then moved to the centre of the block three west of base.
        Launcher.onServerThread(() -> {
            Play.player().closeContainer();
            Play.player().teleportTo(base.getX() - 3 + 0.5, base.getY(), base.getZ() + 0.5);
        });
        Play.tick(1);
        return base;
    }

    static ItemStack wand(int vis) {
        ItemStack wand = new ItemStack(TC4Modern.BASIC_WAND.get());
        // Each primal aspect gets the same amount; wandMakesWorktableThatCraftsWithVis builds
        // wand(20) and later expects WandData.get to read 2000 for an aspect that was never spent.
        for (Aspect aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, vis, true);
        return wand;
    }

    /** A click in the player's open menu, as the client's click packet hands it over. */
    static void click(int slot, int button, ClickType type) {
        // The click goes straight into the server's menu; broadcastChanges then sends the changed
        // slots to the client, so the client copy is updated before the test's next step.
        Launcher.onServerThread(() -> {
            AbstractContainerMenu menu = Play.player().containerMenu;
            menu.clicked(slot, button, type, Play.player());
            menu.broadcastChanges();
        });
    }

    /** Right-clicks a block face as another player with what that player holds. */
    static InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
        // The hit point is the centre of the chosen face: half a block from the block's centre
        // toward that face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        // The other player's main-hand stack is what gets used, and the InteractionResult is
        // carried back from the server thread.
        return Launcher.onServerThread(() -> player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, hit));
    }

    /** An item entity at rest at the given point, as one dropped there. */
    static ItemEntity drop(Vec3 at, ItemStack stack) {
        ItemEntity item = new ItemEntity(Play.level(), at.x, at.y, at.z, stack);
        // An ItemEntity is given a random starting motion when built, so it is zeroed to make the
        // item start exactly at the given point.
        item.setDeltaMovement(Vec3.ZERO);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(item));
        return item;
    }

    static List<ItemEntity> items(BlockPos at, double range) {
        // new AABB(at) is the single block's box, grown by range on every side; a range of 1
        // covers a 3×3×3 block cube around the position.
        return Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(range));
    }

    static <T extends net.minecraft.world.entity.Entity> T spawn(EntityType<T> type, BlockPos at) {
        T entity = type.create(Play.level());
        // The entity is centred on the block with yaw and pitch both 0.
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(entity));
        return entity;
    }

    static BlockState state(BlockPos pos) {
        return Play.level().getBlockState(pos);
    }

    /** The first stack of the item in the player's inventory whose custom data has the key (a bound key or mirror). */
    static ItemStack bound(ServerPlayer player, Item item, String key) {
        // Only the main inventory list is searched, not armour or the offhand; it returns
        // ItemStack.EMPTY when nothing matches, and otherwise the live stack itself, so splitting
        // it takes items from the inventory.
        return player.getInventory().items.stream().filter(s -> s.is(item) && NoteData.tag(s).contains(key)).findFirst()
                .orElse(ItemStack.EMPTY);
    }

    /** Turns the player (and so its client copy) to look at a point. */
    static void lookAt(Vec3 target) {
        ServerPlayer player = Play.player();
        Vec3 d = target.subtract(player.getEyePosition());
        // atan2 measures the angle from +x, while a yaw of 0 faces +z, hence the 90° offset; for
        // example, a target due south (d = 0, 0, 1) gives 90 − 90 = 0.
        float yaw = (float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90F;
        // Pitch is negated because a negative pitch looks up; a target level with the eyes gives
        // 0.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Body and head yaw are both set so the facing the client sees follows the new direction.
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
    }

    /** A wand turns a table into the arcane worktable; arcane stone is crafted from stone, paid with the wand's vis. */
    @Test
    void wandMakesWorktableThatCraftsWithVis() {
        BlockPos pos = site(1);
        Play.set(pos, TC4Modern.TABLE.get().defaultBlockState());
        Play.hold(wand(20));
        // The first use with the wand turns the table into the worktable and moves the wand onto
        // it.
        Play.useOn(pos, Direction.UP);
        assertTrue(state(pos).is(TC4Modern.ARCANE_WORKBENCH.get()));
        ArcaneWorkbenchEntity table = assertInstanceOf(ArcaneWorkbenchEntity.class, Play.level().getBlockEntity(pos));
        assertTrue(Play.player().getMainHandItem().isEmpty() && WandData.isWand(table.inventory.getItem(9)), "the wand went onto the table");

        // With the wand already on the table, a second use opens the worktable menu.
        Play.useOn(pos, Direction.UP);
        ArcaneWorkbenchMenu menu = assertInstanceOf(ArcaneWorkbenchMenu.class, Play.player().containerMenu);
        Play.player().getInventory().setItem(0, new ItemStack(Items.STONE, 5));
        // Menu slot 38 shows the player's inventory slot 0; this click picks up the five stone.
        click(38, 0, ClickType.PICKUP);
        // Each right-click drops one stone into one of four grid slots that form a 2×2 square,
        // leaving one stone on the cursor.
        for (int slot : new int[] {2, 3, 5, 6}) click(slot, 1, ClickType.PICKUP);
        // Clicking slot 38 again puts the last stone back, so the cursor is empty before the
        // result is taken.
        click(38, 0, ClickType.PICKUP);
        // Four stones in a square give four arcane stone in the output slot, read here through
        // ItemStack's count-and-id string.
        assertEquals("4 tc4modern:arcane_stone", menu.getSlot(0).getItem().toString());

        // Each grid slot holds one stone, so the shift-click can craft once only, and the crafted
        // stack goes into the player's inventory.
        click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(4, Play.player().getInventory().countItem(TC4Modern.ARCANE_STONE.get().asItem()));
        assertTrue(table.inventory.getItem(0).isEmpty() && table.inventory.getItem(4).isEmpty(), "stone used up");
        ItemStack paid = table.inventory.getItem(9);
        // Terra and ordo fell below the 2000 that wand(20) gives each aspect, while ignis stayed
        // at 2000 because the recipe does not use it.
        assertTrue(WandData.get(paid, Aspect.EARTH) < 2000 && WandData.get(paid, Aspect.ORDER) < 2000
                && WandData.get(paid, Aspect.FIRE) == 2000, "terra and ordo paid");
    }

    /** With goggles on, looking at a jar of essentia grows its aspect tag on the client. */
    @Test
    void gogglesShowJarAspects() {
        BlockPos jar = site(2);
        Play.set(jar, EssentiaDevices.JAR.get().defaultBlockState());
        WardedJarEntity entity = assertInstanceOf(WardedJarEntity.class, Play.level().getBlockEntity(jar));
        // The 12 ignis enter through the jar's top face.
        Launcher.onServerThread(() -> entity.addEssentia(Aspect.FIRE, 12, Direction.UP));
        // The player is turned so its line of sight passes through the jar's centre.
        lookAt(Vec3.atCenterOf(jar));
        Play.tick(3);
        // Three ticks with no goggles must leave the tag scale at 0.
        assertEquals(0F, GogglesAspectTags.tagscale, "no tags without goggles");
        Play.player().setItemSlot(EquipmentSlot.HEAD, new ItemStack(TC4Modern.GOGGLES.get()));
        Play.tick(5);
        assertTrue(GogglesAspectTags.tagscale > 0F, "tags drawn");
        // The amount is read from the client level's copy of the jar, so the 12 ignis must have
        // reached the client.
        assertEquals(12, GogglesAspectTags.aspects(Launcher.client().level.getBlockEntity(jar)).getAmount(Aspect.FIRE));
        // The goggles come off again because the same player goes on to the later tests.
        Play.player().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    /** A powered bore with an excavation focus and a pickaxe digs the stone ahead into the chest beside its base. */
    @Test
    void boreDigsIntoChest() {
        BlockPos base = site(3);
        BlockPos bore = base.above();
        // The base faces south toward the chest placed against that side.
        Play.set(base, ArcaneBore.BASE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH));
        Play.set(bore, ArcaneBore.BORE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));
        Play.set(base.south(), Blocks.CHEST.defaultBlockState());
        // The redstone block on the base's north side powers the base.
        Play.set(base.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // A solid stone block 3 wide, 5 tall and 5 deep fills the space from two to four blocks
        // east of the base, ahead of the east-facing bore.
        BlockPos.betweenClosed(base.offset(2, -1, -2), base.offset(4, 3, 2)).forEach(p -> Play.set(p.immutable(), Blocks.STONE.defaultBlockState()));
        Play.hold(ItemStack.EMPTY);
        // Using the bore with an empty hand opens its menu.
        Play.useOn(bore, Direction.WEST);
        Play.player().getInventory().setItem(1, new ItemStack(FociWorld.EXCAVATION.get()));
        Play.player().getInventory().setItem(2, new ItemStack(Items.IRON_PICKAXE));
        // Menu slots 30 and 31 show the player's inventory slots 1 and 2; the shift-clicks move
        // the focus and the pickaxe into the bore.
        click(30, 0, ClickType.QUICK_MOVE);
        click(31, 0, ClickType.QUICK_MOVE);
        Launcher.onServerThread(() -> Play.player().closeContainer());
        ArcaneBore.BoreEntity entity = assertInstanceOf(ArcaneBore.BoreEntity.class, Play.level().getBlockEntity(bore));
        assertTrue(entity.validItems(), "focus and pickaxe in the bore");

        // Four hundred ticks give the bore time to mine several blocks; the test only asks for at
        // least three.
        Play.tick(400);
        assertTrue(ArcaneBoreClient.beamsRendered > 0 && ArcaneBoreClient.particlesSpawned > 0, "the client draws the beams and debris");
        int cobble = ((ChestBlockEntity) Play.level().getBlockEntity(base.south())).countItem(Items.COBBLESTONE);
        assertTrue(cobble >= 3, "cobblestone in the chest: " + cobble);
        // The pickaxe's damage equals the number of cobblestone in the chest, one point of wear
        // for each block mined.
        assertEquals(cobble, entity.items.get(1).getDamageValue(), "the pickaxe wore a point a block");
        // On greatwood planks instead of a base, the drops come out beside the bore.
        Play.set(base, AlchemyContent.GREATWOOD_PLANKS.get().defaultBlockState());
        // Once the base is replaced, blocks mined during these 200 ticks must appear as item
        // entities within 4 blocks of the bore.
        Play.tick(200);
        assertFalse(Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(bore).inflate(4),
                e -> e.getItem().is(Items.COBBLESTONE)).isEmpty(), "cobblestone beside the bore");
    }

    /** The arcane lamp lights dark spots; the lamp of growth spends Herba on crops, the lamp of fertility Victus on cows. */
    @Test
    void lampsLightAndGrow() {
        BlockPos base = site(4);
        // Random ticking is set to 0 so the wheat can only grow through the lamp, and day time
        // 18000 (midnight) makes the area dark; both old values are kept so they can be restored.
        GameRules.IntegerValue randomTicks = Play.level().getGameRules().getRule(GameRules.RULE_RANDOMTICKING);
        int oldTicks = randomTicks.get();
        long oldTime = Play.level().getDayTime();
        Launcher.onServerThread(() -> {
            randomTicks.set(0, Play.level().getServer());
            Play.level().setDayTime(18000);
        });
        // From the bottom up, the column reads: Herba jar, growth lamp, Victus jar, fertility
        // lamp, then the arcane lamp at the top.
        BlockPos lamp = base.above(4);
        Play.set(lamp, ArcaneLamps.LAMP.get().defaultBlockState());
        Play.set(base.above(), ArcaneLamps.GROWTH.get().defaultBlockState());
        Play.set(base, EssentiaDevices.JAR.get().defaultBlockState());
        WardedJarEntity jar = assertInstanceOf(WardedJarEntity.class, Play.level().getBlockEntity(base));
        Launcher.onServerThread(() -> jar.addEssentia(Aspect.PLANT, 4, Direction.UP));
        Play.set(base.above(3), ArcaneLamps.FERTILITY.get().defaultBlockState());
        Play.set(base.above(2), EssentiaDevices.JAR.get().defaultBlockState());
        Launcher.onServerThread(() -> ((WardedJarEntity) Play.level().getBlockEntity(base.above(2))).addEssentia(Aspect.LIFE, 4, Direction.UP));
        // A 7×7 field of wheat is planted around base, skipping the jar's own column.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-3, 0, -3), base.offset(3, 0, 3))) {
            if (p.equals(base)) continue;
            // Moisture 7 is farmland's wettest value, so the soil stays farmland and does not dry
            // back to dirt while the test runs.
            Play.set(p.below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
            Play.set(p.immutable(), Blocks.WHEAT.defaultBlockState());
        }
        List<Cow> cows = List.of(spawn(EntityType.COW, base.offset(2, 0, 2)), spawn(EntityType.COW, base.offset(-2, 0, 2)));
        // The finally block puts random ticking and the time back even if the ticks throw, since
        // later tests run in the same world.
        try {
            Play.tick(300);
        } finally {
            Launcher.onServerThread(() -> {
                randomTicks.set(oldTicks, Play.level().getServer());
                Play.level().setDayTime(oldTime);
            });
        }
        // Any light block within 15 blocks of the lamp counts as a placed light.
        assertTrue(BlockPos.betweenClosedStream(lamp.offset(-15, -15, -15), lamp.offset(15, 15, 15))
                .anyMatch(p -> state(p).is(ArcaneLamps.LIGHT.get())), "lights placed");
        assertTrue(BlockPos.betweenClosedStream(base.offset(-3, 0, -3), base.offset(3, 0, 3))
                .anyMatch(p -> state(p).getBlock() instanceof CropBlock && state(p).getValue(CropBlock.AGE) > 0), "crops grew");
        assertTrue(jar.getEssentiaAmount(Direction.UP) < 4, "herba spent");
        // Victus may show as a cow in love or, once breeding has finished, as a calf that brings
        // the count within 8 blocks above two.
        assertTrue(cows.stream().anyMatch(Cow::isInLove) || Play.level().getEntitiesOfClass(Cow.class, new AABB(base).inflate(8)).size() > 2, "victus bred the cows");
        assertTrue(state(base.above()).getValue(ArcaneLamps.LampBlock.LIT), "growth lamp lit");
        Play.set(lamp, Blocks.AIR.defaultBlockState());
        // The search reaches 99 blocks below the lamp, well past the floor, so no light may be
        // left anywhere under it.
        assertFalse(BlockPos.betweenClosedStream(lamp.offset(-15, -99, -15), lamp.offset(15, 15, 15))
                .anyMatch(p -> state(p).is(ArcaneLamps.LIGHT.get())), "breaking the lamp takes all its lights");
    }

    /** An ear set to a note block's pitch gives a short redstone pulse when that note plays, and not for another. */
    @Test
    void earPulsesOnItsNote() {
        BlockPos ear = site(5);
        BlockPos note = ear.offset(2, 0, 0);
        Play.set(ear, ArcaneEar.BLOCK.get().defaultBlockState());
        Play.set(note, Blocks.NOTE_BLOCK.defaultBlockState().setValue(NoteBlock.INSTRUMENT, NoteBlockInstrument.BASEDRUM));
        Play.hold(ItemStack.EMPTY);
        // One use of the ear with an empty hand sets the pitch the test expects the ear to hear as
        // note 1.
        Play.useOn(ear, Direction.UP);
        // Using a note block raises its note by one, so this plays note 1.
        Play.useOn(note, Direction.UP);
        Play.tick(1);
        assertTrue(state(ear).getValue(ArcaneEar.EarBlock.ACTIVE), "ear heard note 1");
        // The ear's signal is read at its north neighbour.
        assertTrue(Play.level().hasNeighborSignal(ear.north()), "ear gives a signal");
        // After 12 more ticks the pulse must already be over.
        Play.tick(12);
        assertFalse(state(ear).getValue(ArcaneEar.EarBlock.ACTIVE), "pulse ended");
        // The second use raises the note block to note 2, which does not match the ear's setting.
        Play.useOn(note, Direction.UP);
        Play.tick(1);
        assertFalse(state(ear).getValue(ArcaneEar.EarBlock.ACTIVE), "note 2 is not its pitch");
    }

    /** A levitator lifts an item above it; redstone switches it off and the item falls back. */
    @Test
    void levitatorLiftsUntilPowered() {
        BlockPos lift = site(6);
        Play.set(lift, Levitator.BLOCK.get().defaultBlockState());
        // The apple starts at rest on top of the levitator.
        ItemEntity item = drop(Vec3.atBottomCenterOf(lift.above()), new ItemStack(Items.APPLE));
        Play.tick(30);
        // Within 30 ticks the apple must rise more than three blocks above the levitator.
        assertTrue(item.getY() > lift.getY() + 3, "lifted to " + item.getY());
        // The redstone block powers the levitator from its north side.
        Play.set(lift.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.tick(60);
        // Below 1.2 above the levitator's base means the item has come down to about the
        // levitator's top face.
        assertTrue(item.getY() < lift.getY() + 1.2, "fell back to " + item.getY());
    }

    /** Items fall through an open grate only; travel stone speeds a walker; warding stone raises a mob-only barrier. */
    @Test
    void grateTravelAndWardStones() {
        BlockPos base = site(7);
        // The grate sits one block above the floor, so an item that passes through it falls onto
        // the stone below.
        BlockPos grate = base.offset(0, 1, 0);
        Play.set(grate, ArtificeDevices.GRATE.get().defaultBlockState());
        ItemEntity through = drop(Vec3.atBottomCenterOf(grate.above()), new ItemStack(Items.APPLE));
        Play.tick(30);
        assertTrue(through.getY() < grate.getY(), "fell through the open grate: " + through.getY());
        Play.hold(ItemStack.EMPTY);
        // Using the grate with an empty hand sets its CLOSED property.
        Play.useOn(grate, Direction.UP);
        assertTrue(state(grate).getValue(ArtificeDevices.GrateBlock.CLOSED));
        ItemEntity held = drop(Vec3.atBottomCenterOf(grate.above()), new ItemStack(Items.APPLE));
        Play.tick(30);
        assertTrue(held.getY() > grate.getY() + 0.5, "rests on the closed grate: " + held.getY());
        // The hopper above feeds this second grate, and the hopper two blocks below, with an air
        // gap between, must catch all four ingots within 80 ticks.
        BlockPos fed = base.offset(-2, 2, 2);
        Play.set(fed, ArtificeDevices.GRATE.get().defaultBlockState());
        Play.set(fed.above(), Blocks.HOPPER.defaultBlockState());
        Play.set(fed.below(2), Blocks.HOPPER.defaultBlockState());
        ((HopperBlockEntity) Play.level().getBlockEntity(fed.above())).setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        Play.tick(80);
        assertEquals(4, ((HopperBlockEntity) Play.level().getBlockEntity(fed.below(2))).countItem(Items.IRON_INGOT), "hopper → grate → hopper");

        // At offset y −1 the travel stone replaces a floor block, so the cow stands on it.
        BlockPos travel = base.offset(2, -1, 2);
        Play.set(travel, ArtificeDevices.TRAVEL.get().defaultBlockState());
        Cow walker = spawn(EntityType.COW, travel.above());
        Play.tick(5);
        assertTrue(walker.hasEffect(MobEffects.MOVEMENT_SPEED), "speed from the travel stone");

        BlockPos ward = base.offset(-2, -1, -2);
        Play.set(ward, ArtificeDevices.WARD.get().defaultBlockState());
        // The ward stone is given 101 ticks before the fence above it is checked.
        Play.tick(101);
        BlockState barrier = state(ward.above());
        assertTrue(barrier.is(ArtificeDevices.FENCE.get()) && state(ward.above(2)).is(ArtificeDevices.FENCE.get()));
        // The same fence block has a collision shape for the cow but none for the player, which is
        // what keeps mobs out and lets players through.
        assertFalse(barrier.getCollisionShape(Play.level(), ward.above(), CollisionContext.of(walker)).isEmpty(), "blocks mobs");
        assertTrue(barrier.getCollisionShape(Play.level(), ward.above(), CollisionContext.of(Play.player())).isEmpty(), "lets players by");
    }

    /**
     * A mirror links a second one; an item dropped in one comes out of the other; essentia mirrors let a device near one
     * draw from a jar at the other; a hand mirror sends its slot to its mirror.
     */
    @Test
    void mirrorsCarryItems() {
        BlockPos a = site(8);
        BlockPos b = a.offset(3, 0, 0);
        Play.hold(new ItemStack(MagicMirrors.ITEM.get(), 2));
        // The first mirror is placed on the floor; using it with the remaining mirror hands back a
        // mirror carrying the "linkX" key.
        Play.useOn(a.below(), Direction.UP);
        Play.useOn(a, Direction.UP);
        ItemStack linked = bound(Play.player(), MagicMirrors.ITEM.get().asItem(), "linkX");
        assertFalse(linked.isEmpty(), "a linked mirror was handed out");
        // bound returns the live inventory stack, so split(1) takes the linked mirror out of the
        // inventory into the hand.
        Play.hold(linked.split(1));
        Play.useOn(b.below(), Direction.UP);
        assertTrue(((MagicMirrors.MirrorEntity) Play.level().getBlockEntity(a)).simple()
                && ((MagicMirrors.MirrorEntity) Play.level().getBlockEntity(b)).simple(), "linked both ways");
        // The mirrors get 25 ticks before anything is dropped into them.
        Play.tick(25);

        // Dropping the diamond 0.1 above a's bottom drops it into mirror a.
        drop(Vec3.atBottomCenterOf(a).add(0, 0.1, 0), new ItemStack(Items.DIAMOND));
        Play.tick(3);
        assertTrue(items(b, 1).stream().anyMatch(e -> e.getItem().is(Items.DIAMOND)), "diamond came out of the other mirror");
        assertTrue(items(a, 0.5).stream().noneMatch(e -> e.getItem().is(Items.DIAMOND)));
        // The diamond is removed so it cannot match the later item searches around the mirrors.
        items(b, 1).forEach(e -> e.discard());

        BlockPos c = a.offset(-3, 0, -3);
        BlockPos d = a.offset(3, 0, 3);
        Play.hold(new ItemStack(MagicMirrors.ESSENTIA.get(), 2));
        Play.useOn(c.below(), Direction.UP);
        Play.useOn(c, Direction.UP);
        // The linked essentia mirror cut from c is placed at d, and the jar above d gets 3 ignis.
        Play.hold(bound(Play.player(), MagicMirrors.ESSENTIA.get().asItem(), "linkX").split(1));
        Play.useOn(d.below(), Direction.UP);
        Play.set(d.above(), EssentiaDevices.JAR.get().defaultBlockState());
        WardedJarEntity jar = (WardedJarEntity) Play.level().getBlockEntity(d.above());
        Launcher.onServerThread(() -> jar.addEssentia(Aspect.FIRE, 3, Direction.UP));
        Play.set(c.west(), Blocks.CHEST.defaultBlockState());
        // drain is asked for 2 ignis through the chest next to c, which has no essentia of its
        // own, so the ignis must come from the jar at d through the mirrors.
        assertTrue(Launcher.onServerThread(() -> EssentiaSources.drain(Play.level().getBlockEntity(c.west()), Aspect.FIRE, 2)));
        assertEquals(2, jar.getEssentiaAmount(Direction.UP), "essentia drawn through the linked essentia mirror");

        Play.hold(new ItemStack(HandMirror.item()));
        // Using the hand mirror on mirror a links it; Play.use then opens the hand mirror's menu.
        Play.useOn(a, Direction.UP);
        Play.use();
        assertInstanceOf(HandMirror.Menu.class, Play.player().containerMenu);
        Play.player().getInventory().setItem(1, new ItemStack(Items.EMERALD, 3));
        // Menu slot 29 shows inventory slot 1; shift-clicking the three emeralds sends them to
        // mirror a, where they appear as an item entity.
        click(29, 0, ClickType.QUICK_MOVE);
        assertTrue(items(a, 1).stream().anyMatch(e -> e.getItem().is(Items.EMERALD) && e.getItem().getCount() == 3), "sent to mirror a");
        assertTrue(Play.player().getInventory().getItem(1).isEmpty());
    }

    /** The owner's arcane door refuses others until they use the owner's key; no one breaks it; the owner's wand removes it. */
    @Test
    void wardedDoorObeysOwnerAndKey() {
        BlockPos door = site(9);
        Play.hold(new ItemStack(WardedArcana.DOOR.get()));
        // Placing the door on the floor fills base and the block above it with the door.
        Play.useOn(door.below(), Direction.UP);
        assertTrue(state(door).is(WardedArcana.DOOR.get()) && state(door.above()).is(WardedArcana.DOOR.get()));
        ServerPlayer visitor = FakePlayerFactory.get(Play.level(), new GameProfile(UUID.randomUUID(), "Visitor"));
        // The visitor stands two blocks east of the door facing west (yaw 90), so it uses the
        // door's east face.
        visitor.moveTo(door.getX() + 2.5, door.getY(), door.getZ() + 0.5, 90, 0);
        useOn(visitor, door, Direction.EAST);
        assertFalse(state(door).getValue(DoorBlock.OPEN), "refuses the visitor");
        Play.hold(ItemStack.EMPTY);
        Play.useOn(door, Direction.WEST);
        assertTrue(state(door).getValue(DoorBlock.OPEN), "opens for the owner");
        // The owner closes the door again so the key holder's open below can be checked.
        Play.useOn(door, Direction.WEST);

        // Using the door with a blank key(false) cuts a key that carries a "location" entry in its
        // custom data.
        Play.hold(new ItemStack(WardedArcana.key(false)));
        Play.useOn(door, Direction.WEST);
        ItemStack key = bound(Play.player(), WardedArcana.key(false), "location");
        assertFalse(key.isEmpty(), "a key was cut");
        visitor.setItemInHand(InteractionHand.MAIN_HAND, key.copy());
        // The visitor first uses the door while holding the key, then empties its hand and uses
        // the upper half; the door must then open.
        useOn(visitor, door, Direction.EAST);
        visitor.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        useOn(visitor, door.above(), Direction.EAST);
        assertTrue(state(door).getValue(DoorBlock.OPEN), "opens for the key holder");
        // destroyBlock returns false and the door stays in place.
        assertFalse(Launcher.onServerThread(() -> visitor.gameMode.destroyBlock(door)));
        assertTrue(state(door).is(WardedArcana.DOOR.get()), "no one breaks it");

        Play.hold(wand(5));
        // The owner's wand removes both halves of the door, which then drops as exactly one door
        // item.
        Play.useOn(door, Direction.WEST);
        assertTrue(state(door).isAir() && state(door.above()).isAir(), "wand removed it");
        assertEquals(1, items(door, 1).stream().filter(e -> e.getItem().is(WardedArcana.DOOR.get().asItem())).count());
    }

    /** A hungry chest swallows items that land on it; it is the banker's job site. */
    @Test
    void hungryChestSwallowsItems() {
        BlockPos chest = site(10);
        Play.set(chest, HungryChest.BLOCK.get().defaultBlockState());
        // The apple lands on the chest's top, 0.2 above it, and must be gone within 20 ticks.
        ItemEntity item = drop(Vec3.atBottomCenterOf(chest.above()).add(0, 0.2, 0), new ItemStack(Items.APPLE, 7));
        Play.tick(20);
        assertTrue(item.isRemoved(), "swallowed");
        HungryChest.Tile tile = (HungryChest.Tile) Play.level().getBlockEntity(chest);
        assertEquals(7, tile.countItem(Items.APPLE));
        Play.hold(ItemStack.EMPTY);
        Play.useOn(chest, Direction.UP);
        // The chest menu works directly on the hungry chest's own block entity, not on a copy.
        assertEquals(tile, assertInstanceOf(ChestMenu.class, Play.player().containerMenu).getContainer(), "opens on the chest's items");
        // The client has opened the matching chest screen.
        assertInstanceOf(ContainerScreen.class, Launcher.client().screen);
        // Shift-clicking menu slot 0 moves all seven apples into the player's inventory.
        click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(0, tile.countItem(Items.APPLE), "taken out");
        Launcher.onServerThread(() -> Play.player().closeContainer());
        // The banker's point-of-interest type is looked up in the registry and must accept the
        // chest's block state.
        var poi = net.minecraft.core.registries.BuiltInRegistries.POINT_OF_INTEREST_TYPE.get(VillageContent.BANKER_POI);
        assertTrue(poi.is(state(chest)), "banker's job site");
    }

    /** Slabs stack into a double slab, stairs face the player, magic planks make a crafting table. */
    @Test
    void decorativeBlocksPlaceAndCraft() {
        BlockPos base = site(11);
        Play.hold(new ItemStack(TC4Modern.ARCANE_STONE_SLAB_ITEM.get(), 2));
        // The first slab goes on the floor as a bottom slab; using it again from above fills it to
        // a double slab.
        Play.useOn(base.below(), Direction.UP);
        assertEquals(SlabType.BOTTOM, state(base).getValue(SlabBlock.TYPE));
        Play.useOn(base, Direction.UP);
        assertEquals(SlabType.DOUBLE, state(base).getValue(SlabBlock.TYPE));

        BlockPos stairs = base.offset(0, 0, 2);
        // A yaw of −90 faces east, so stairs placed now must face east.
        Play.player().setYRot(-90F);
        Play.hold(new ItemStack(MagicalWoodShapes.GREAT_STAIRS.get()));
        Play.useOn(stairs.below(), Direction.UP);
        assertEquals(Direction.EAST, state(stairs).getValue(StairBlock.FACING));
        assertTrue(state(stairs).is(BlockTags.MINEABLE_WITH_AXE));

        // Closing any open menu makes the player's own inventory menu the one the clicks below go
        // to.
        Launcher.onServerThread(() -> Play.player().closeContainer());
        // Slots 1 to 4 of the inventory menu are its 2×2 crafting grid; four greatwood planks fill
        // it.
        for (int i = 1; i <= 4; i++) Play.player().inventoryMenu.getSlot(i).set(new ItemStack(AlchemyContent.GREATWOOD_PLANKS.get()));
        // Slot 0 is the crafting result; one shift-click crafts one table.
        click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(1, Play.player().getInventory().countItem(Items.CRAFTING_TABLE), "greatwood planks count as planks");
    }
}
