package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

/** The mobs (MO1–MO9), met by the single player of a started game. */
class MobsJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
        night();
    }

    static void night() {
        Launcher.onServerThread(() -> {
            Play.level().setDayTime(18000);
            Play.level().getServer().setDifficulty(Difficulty.NORMAL, true);
        });
    }

    /** Each job starts with a healthy survival player at the world spawn. */
    @BeforeEach
    void heal() {
        Launcher.onServerThread(() -> {
            var player = Play.player();
            player.setHealth(player.getMaxHealth());
            player.removeAllEffects();
            player.clearFire();
            player.setGameMode(GameType.SURVIVAL);
            player.teleportTo(0.5, 64, 0.5);
        });
    }

    /** A mob of the type at the centre of the block's top, added to the player's level. */
    static <T extends Mob> T spawn(Supplier<EntityType<T>> type, BlockPos pos) {
        return Launcher.onServerThread(() -> {
            T mob = type.get().create(Play.level());
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            Play.level().addFreshEntity(mob);
            return mob;
        });
    }

    /** The player kills the mob with one blow. */
    static void kill(Mob mob) {
        Launcher.onServerThread(() -> {
            mob.invulnerableTime = 0;
            mob.hurt(Play.level().damageSources().playerAttack(Play.player()), 10000);
        });
        Play.tick(1);
    }

    /** Stone walls and ceiling around pos: a room 9 wide and 5 high with pos in its floor's middle. */
    static void room(BlockPos pos) {
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                for (int y = 0; y <= 6; y++) {
                    if (Math.abs(x) == 5 || Math.abs(z) == 5 || y == 6) {
                        Play.set(pos.offset(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
    }

    static void standAt(BlockPos pos) {
        Launcher.onServerThread(() -> Play.player().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
    }

    static void cleanUp(BlockPos pos) {
        Launcher.onServerThread(() -> InfusionJobsTest.near(Mob.class, pos, 48).forEach(Entity::discard));
        InfusionJobsTest.pickUp(pos, 48);
    }

    /** MO1: a wisp struck by the player zaps back; slain, it leaves essence of its own aspect. */
    @Test
    void wispZapsAndLeavesEssence() {
        BlockPos pos = new BlockPos(120, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 10);
        room(pos);
        standAt(pos.offset(3, 0, 0));
        Wisp wisp = spawn(WispContent.WISP, pos.above(2));
        Play.tick(2);
        Aspect aspect = wisp.aspect();
        assertTrue(aspect != null, "an aspect of its own");
        Launcher.onServerThread(() -> wisp.hurt(Play.level().damageSources().playerAttack(Play.player()), 0.5F));
        assertEquals(Play.player(), wisp.getTarget());
        float health = Play.player().getHealth();
        for (int i = 0; i < 20 && Play.player().getHealth() >= health; i++) {
            standAt(pos.offset(3, 0, 0));
            Play.tick(20);
        }
        assertTrue(Play.player().getHealth() < health, "zapped");
        BlockPos at = wisp.blockPosition();
        kill(wisp);
        List<ItemStack> drops = InfusionJobsTest.pickUp(at, 4);
        assertTrue(drops.stream().anyMatch(s -> s.getItem() instanceof WispEssenceItem
                && EssentiaItems.getAspects(s).getAmount(aspect) > 0), drops.toString());
        cleanUp(pos);
    }

    /** MO2: a fire bat hanging under a ceiling drops when the player comes near and goes for them; fire does not hurt it. */
    @Test
    void fireBatWakesAndAttacks() {
        BlockPos pos = new BlockPos(120, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 8);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                Play.set(pos.offset(x, 4, z), Blocks.STONE.defaultBlockState());
            }
        }
        standAt(pos.offset(6, 0, 0));
        Hellbat.FireBat bat = spawn(Hellbat.FIREBAT, pos.above(3));
        Play.tick(2);
        assertTrue(bat.isHanging(), "hangs from the ceiling");
        assertFalse(Launcher.onServerThread(() -> bat.hurt(Play.level().damageSources().inFire(), 5)), "fire-proof");
        standAt(pos.offset(1, 0, 0));
        float health = Play.player().getHealth();
        for (int i = 0; i < 30 && Play.player().getHealth() >= health && !Play.player().isOnFire() && bat.isAlive(); i++) {
            standAt(pos.offset(1, 0, 0));
            Play.tick(5);
        }
        assertFalse(bat.isHanging(), "woke up");
        assertEquals(Play.player(), bat.getTarget());
        assertTrue(Play.player().getHealth() < health || Play.player().isOnFire() || !bat.isAlive(), "bitten, burnt or blown up");
        cleanUp(pos);
    }

    /** MO3: a brainy zombie hunts the player; slain with Looting it always gives up its brain. */
    @Test
    void brainyZombieAttacksAndDropsBrain() {
        BlockPos pos = new BlockPos(160, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos);
        BrainyZombie zombie = spawn(BrainyContent.NORMAL, pos.offset(4, 0, 0));
        float health = Play.player().getHealth();
        for (int i = 0; i < 30 && Play.player().getHealth() >= health; i++) {
            standAt(pos);
            Play.tick(5);
        }
        assertTrue(Play.player().getHealth() < health, "bitten");
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.enchant(InfusionEnchantments.holder(Play.level().registryAccess(), Enchantments.LOOTING), 5);
        Play.hold(sword);
        BlockPos at = zombie.blockPosition();
        kill(zombie);
        List<ItemStack> drops = InfusionJobsTest.pickUp(at, 4);
        assertTrue(drops.stream().anyMatch(s -> s.is(PechTrades.mod("zombie_brain").getItem())), drops.toString());
        cleanUp(pos);
    }

    /** MO3: a dark node calls giant brainy zombies around it at night while a player is near. */
    @Test
    void darkNodeRaisesGiants() {
        BlockPos pos = new BlockPos(160, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 10);
        standAt(pos.offset(6, 0, 0));
        Play.set(pos, TC4Modern.AURA_NODE.get().defaultBlockState());
        ((AuraNodeEntity) Play.level().getBlockEntity(pos)).nodeType = NodeType.DARK;
        List<BrainyZombie> giants = List.of();
        for (int i = 0; i < 150 && giants.isEmpty(); i++) {
            standAt(pos.offset(6, 0, 0));
            Play.tick(50);
            giants = InfusionJobsTest.near(BrainyZombie.class, pos, 12).stream().filter(BrainyZombie::giant).toList();
        }
        assertFalse(giants.isEmpty(), "a giant rose");
        Play.set(pos, Blocks.AIR.defaultBlockState());
        cleanUp(pos);
    }

    /** MO4: a pech picks up thrown diamonds and is tamed by them; the player then trades with it through its menu. */
    @Test
    void pechTamedByBribeTrades() {
        BlockPos pos = new BlockPos(200, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 12);
        standAt(pos.offset(20, 0, 0));
        PechEntity pech = spawn(PechContent.PECH, pos);
        for (int i = 0; i < 120 && !pech.tamed(); i++) {
            if (InfusionJobsTest.near(ItemEntity.class, pech.blockPosition(), 12).isEmpty()) {
                BlockPos at = pech.blockPosition().east(2);
                Launcher.onServerThread(() -> Play.level().addFreshEntity(new ItemEntity(Play.level(),
                        at.getX() + 0.5, at.getY(), at.getZ() + 0.5, new ItemStack(Items.DIAMOND, 4), 0, 0, 0)));
            }
            Play.tick(10);
        }
        assertTrue(pech.tamed(), "bribed");
        assertEquals(0, pech.anger());

        InfusionJobsTest.pickUp(pech.blockPosition(), 20);
        standAt(pech.blockPosition().offset(2, 0, 0));
        Play.player().getInventory().clearContent();
        Play.player().getInventory().setItem(20, new ItemStack(Items.DIAMOND, 3));
        Launcher.onServerThread(() -> Play.player().interactOn(pech, InteractionHand.MAIN_HAND));
        assertTrue(Play.player().containerMenu instanceof PechMenu, "trade menu open");
        PechMenu menu = (PechMenu) Play.player().containerMenu;
        int diamondSlot = 5;
        while (!menu.getSlot(diamondSlot).getItem().is(Items.DIAMOND)) {
            diamondSlot++;
        }
        int from = diamondSlot;
        Launcher.onServerThread(() -> menu.quickMoveStack(Play.player(), from));
        assertEquals(3, menu.getSlot(0).getItem().getCount(), "payment in place");
        assertTrue(Launcher.onServerThread(() -> menu.clickMenuButton(Play.player(), 0)));
        assertEquals(2, menu.getSlot(0).getItem().getCount(), "one diamond paid");
        assertFalse(menu.getSlot(1).getItem().isEmpty(), "a diamond always buys goods");
        Launcher.onServerThread(() -> Play.player().closeContainer());
        assertTrue(Play.player().getInventory().countItem(Items.DIAMOND) == 2, "payment left over comes back");
        cleanUp(pos);
    }

    /** MO5: a helmless eldritch crab that comes down on the player's head latches on, rides and bites; a helmed one cannot. */
    @Test
    void crabLandsOnPlayerAndRides() {
        BlockPos pos = new BlockPos(200, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos);
        EldritchCrab helmed = spawn(CrabContent.CRAB, pos.offset(0, 2, 0));
        Launcher.onServerThread(() -> {
            helmed.setHelm(true);
            helmed.setTarget(Play.player());
        });
        Play.tick(3);
        assertFalse(helmed.isPassenger(), "a helm is too heavy to cling");
        Launcher.onServerThread(helmed::discard);
        EldritchCrab crab = spawn(CrabContent.CRAB, pos.offset(0, 2, 0));
        Launcher.onServerThread(() -> {
            crab.setHelm(false);
            crab.setTarget(Play.player());
        });
        float health = Play.player().getHealth();
        Play.tick(3);
        assertEquals(Play.player(), crab.getVehicle(), "riding the player");
        Play.tick(20);
        assertTrue(Play.player().getHealth() < health, "bitten");
        cleanUp(pos);
    }

    /** MO5: an inhabited zombie lets out a helmeted crab when it dies; the crab's helm breaks off at half health. */
    @Test
    void inhabitedZombieReleasesHelmedCrab() {
        BlockPos pos = new BlockPos(240, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos.offset(6, 0, 0));
        InhabitedZombie zombie = spawn(CrabContent.ZOMBIE, pos);
        kill(zombie);
        Play.tick(25);
        assertFalse(zombie.isAlive());
        List<EldritchCrab> crabs = InfusionJobsTest.near(EldritchCrab.class, pos, 4);
        assertEquals(1, crabs.size());
        EldritchCrab crab = crabs.get(0);
        assertTrue(crab.hasHelm());
        int armour = crab.getArmorValue();
        Launcher.onServerThread(() -> crab.hurt(Play.level().damageSources().playerAttack(Play.player()), crab.getMaxHealth() / 2 + 4));
        assertFalse(crab.hasHelm(), "helm broken off");
        assertTrue(crab.getArmorValue() < armour);
        assertTrue(InfusionJobsTest.pickUp(crab.blockPosition(), 3).stream()
                .anyMatch(s -> s.is(PechTrades.mod("cultist_plate_chestplate").getItem())), "the helm falls");
        cleanUp(pos);
    }

    /** MO6: on Hard a few of many zombies join as champions (tougher, titled); a champion slain by the player leaves a loot bag. */
    @Test
    void championsJoinAndPayOut() {
        BlockPos pos = new BlockPos(240, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos.offset(5, 0, 0));
        Launcher.onServerThread(() -> Play.level().getServer().setDifficulty(Difficulty.HARD, true));
        List<Zombie> champions = new java.util.ArrayList<>();
        for (int i = 0; i < 300; i++) {
            Zombie zombie = spawn(() -> EntityType.ZOMBIE, pos);
            if (Champions.type(zombie) >= 0) {
                champions.add(zombie);
            } else {
                assertEquals(-1, Champions.type(zombie), "rolled once");
                Launcher.onServerThread(zombie::discard);
            }
        }
        Launcher.onServerThread(() -> Play.level().getServer().setDifficulty(Difficulty.NORMAL, true));
        assertFalse(champions.isEmpty(), "some champions");
        assertTrue(champions.size() < 40, "only a few: " + champions.size());
        Zombie champion = champions.get(0);
        assertEquals(20 + 30, champion.getMaxHealth(), 0.01);
        assertTrue(champion.getName().getString().contains(" "), "titled: " + champion.getName().getString());
        BlockPos at = champion.blockPosition();
        kill(champion);
        assertTrue(InfusionJobsTest.pickUp(at, 3).stream().anyMatch(s -> s.getItem() instanceof LootBags.Bag), "loot bag");
        cleanUp(pos);
    }

    static void equip(Mob mob) {
        Launcher.onServerThread(() -> mob.finalizeSpawn(Play.level(), Play.level().getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.STRUCTURE, null));
    }

    /** MO7: a knight in cult plate cuts at the player; a cleric throws crimson orbs from afar. */
    @Test
    void cultistsFightThePlayer() {
        BlockPos pos = new BlockPos(280, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 12);
        standAt(pos);
        CultistEntity.Knight knight = spawn(CrimsonContent.KNIGHT, pos.offset(3, 0, 0));
        equip(knight);
        assertTrue(knight.getItemBySlot(EquipmentSlot.CHEST).is(PechTrades.mod("cultist_plate_chestplate").getItem()));
        assertFalse(knight.getMainHandItem().isEmpty(), "armed");
        float health = Play.player().getHealth();
        for (int i = 0; i < 30 && Play.player().getHealth() >= health; i++) {
            standAt(pos);
            Play.tick(5);
        }
        assertTrue(Play.player().getHealth() < health, "cut");
        Launcher.onServerThread(knight::discard);

        Launcher.onServerThread(() -> Play.player().setHealth(Play.player().getMaxHealth()));
        CultistEntity.Cleric cleric = spawn(CrimsonContent.CLERIC, pos.offset(8, 0, 0));
        equip(cleric);
        boolean orb = false;
        for (int i = 0; i < 40 && !orb; i++) {
            standAt(pos);
            Play.tick(5);
            orb = !InfusionJobsTest.near(GolemOrb.class, pos, 12).isEmpty();
        }
        assertTrue(orb, "an orb flies");
        cleanUp(pos);
    }

    /** MO7: a ritualist cleric stands chanting, heedless of the player, until the player hurts it. */
    @Test
    void ritualistBreaksOffWhenHurt() {
        BlockPos pos = new BlockPos(280, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos);
        CultistEntity.Cleric cleric = spawn(CrimsonContent.CLERIC, pos.offset(4, 0, 0));
        Launcher.onServerThread(() -> cleric.setRitualist(true));
        Play.tick(40);
        assertEquals(null, cleric.getTarget(), "chanting");
        assertTrue(cleric.distanceToSqr(pos.getX() + 4.5, pos.getY(), pos.getZ() + 0.5) < 0.5, "stays at its post");
        Launcher.onServerThread(() -> cleric.hurt(Play.level().damageSources().playerAttack(Play.player()), 1));
        assertFalse(cleric.isRitualist());
        Play.tick(5);
        assertEquals(Play.player(), cleric.getTarget());
        cleanUp(pos);
    }

    /** MO8: an Eldritch Guardian hurls eldritch orbs at the player; its scream withers and adds temporary warp. */
    @Test
    void guardianOrbsAndScream() {
        BlockPos pos = new BlockPos(320, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 12);
        standAt(pos);
        EldritchGuardian guardian = spawn(WarpEntities.ELDRITCH_GUARDIAN, pos.offset(8, 0, 0));
        boolean orb = false;
        for (int i = 0; i < 40 && !orb; i++) {
            standAt(pos);
            Play.tick(5);
            orb = !InfusionJobsTest.near(EldritchOrb.class, pos, 12).isEmpty();
        }
        assertTrue(orb, "an orb flies");
        int warp = PlayerWarp.load(Play.player()).get(WarpState.Kind.TEMPORARY);
        Launcher.onServerThread(() -> guardian.scream(Play.player()));
        assertTrue(Play.player().hasEffect(MobEffects.WITHER));
        assertTrue(PlayerWarp.load(Play.player()).get(WarpState.Kind.TEMPORARY) > warp, "warp added");
        cleanUp(pos);
    }

    /** MO8: a warp vision of mind spiders comes for the player alone; they bite for nothing and fade after a minute. */
    @Test
    void mindSpidersAreHarmlessVisions() {
        BlockPos pos = new BlockPos(320, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 12);
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                Play.set(pos.offset(x, 6, z), Blocks.STONE.defaultBlockState());
            }
        }
        standAt(pos);
        int made = Launcher.onServerThread(() -> WarpSpiderSpawns.spawn(Play.player(), 5, false));
        assertTrue(made > 0, "visions came");
        List<MindSpider> spiders = InfusionJobsTest.near(MindSpider.class, pos, 30);
        assertEquals(made, spiders.size());
        assertTrue(spiders.stream().allMatch(s -> s.viewer().equals(Play.player().getGameProfile().getName())));
        float health = Play.player().getHealth();
        for (int i = 0; i < 25; i++) {
            standAt(pos);
            Play.tick(50);
        }
        assertEquals(health, Play.player().getHealth(), 0.01, "unhurt");
        assertTrue(InfusionJobsTest.near(MindSpider.class, pos, 40).isEmpty(), "faded");
        cleanUp(pos);
    }

    static boolean spawnsIn(String biome, EntityType<?> type) {
        var registry = Play.level().registryAccess().registryOrThrow(Registries.BIOME);
        var settings = registry.get(AlchemyContent.id(biome)).getMobSettings();
        return settings.getMobs(type.getCategory()).unwrap().stream().anyMatch(data -> data.type == type);
    }

    /** MO9: pechs are added to the magical forest's spawns while their switch is on; an admin turns it off for the next start. */
    @Test
    void spawnSwitchGatesBiomeSpawns() {
        assertTrue(spawnsIn("magical_forest", PechContent.PECH.get()), "pechs in the magical forest");
        assertTrue(spawnsIn("eerie", WispContent.WISP.get()), "wisps in the eerie biome");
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
        assertTrue(spawnsIn("magical_forest", PechContent.PECH.get()), "back on");
    }
}
