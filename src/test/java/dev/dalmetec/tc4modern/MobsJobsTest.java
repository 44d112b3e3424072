package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.InfusionJobsTest.*;
import static dev.dalmetec.tc4modern.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

/** The mobs, met by the single player of a started game at night. */
class MobsJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
        night();
    }

    static void night() {
        run(() -> {
            level().setDayTime(18000);
            level().getServer().setDifficulty(Difficulty.NORMAL, true);
        });
    }

    @BeforeEach
    void heal() {
        reset();
    }

    static <T extends Mob> T spawn(Supplier<EntityType<T>> type, BlockPos pos) {
        return get(() -> {
            T mob = type.get().create(level());
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            level().addFreshEntity(mob);
            return mob;
        });
    }

    /**
     * Spawns a mob that joins as no champion, as if it had rolled none: one cultist in a hundred on Normal joins as a champion
     * and cuts three times as hard, enough to kill the player at a stroke.
     */
    static <T extends Mob> T spawnPlain(Supplier<EntityType<T>> type, BlockPos pos) {
        return get(() -> {
            T mob = type.get().create(level());
            mob.getAttribute(Champions.MOD).setBaseValue(-1);
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            level().addFreshEntity(mob);
            return mob;
        });
    }

    static void equip(Mob mob) {
        run(() -> mob.finalizeSpawn(level(), level().getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.STRUCTURE, null));
    }

    static void hit(Mob mob, float amount) {
        run(() -> {
            mob.invulnerableTime = 0;
            mob.hurt(level().damageSources().playerAttack(player()), amount);
        });
    }

    /** Ticks in steps of 5 while the player stands at pos, until done (at most max steps); returns done. */
    static boolean await(BlockPos pos, int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            standAt(pos);
            tick(5);
        }
        return done.getAsBoolean();
    }

    static boolean hurtBy(float health) {
        return player().getHealth() < health;
    }

    /** A wisp in a room, struck by the player, zaps back; slain, it leaves essence of its own aspect. */
    @Test
    void wispZapsAndLeavesEssence() {
        BlockPos pos = new BlockPos(120, 64, -120);
        clear(pos.above(3), 6);
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-5, 0, -5), pos.offset(5, 6, 5))) {
            if (Math.abs(at.getX() - pos.getX()) == 5 || Math.abs(at.getZ() - pos.getZ()) == 5 || at.getY() == pos.getY() + 6) {
                set(at.immutable(), Blocks.STONE.defaultBlockState());
            }
        }
        standAt(pos.east(3));
        Wisp wisp = spawn(WispContent.WISP, pos.above(2));
        BlockPos wet = pos.above(2).south();
        assertFalse(get(() -> {
            level().setBlock(wet, Blocks.WATER.defaultBlockState(), 3);
            boolean open = wisp.traversable(wisp.position().add(0, 0, 1));
            level().setBlock(wet, Blocks.AIR.defaultBlockState(), 3);
            return open;
        }), "a route ending in water at z -118.5 is refused");
        tick(2);
        Aspect aspect = wisp.aspect();
        assertNotNull(aspect);
        hit(wisp, 0.5F);
        assertEquals(player(), wisp.getTarget());
        float health = player().getHealth();
        assertTrue(await(pos.east(3), 80, () -> hurtBy(health)), "zapped");
        BlockPos at = wisp.blockPosition();
        hit(wisp, 1000);
        tick(1);
        assertTrue(pickUp(at, 4).stream().anyMatch(s -> s.getItem() instanceof WispEssenceItem
                && EssentiaItems.getAspects(s).getAmount(aspect) > 0));
        tidy(pos);
    }

    /** A fire bat hanging under a ceiling drops when the player comes near and goes for them; fire does not hurt it. */
    @Test
    void fireBatWakesAndAttacks() {
        BlockPos pos = new BlockPos(120, 64, -160);
        clear(pos.above(3), 8);
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-3, 4, -3), pos.offset(3, 4, 3))) {
            set(at.immutable(), Blocks.STONE.defaultBlockState());
        }
        standAt(pos.east(6));
        Hellbat.FireBat bat = spawn(Hellbat.FIREBAT, pos.above(3));
        tick(2);
        assertTrue(bat.isHanging(), "hangs from the ceiling");
        assertFalse(get(() -> bat.hurt(level().damageSources().inFire(), 5)), "fire-proof");
        float health = player().getHealth();
        assertTrue(await(pos.east(), 30, () -> hurtBy(health) || player().isOnFire() || !bat.isAlive()), "bitten, burnt or blown up");
        assertFalse(bat.isHanging(), "woke up");
        tidy(pos);
    }

    /** A dark node raises giant brainy zombies at night; a brainy zombie bites, and slain with Looting V gives its brain. */
    @Test
    void brainyZombies() {
        BlockPos pos = new BlockPos(160, 64, -160);
        clear(pos.above(3), 10);
        NodesJobsTest.putNode(pos, NodeType.DARK, NodesJobsTest.vis(Aspect.DARKNESS, 20)); // a node without vis fades away in 1200 ticks
        assertTrue(await(pos.east(6), 1500, () -> near(BrainyZombie.class, pos, 12).stream().anyMatch(BrainyZombie::giant)), "a giant rose");
        set(pos, Blocks.AIR.defaultBlockState());
        tidy(pos);

        BrainyZombie zombie = spawn(BrainyContent.NORMAL, pos.east(4));
        equip(zombie);
        run(() -> zombie.setBaby(false)); // spawn setup makes one zombie in twenty a baby, and a baby drops no loot
        assertEquals(0, zombie.getAttributeValue(Attributes.SPAWN_REINFORCEMENTS_CHANCE), "calls no reinforcements");
        float health = player().getHealth();
        assertTrue(await(pos, 30, () -> hurtBy(health)), "bitten");
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.enchant(InfusionEnchantments.holder(level().registryAccess(), Enchantments.LOOTING), 5);
        hold(sword);
        BlockPos at = zombie.blockPosition();
        hit(zombie, 1000);
        tick(1);
        assertTrue(pickUp(at, 4).stream().anyMatch(s -> s.is(PechTrades.mod("zombie_brain").getItem())), "a brain");
        tidy(pos);
    }

    /**
     * A pech egg used on grass hatches a pech and is used up; the pech picks up diamonds thrown by it and is tamed;
     * the player then trades with it through its menu.
     */
    @Test
    void pechTamedByBribeTrades() {
        BlockPos pos = new BlockPos(200, 64, -120);
        clear(pos.above(3), 12);
        set(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        standAt(pos.east(2));
        ItemStack eggs = PechTrades.mod("pech_spawn_egg").copyWithCount(2);
        assertEquals(1, useWith(pos.below(), eggs, false).getCount(), "one egg used up");
        PechEntity pech = near(PechEntity.class, pos, 1).stream().findFirst().orElseThrow(() -> new AssertionError("a pech hatched"));
        standAt(pos.east(20));
        for (int i = 0; i < 120 && !pech.tamed(); i++) {
            if (near(ItemEntity.class, pech.blockPosition(), 3).isEmpty()) { // a bribe within its reach, wherever it wandered
                BlockPos at = pech.blockPosition().east(1);
                run(() -> level().addFreshEntity(new ItemEntity(level(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                        new ItemStack(Items.DIAMOND, 4), 0, 0, 0)));
            }
            tick(10);
        }
        assertTrue(pech.tamed(), "bribed");
        pickUp(pech.blockPosition(), 20);
        standAt(pech.blockPosition().east(2));
        player().getInventory().clearContent();
        player().getInventory().setItem(20, new ItemStack(Items.DIAMOND, 3));
        run(() -> player().interactOn(pech, InteractionHand.MAIN_HAND));
        PechMenu menu = assertInstanceOf(PechMenu.class, player().containerMenu, "trade menu");
        int slot = 5;
        while (!menu.getSlot(slot).getItem().is(Items.DIAMOND)) {
            slot++;
        }
        int from = slot;
        run(() -> menu.quickMoveStack(player(), from));
        assertEquals(3, menu.getSlot(0).getItem().getCount(), "payment in place");
        assertTrue(get(() -> menu.clickMenuButton(player(), 0)));
        assertEquals(2, menu.getSlot(0).getItem().getCount(), "one diamond paid");
        assertFalse(menu.getSlot(1).getItem().isEmpty(), "a diamond always buys goods");
        run(() -> player().closeContainer());
        assertEquals(2, player().getInventory().countItem(Items.DIAMOND), "the rest comes back");
        PechEntity archer = spawn(PechContent.PECH, pos.north(4));
        run(() -> archer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW)));
        run(() -> archer.performRangedAttack(player(), 1));
        assertFalse(near(AbstractArrow.class, archer.blockPosition(), 3).isEmpty(), "a plain pech holding a bow shoots");
        tidy(pos);
    }

    /**
     * A helmless crab coming down on the player's head rides and bites (a helmed one cannot); an inhabited zombie
     * lets out a helmed crab when it dies, whose helm breaks off at half health.
     */
    @Test
    void crabsRideAndHatch() {
        BlockPos pos = new BlockPos(200, 64, -160);
        clear(pos.above(3), 8);
        standAt(pos);
        float health = player().getHealth();
        for (boolean helm : new boolean[] {true, false}) {
            EldritchCrab crab = spawn(CrabContent.CRAB, pos.above(2));
            run(() -> {
                crab.setHelm(helm);
                crab.setTarget(player());
            });
            for (int n = 0; n < (helm ? 3 : 20) && crab.getVehicle() != player(); n++) tick(1);
            assertEquals(!helm, crab.getVehicle() == player(), "rides without a helm");
        }
        tick(20);
        assertTrue(hurtBy(health), "bitten");
        tidy(pos);

        InhabitedZombie zombie = spawn(CrabContent.ZOMBIE, pos.east(4));
        hit(zombie, 1000);
        tick(25);
        List<EldritchCrab> crabs = near(EldritchCrab.class, pos.east(4), 4);
        assertEquals(1, crabs.size());
        EldritchCrab crab = crabs.get(0);
        assertTrue(crab.hasHelm());
        run(() -> crab.setAbsorptionAmount(0)); // a crab that joined as a warded champion would take part of the blow on its shield
        hit(crab, crab.getMaxHealth() / 2 + 4);
        assertFalse(crab.hasHelm(), "helm broken off");
        assertTrue(pickUp(crab.blockPosition(), 3).stream().anyMatch(s -> s.is(PechTrades.mod("cultist_plate_chestplate").getItem())));
        tidy(pos);
    }

    /** On Hard a few of many zombies join as champions (tougher, titled); one slain by the player leaves a loot bag. */
    @Test
    void championsJoinAndPayOut() {
        BlockPos pos = new BlockPos(240, 64, -160);
        clear(pos.above(3), 8);
        standAt(pos.east(5));
        run(() -> level().getServer().setDifficulty(Difficulty.HARD, true));
        run(() -> level().random.setSeed(1)); // the same rolls each run (11 champions); unseeded, about one run in 10,000 had none
        List<Zombie> champions = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            Zombie zombie = spawn(() -> EntityType.ZOMBIE, pos);
            if (Champions.type(zombie) >= 0) {
                champions.add(zombie);
            } else {
                run(zombie::discard);
            }
        }
        night();
        assertTrue(!champions.isEmpty() && champions.size() < 40, "a few champions: " + champions.size());
        Zombie champion = champions.get(0);
        assertEquals(50, champion.getMaxHealth(), 0.01);
        assertTrue(champion.getName().getString().contains(" "), "titled: " + champion.getName().getString());
        hit(champion, 1000);
        tick(1);
        assertTrue(pickUp(pos, 3).stream().anyMatch(s -> s.getItem() instanceof LootBags.Bag), "loot bag");
        tidy(pos);
    }

    /** A knight in cult plate cuts at the player, a cleric throws orbs; a ritualist chants heedless until hurt. */
    @Test
    void cultists() {
        BlockPos pos = new BlockPos(280, 64, -120);
        clear(pos.above(3), 12);
        standAt(pos);
        CultistEntity.Knight knight = spawnPlain(CrimsonContent.KNIGHT, pos.east(3)); // a champion's cut kills: the cleric would have no one to throw at
        equip(knight);
        assertTrue(knight.getItemBySlot(EquipmentSlot.CHEST).is(PechTrades.mod("cultist_plate_chestplate").getItem()));
        float health = player().getHealth();
        assertTrue(await(pos, 30, () -> hurtBy(health)), "cut");
        tidy(pos);
        CultistEntity.Cleric cleric = spawn(CrimsonContent.CLERIC, pos.east(8));
        equip(cleric);
        boolean[] orb = {false}; // counted as it is thrown: a fast orb may hit before it is seen flying
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> orb[0] |= e.getEntity() instanceof GolemOrb);
        assertTrue(await(pos, 40, () -> orb[0]), "an orb flies");
        tidy(pos);

        CultistEntity.Cleric ritualist = spawn(CrimsonContent.CLERIC, pos.east(4));
        run(() -> ritualist.setRitualist(true));
        tick(40);
        assertNull(ritualist.getTarget(), "chanting");
        assertTrue(ritualist.distanceToSqr(pos.getX() + 4.5, pos.getY(), pos.getZ() + 0.5) < 0.5, "at its post");
        hit(ritualist, 1);
        assertFalse(ritualist.isRitualist());
        tick(5);
        assertEquals(player(), ritualist.getTarget());
        tidy(pos);
    }

    /**
     * An Eldritch Guardian hurls orbs, and its scream withers and adds warp; a warp vision of mind spiders comes for the
     * player alone, bites for nothing and fades after a minute.
     */
    @Test
    void guardianAndMindSpiders() {
        BlockPos pos = new BlockPos(320, 64, -120);
        clear(pos.above(3), 12);
        standAt(pos);
        EldritchGuardian guardian = spawn(WarpEntities.ELDRITCH_GUARDIAN, pos.east(8));
        assertTrue(await(pos, 40, () -> !near(EldritchOrb.class, pos, 12).isEmpty()), "an orb flies");
        int warp = PlayerWarp.load(player()).get(WarpState.Kind.TEMPORARY);
        run(() -> guardian.scream(player()));
        assertTrue(player().hasEffect(MobEffects.WITHER));
        assertTrue(PlayerWarp.load(player()).get(WarpState.Kind.TEMPORARY) > warp, "warp added");
        tidy(pos);

        run(() -> player().removeAllEffects());
        float health = player().getHealth();
        int made = get(() -> WarpSpiderSpawns.spawn(player(), 5, false));
        List<MindSpider> spiders = near(MindSpider.class, pos, 30);
        assertTrue(made > 0 && spiders.size() == made, "visions came");
        assertTrue(spiders.stream().allMatch(s -> s.viewer().equals(player().getGameProfile().getName())));
        await(pos, 250, () -> false);
        assertEquals(health, player().getHealth(), 0.01, "unhurt");
        assertTrue(near(MindSpider.class, pos, 40).isEmpty(), "faded");
        tidy(pos);
    }

    static boolean spawnsIn(String biome, EntityType<?> type) {
        var settings = level().registryAccess().registryOrThrow(Registries.BIOME).get(AlchemyContent.id(biome)).getMobSettings();
        return settings.getMobs(type.getCategory()).unwrap().stream().anyMatch(data -> data.type == type);
    }

    /** Pechs join the magical forest's spawns while their switch is on; switched off, they are left out at the next start. */
    @Test
    void spawnSwitchGatesBiomeSpawns() {
        assertTrue(spawnsIn("magical_forest", PechContent.PECH.get()), "pechs in the magical forest");
        try {
            SpawnConfig.set("spawn_pechs", false);
            Launcher.start(false);
            assertFalse(spawnsIn("magical_forest", PechContent.PECH.get()), "switched off");
            assertTrue(spawnsIn("eerie", WispContent.WISP.get()), "other spawns stay");
        } finally {
            SpawnConfig.set("spawn_pechs", true);
            Launcher.start(false);
            night();
        }
    }
}
