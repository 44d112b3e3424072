package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.items.armor.ItemRobeArmor;

/** The equipment jobs: baubles, runic shields, tools, armour and accessories, as the one player uses them. */
class EquipmentJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
        Play.tick(60); // past the spawn invulnerability
    }

    /** Every test starts from an empty inventory, no worn gear and no open menu. */
    @AfterEach
    void strip() {
        Launcher.onServerThread(() -> {
            Play.player().closeContainer();
            Play.player().getInventory().clearContent();
            BaublesInventory.of(Play.player()).clearContent();
        });
        Play.tick(2);
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(AlchemyContent.id(id));
    }

    /** Puts a stack into a menu slot as the player does: pick it up, click the slot. Returns what stays on the cursor. */
    static ItemStack place(AbstractContainerMenu menu, int slot, ItemStack stack) {
        menu.setCarried(stack);
        Launcher.onServerThread(() -> menu.clicked(slot, 0, ClickType.PICKUP, Play.player()));
        ItemStack left = menu.getCarried();
        menu.setCarried(ItemStack.EMPTY);
        return left;
    }

    /** A wand full of vis. */
    static ItemStack charged(int vis) {
        ItemStack wand = new ItemStack(TC4Modern.BASIC_WAND.get());
        for (Aspect a : Aspect.getPrimalAspects()) WandData.add(wand, a, vis, true);
        return wand;
    }

    /** B opens the baubles screen; a ring goes only into a ring slot, is kept in the player's data and reaches the client;
     * used in hand it is worn in a free ring slot; shift-clicked off, its unequip runs. */
    @Test
    void baublesHoldTypedItems() {
        KeyMapping.click(BaublesScreen.Client.KEY.getKey());
        Play.tick(2);
        var menu = assertInstanceOf(BaublesMenu.class, Play.player().containerMenu);
        assertInstanceOf(BaublesScreen.class, Launcher.client().screen);
        ItemStack ring = new ItemStack(item("runic_ring"));
        assertEquals(1, place(menu, 9, ring.copy()).getCount(), "the amulet slot refuses a ring");
        assertTrue(place(menu, 10, ring.copy()).isEmpty(), "the first ring slot takes it");
        Launcher.onServerThread(() -> Play.player().closeContainer());
        Play.tick(2);
        assertTrue(BaublesInventory.of(Play.player()).getItem(1).is(ring.getItem()));
        assertEquals(1, Play.player().getPersistentData().getList(BaublesInventory.TAG, 10).size(), "saved with the player");
        assertTrue(BaublesInventory.of(Launcher.client().player).getItem(1).is(ring.getItem()), "the client sees it");
        useHeld(ring.copy());
        assertTrue(BaublesInventory.of(Play.player()).getItem(2).is(ring.getItem()) && Play.player().getMainHandItem().isEmpty(), "used in hand, worn");
        useHeld(ring.copy());
        assertTrue(Play.player().getMainHandItem().is(ring.getItem()), "no ring slot free: kept in hand");
        KeyMapping.click(BaublesScreen.Client.KEY.getKey());
        Play.tick(2);
        var reopened = assertInstanceOf(BaublesMenu.class, Play.player().containerMenu);
        assertTrue(Launcher.onServerThread(() -> {
            RunicRingShield.dirty = false; // the runic ring's unequip sets it
            reopened.clicked(11, 0, ClickType.QUICK_MOVE, Play.player());
            return RunicRingShield.dirty;
        }), "a shift-click takes it off and its unequip runs");
        assertTrue(BaublesInventory.of(Play.player()).getItem(2).isEmpty());
    }

    /** A worn runic ring charges a shield from the wand's air and earth, which then absorbs damage. */
    @Test
    void runicShieldAbsorbsDamage() throws InterruptedException {
        RunicConfig.SPEED.set(500);
        BaublesInventory.of(Play.player()).setItem(1, new ItemStack(item("runic_ring")));
        Play.player().getInventory().setItem(8, charged(25));
        var data = Play.player().getPersistentData();
        for (int i = 0; i < 40 && data.getInt("TC4RunicCharge") < 2; i++) {
            Play.tick(1);
            Thread.sleep(50);
        }
        int charge = data.getInt("TC4RunicCharge");
        assertTrue(charge >= 2, "charged: " + charge);
        assertEquals(5, data.getInt("TC4RunicMax"));
        assertTrue(WandData.get(Play.player().getInventory().getItem(8), Aspect.AIR) < 2500, "the wand paid air");
        float health = Play.player().getHealth();
        Launcher.onServerThread(() -> Play.player().hurt(Play.level().damageSources().generic(), 1.5F));
        assertEquals(health, Play.player().getHealth(), "the shield took the hit");
        assertEquals((int) (charge - 1.5F), data.getInt("TC4RunicCharge"), "1.5 off the charge, truncated");
    }

    /** Right-clicks the air with the stack in the main hand (armour goes onto its slot). */
    static void useHeld(ItemStack stack) {
        Play.hold(stack);
        Play.use();
    }

    /** A pig without AI standing at pos. */
    static Pig pig(BlockPos pos) {
        Pig pig = EntityType.PIG.create(Play.level());
        pig.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        pig.setNoAi(true);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(pig));
        return pig;
    }

    /** Worn thaumium armour gives 15 armour; the pickaxe digs stone at its tier's speed; the sword hits for 7. */
    @Test
    void thaumiumGearProtectsAndCuts() {
        for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) useHeld(new ItemStack(item("thaumium_" + piece)));
        Play.tick(1);
        assertEquals(15, Play.player().getArmorValue());
        ItemStack pick = new ItemStack(item("thaumium_pickaxe"));
        assertEquals(7.0F, pick.getDestroySpeed(Blocks.STONE.defaultBlockState()));
        assertTrue(pick.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()), "diamond-tier mining");
        Pig pig = pig(new BlockPos(20, 64, 20));
        Play.hold(new ItemStack(item("thaumium_sword")));
        Play.tick(20);
        Launcher.onServerThread(() -> Play.player().attack(pig));
        assertEquals(pig.getMaxHealth() - 7.0F, pig.getHealth(), 0.01F);
    }

    /** The hoe of growth tills 3×3, the shovel of the earthmover lays a 3×3 of the clicked block, the axe of the stream fells from the top. */
    @Test
    void elementalToolsWorkAreas() {
        BlockPos field = new BlockPos(30, 63, 30);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                Play.set(field.offset(x, 0, z), Blocks.DIRT.defaultBlockState());
                Play.set(field.offset(x, 1, z), Blocks.AIR.defaultBlockState());
            }
        Launcher.onServerThread(() -> Play.player().teleportTo(field.getX() + 0.5, field.getY() + 1, field.getZ() - 2.5));
        Play.hold(new ItemStack(item("elemental_hoe")));
        Play.useOn(field, Direction.UP);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) assertTrue(Play.level().getBlockState(field.offset(x, 0, z)).is(Blocks.FARMLAND));

        BlockPos floor = new BlockPos(36, 63, 30);
        Play.set(floor, Blocks.COBBLESTONE.defaultBlockState());
        Play.player().getInventory().setItem(9, new ItemStack(Blocks.COBBLESTONE, 20));
        Play.hold(new ItemStack(item("elemental_shovel")));
        Play.useOn(floor, Direction.UP);
        int laid = 0;
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) if (Play.level().getBlockState(floor.offset(x, 1, z)).is(Blocks.COBBLESTONE)) laid++;
        assertEquals(9, laid, "a 3×3 laid on top of the clicked face");
        assertEquals(11, Play.player().getInventory().getItem(9).getCount(), "one cobblestone per block");

        BlockPos trunk = new BlockPos(40, 64, 30);
        for (int y = 0; y < 3; y++) Play.set(trunk.above(y), TC4Modern.GREATWOOD_LOG.get().defaultBlockState());
        Launcher.onServerThread(() -> Play.player().teleportTo(trunk.getX() - 1.5, trunk.getY(), trunk.getZ() + 0.5));
        Play.hold(new ItemStack(item("elemental_axe")));
        Play.breakBlock(trunk);
        assertTrue(Play.level().getBlockState(trunk).is(TC4Modern.GREATWOOD_LOG.get()), "the clicked log stays");
        assertTrue(Play.level().getBlockState(trunk.above(2)).isAir(), "the furthest log is taken");
        Play.tick(40);
        assertTrue(Play.player().getInventory().contains(new ItemStack(TC4Modern.GREATWOOD_LOG.get())), "its drop flew to the player");
    }

    /** A robe dyed red in the inventory grid is worn red and lowers vis costs; worn goggles show the aspects of the crucible looked at. */
    @Test
    void robesDyeAndGogglesReveal() {
        var grid = Play.player().inventoryMenu;
        place(grid, 1, new ItemStack(TC4Modern.ROBE_CHEST.get()));
        place(grid, 2, new ItemStack(Items.RED_DYE));
        Launcher.onServerThread(() -> grid.clicked(0, 0, ClickType.QUICK_MOVE, Play.player()));
        ItemStack robe = ItemStack.EMPTY;
        for (ItemStack s : Play.player().getInventory().items) if (s.is(TC4Modern.ROBE_CHEST.get())) robe = s;
        assertEquals(DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF, ItemRobeArmor.color(robe));
        assertTrue(grid.getSlot(2).getItem().isEmpty(), "the dye was used");
        useHeld(robe);
        useHeld(new ItemStack(TC4Modern.GOGGLES.get()));
        Play.tick(1);
        assertEquals(3, Play.player().getArmorValue(), "robe 2 + goggles 1");
        assertEquals(0.05F, thaumcraft.common.lib.vis.VisGearDiscount.armor(Play.player(), Aspect.AIR), 1e-6F, "the worn robe lowers vis costs");

        BlockPos pot = new BlockPos(44, 64, 30);
        Play.set(pot, TC4Modern.CRUCIBLE.get().defaultBlockState());
        Launcher.onServerThread(() -> {
            var crucible = (CrucibleEntity) Play.level().getBlockEntity(pot);
            crucible.crucible.aspects.add(Aspect.FIRE, 5);
            crucible.changed();
            Play.player().teleportTo(pot.getX() + 0.5, pot.getY(), pot.getZ() - 2.5);
            Play.player().lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pot));
        });
        GogglesAspectTags.tagscale = 0;
        Play.tick(3);
        assertTrue(GogglesAspectTags.tagscale > 0, "the aspect tags are drawn");
    }

    /** Walks forward (south) for the given ticks from x, 64, 40 on the client and returns how far the player got. */
    static double walk(int x, int ticks) {
        Launcher.onServerThread(() -> Play.player().teleportTo(Play.level(), x + 0.5, 64, 40.5, 0F, 0F));
        Play.tick(5);
        var input = Launcher.client().player.input;
        input.up = true;
        Play.tick(ticks);
        input.up = false;
        Play.tick(10);
        return Play.player().getZ() - 40.5;
    }

    /** The highest the player gets in one jump from the ground. */
    static double jump() {
        double ground = Play.player().getY(), top = ground;
        var input = Launcher.client().player.input;
        input.jumping = true;
        Play.tick(1);
        input.jumping = false;
        for (int i = 0; i < 20; i++) {
            Play.tick(1);
            top = Math.max(top, Play.player().getY());
        }
        return top - ground;
    }

    /** The boots of the traveller carry the player further in the same walk and jump higher. */
    @Test
    void travellerBootsSpeedAndJump() {
        double plain = walk(60, 20);
        double plainJump = jump();
        useHeld(new ItemStack(TravellerBoots.item()));
        Play.hold(ItemStack.EMPTY);
        double booted = walk(62, 20);
        double bootedJump = jump();
        assertTrue(booted > plain * 1.3, plain + " → " + booted);
        assertTrue(bootedJump > plainJump + 0.5, plainJump + " → " + bootedJump);
    }

    /** A harness loaded with a jar of Potentia and worn lets H switch on hover, which holds the player up on the jar's energy. */
    @Test
    void hoverHarnessFliesOnPotentia() {
        Launcher.onServerThread(() -> Play.player().teleportTo(Play.level(), 70.5, 64, 40.5, 0F, 0F));
        ItemStack harness = new ItemStack(HoverHarness.harness());
        Play.hold(harness);
        Play.use();
        var menu = assertInstanceOf(HoverHarness.Menu.class, Play.player().containerMenu);
        ItemStack jar = new ItemStack(EssentiaDevices.JAR.get());
        EssentiaItems.setAspects(jar, new AspectList().add(Aspect.ENERGY, 4));
        assertTrue(place(menu, 0, jar).isEmpty(), "the jar goes in");
        Launcher.onServerThread(() -> Play.player().closeContainer());
        ItemStack loaded = Play.player().getMainHandItem();
        Play.hold(ItemStack.EMPTY);
        place(Play.player().inventoryMenu, 6, loaded);
        Play.tick(2);
        KeyMapping.click(HoverHarnessClient.KEY.getKey());
        Play.tick(1);
        Play.tick(1);
        assertTrue(Play.player().getAbilities().flying, "hovering");
        var input = Launcher.client().player.input;
        input.jumping = true;
        Play.tick(10);
        input.jumping = false;
        double up = Play.player().getY();
        assertTrue(up > 64.5, "rose to " + up);
        Play.tick(40);
        assertTrue(Play.player().getY() > 64.5, "stays up: " + Play.player().getY());
        KeyMapping.click(HoverHarnessClient.KEY.getKey());
        Play.tick(40);
        assertTrue(!Play.player().getAbilities().flying && Play.player().getY() < 64.01, "landed at " + Play.player().getY());
    }

    /** The full fortress set keeps most of a zombie's blow off (its own protection model), and the wither mask withers the attacker. */
    @Test
    void fortressArmourShieldsAndMaskWithers() {
        ItemStack helm = new ItemStack(FortressArmor.item("helmet"));
        CustomData.update(DataComponents.CUSTOM_DATA, helm, t -> t.putInt("mask", 1));
        for (ItemStack piece : new ItemStack[] {helm, new ItemStack(FortressArmor.item("chestplate")), new ItemStack(FortressArmor.item("leggings"))})
            useHeld(piece);
        Play.hold(ItemStack.EMPTY);
        Zombie zombie = EntityType.ZOMBIE.create(Play.level());
        zombie.moveTo(80.5, 64, 42.5, 0, 0);
        zombie.setNoAi(true);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(zombie));
        Launcher.onServerThread(() -> Play.player().setHealth(20));
        Launcher.onServerThread(() -> Play.player().hurt(Play.level().damageSources().mobAttack(zombie), 10));
        float taken = 20 - Play.player().getHealth();
        // 3 + 7 + 6 defence at /25 with the set bonus 1.30 (three pieces, one masked) absorbs 83.2 %; vanilla armour of 16 lets 5.6 through
        assertEquals(1.68F, taken, 0.01F);
        assertTrue(Play.player().getItemBySlot(EquipmentSlot.CHEST).getDamageValue() > 0, "the chestplate wore");
        assertTrue(zombie.hasEffect(MobEffects.WITHER), "the mask withered the attacker");
        Launcher.onServerThread(() -> Play.player().setHealth(20));
    }

    /** A void-capped wand under the void robe pays 65 % of a focus cost; the primal crusher digs 3×3; the crimson blade and a void sword mend themselves. */
    @Test
    void voidAndEldritchGear() {
        for (Item piece : new Item[] {VoidRobe.HELM.get(), VoidRobe.CHEST.get(), VoidRobe.LEGS.get()}) useHeld(new ItemStack(piece));
        ItemStack wand = WandParts.make(WandParts.CAPS.get("void"), WandParts.RODDEFS.get("greatwood"));
        for (Aspect a : Aspect.getPrimalAspects()) WandData.add(wand, a, 50, true);
        FociContent.setFocus(wand, new ItemStack(FociContent.FROST.get()));
        FociContent.setCooldown(Play.player(), 0);
        Play.hold(wand);
        Play.use();
        // frost costs 5 water and 2 fire (centivis), at 0.8 - 3 × 0.05 = 0.65: 3 and 1 (4 and 1 without the robe)
        assertEquals(5000 - 3, WandData.get(Play.player().getMainHandItem(), Aspect.WATER));
        assertEquals(5000 - 1, WandData.get(Play.player().getMainHandItem(), Aspect.FIRE));
        assertEquals(6, WarpGear.total(Play.player(), java.util.List.of()), "the robe carries warp");

        BlockPos centre = new BlockPos(90, 65, 42);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) Play.set(centre.offset(x, y, 0), Blocks.STONE.defaultBlockState());
        Launcher.onServerThread(() -> {
            Play.player().teleportTo(centre.getX() + 0.5, centre.getY() - 1, centre.getZ() - 2.5);
            Play.player().lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(centre));
        });
        Play.hold(new ItemStack(PrimalCrusher.ITEM.get()));
        Play.breakBlock(centre);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) assertTrue(Play.level().getBlockState(centre.offset(x, y, 0)).isAir(), "dug " + x + "," + y);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) Play.set(centre.offset(x, y, 0), Blocks.STONE.defaultBlockState());
        ItemStack worn = Play.hold(new ItemStack(PrimalCrusher.ITEM.get()));
        worn.setDamageValue(worn.getMaxDamage() - 1);
        Play.breakBlock(centre);
        int dug = 0;
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++) if (Play.level().getBlockState(centre.offset(x, y, 0)).isAir()) dug++;
        assertEquals(2, dug, "a crusher that breaks on its first side block digs no further");

        ItemStack blade = new ItemStack(item("crimson_blade"));
        blade.setDamageValue(10);
        Play.player().getInventory().setItem(20, blade);
        ItemStack sword = new ItemStack(item("void_sword"));
        sword.setDamageValue(10);
        Play.player().getInventory().setItem(21, sword);
        Play.tick(41);
        assertTrue(Play.player().getInventory().getItem(20).getDamageValue() < 10, "mended");
        assertTrue(Play.player().getInventory().getItem(21).getDamageValue() < 10, "void metal mends itself");
    }

    /** The bone bow draws in half a bow's time and looses the carried water arrow, which hurts and slows the pig it hits. */
    @Test
    void boneBowShootsPrimalArrow() {
        Pig pig = pig(new BlockPos(100, 64, 48));
        Launcher.onServerThread(() -> {
            Play.player().teleportTo(100.5, 64, 42.5);
            Play.player().lookAt(EntityAnchorArgument.Anchor.EYES, pig.getBoundingBox().getCenter());
        });
        Play.player().getInventory().setItem(9, new ItemStack(PrimalArrows.arrow(2), 4));
        Play.hold(new ItemStack(PrimalArrows.bow()));
        Play.tick(1);
        Launcher.client().options.keyUse.setDown(true);
        Play.tick(10);
        Launcher.client().options.keyUse.setDown(false);
        Play.tick(20);
        assertEquals(3, Play.player().getInventory().getItem(9).getCount(), "one arrow loosed");
        assertTrue(pig.getHealth() < pig.getMaxHealth(), "hit");
        assertTrue(pig.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "water slows");
    }

    /** A worn vis amulet tops up the held wand, 5 centivis per primal every 5 ticks; a worn primal ring discounts its aspect by 1 %. */
    @Test
    void visAmuletFeedsWandAndRingDiscounts() {
        ItemStack amulet = new ItemStack(WandPedestal.VIS_AMULET.get());
        CustomData.update(DataComponents.CUSTOM_DATA, amulet, t -> {
            for (Aspect a : Aspect.getPrimalAspects()) t.putInt(a.getTag(), 1000);
        });
        BaublesInventory.of(Play.player()).setItem(0, amulet);
        BaublesInventory.of(Play.player()).setItem(1, new ItemStack(item("primal_ring_ignis")));
        ItemStack wand = Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.tick(20);
        int got = WandData.get(Play.player().getMainHandItem(), Aspect.ORDER);
        assertEquals(20, got, "four passes of 5");
        assertEquals(1000 - got, NoteData.tag(BaublesInventory.of(Play.player()).getItem(0)).getInt(Aspect.ORDER.getTag()));
        assertEquals(1.1F - 0.01F, WandData.craftingModifier(wand, Play.player(), Aspect.FIRE), 1e-5F);
        assertEquals(1.1F, WandData.craftingModifier(wand, Play.player(), Aspect.WATER), 1e-5F);
    }
}
