/*
 * Runs a scripted, client-driven check of the tainted mobs, aspect orbs and spawn eggs when the
 * tc4modern.taintedAuditOnly system property is true. Each client tick advances a counter, and
 * fixed tick values either queue a batch of world changes and checks on the integrated server
 * thread or take screenshots and switch screens and camera on the client. The static fields carry
 * entities and the wand from one batch to a later one, so the batches depend on running in tick
 * order. Each check prints a PASS or FAIL line, and at tick 310 one summary line is printed and
 * the client stops.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.entities.monster.EntityThaumicSlime;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class TaintedAudit {
    /**
     * Fixed arena anchor. The tick-40 batch clears the box x -16..16, z -4..24, y 0..8 around it
     * and lays a stone floor at y -1.
     */
    static final BlockPos BASE = new BlockPos(740, 121, -90);

    /**
     * Client ticks counted since a player first existed. Every stage is keyed to an exact value of
     * this counter.
     */
    static int ticks;
    /**
     * Volatile because check writes it on the server thread and the final report reads it on the
     * client thread. Only the most recent failure message is kept.
     */
    static volatile String failed;
    static TaintedMob cow;
    static TaintedMob sheep;
    static TaintedMob creeper;
    static Pig target;
    static float targetHealth;
    static AspectOrb expired;
    static AspectOrb orb;
    static AspectOrb natural;
    static ItemStack wand;

    /**
     * Prints the result either way. On failure it also stores the message and throws, which ends
     * the rest of the current server batch.
     */
    static void check(boolean ok, String message) {
        if (!ok) failed = message;
        System.out.println("TC4_TAINTED " + (ok ? "PASS " : "FAIL ") + message);
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Creates the tainted mob registered under species and places it at the centre of the block's
     * top face.
     */
    static TaintedMob spawn(ServerLevel level, String species, BlockPos pos) {
        TaintedMob mob = TaintedContent.TYPES.get(species).get().create(level);
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a system property, so the audit is inert unless the JVM was
        // started with this flag set to true.
        if (!Boolean.getBoolean("tc4modern.taintedAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();

        // Setup batch: place the player, clear and floor the arena, then run every check that can
        // finish at once. The cow attack test and the expired orb are left to later stages.
        if (ticks == 40) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                ServerLevel level = server.overworld();
                // Puts the player above BASE and 8 blocks toward negative z. Yaw 0 faces positive
                // z, into the arena.
                player.teleportTo(level, BASE.getX() + 0.5, BASE.getY() + 2, BASE.getZ() - 8, 0, 12);
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.getInventory().clearContent();
                // 6000 is noon, which gives the screenshots steady lighting.
                level.setDayTime(6_000L);
                // Removes every non-player entity near BASE so the replacement lookups and orb
                // counts below see only what this audit spawns.
                level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(40), e -> !(e instanceof Player))
                        .forEach(Entity::discard);
                // Flag 3 updates neighbours and sends the change to clients. Layer -1 becomes
                // stone and the layers above become air.
                for (int x = -16; x <= 16; x++) for (int z = -4; z <= 24; z++) for (int y = -1; y < 9; y++)
                    level.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);

                int i = 0;
                // Map.of has no defined iteration order, so which vanilla mob lands where can
                // change between runs. Each one still gets its own spot, since i runs 0..5 and x
                // offsets run -10, -6, ... 10.
                for (var entry : Map.of(
                        "chicken", EntityType.CHICKEN, "cow", EntityType.COW,
                        "creeper", EntityType.CREEPER, "pig", EntityType.PIG,
                        "sheep", EntityType.SHEEP, "villager", EntityType.VILLAGER).entrySet()) {
                    BlockPos pos = BASE.offset(-10 + i * 4, 0, 3);
                    var original = entry.getValue().create(level);
                    original.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
                    level.addFreshEntity(original);
                    // The flux taint effect must be present at the moment of death, because the
                    // death handler converts only mobs that carry it.
                    original.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 100));
                    original.hurt(original.damageSources().genericKill(), 1_000);
                    // A one-block radius around the spawn point finds the replacement, which the
                    // death handler puts at the original's position.
                    List<TaintedMob> replacements = level.getEntitiesOfClass(TaintedMob.class, new AABB(pos).inflate(1));
                    check(original.isRemoved() && replacements.size() == 1
                            && replacements.getFirst().species().equals(entry.getKey()), "death conversion " + entry.getKey());
                    // Freezes each replacement in place for the later screenshot.
                    replacements.getFirst().setNoAi(true);
                    i++;
                }
                // A zombie matches none of the six species, so it must become a slime. With 20 max
                // health the size is 1 + min(20/10, 6) = 3.
                Zombie zombie = EntityType.ZOMBIE.create(level);
                zombie.moveTo(BASE.getX(), BASE.getY(), BASE.getZ() + 16, 0, 0);
                level.addFreshEntity(zombie);
                zombie.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 100));
                zombie.hurt(zombie.damageSources().genericKill(), 1_000);
                List<EntityThaumicSlime> slimes = level.getEntitiesOfClass(EntityThaumicSlime.class,
                        new AABB(BASE.offset(0, 0, 16)).inflate(2));
                check(zombie.isRemoved() && slimes.size() == 1 && slimes.getFirst().getSlimeSize() == 3,
                        "other tainted death produces slime size 1+maxHP/10");
                slimes.forEach(Entity::discard);

                cow = spawn(level, "cow", BASE.offset(-8, 0, 10));
                // With AI off the pig stays put, and the tainted cow keeps its AI so that by tick
                // 140 it can attack on its own.
                target = EntityType.PIG.create(level);
                target.moveTo(cow.getX() + 2, cow.getY(), cow.getZ(), 0, 0);
                target.setNoAi(true);
                level.addFreshEntity(target);
                // The pig's starting health is stored here. The tick-140 batch uses it to tell
                // whether the cow did any damage.
                targetHealth = target.getHealth();
                cow.setTarget(target);

                sheep = spawn(level, "sheep", BASE.offset(-3, 0, 10));
                sheep.setNoAi(true);
                check(sheep.isShearable(player, new ItemStack(Items.SHEARS), level, sheep.blockPosition()),
                        "tainted sheep is shearable");
                List<ItemStack> wool = sheep.onSheared(player, new ItemStack(Items.SHEARS), level, sheep.blockPosition());
                check(wool.size() == 1 && wool.getFirst().is(Items.PURPLE_WOOL)
                        && wool.getFirst().getCount() >= 1 && wool.getFirst().getCount() <= 3
                        && !sheep.isShearable(player, ItemStack.EMPTY, level, sheep.blockPosition()),
                        "shearing gives 1-3 purple wool once");
                // Saves the sheared sheep and loads it into a new sheep, to show the sheared flag
                // survives NBT.
                CompoundTag tag = new CompoundTag();
                sheep.saveWithoutId(tag);
                TaintedMob copy = TaintedContent.TYPES.get("sheep").get().create(level);
                copy.load(tag);
                check(copy.sheared(), "sheared state persists");

                TaintedMob chicken = spawn(level, "chicken", BASE.offset(2, 0, 10));
                // Returns false for a 20-block fall, meaning no fall damage is applied.
                check(!chicken.causeFallDamage(20, 1, chicken.damageSources().fall()),
                        "chicken is immune to fall damage");
                chicken.setNoAi(true);

                // Left far from the player and never collected. The tick-210 batch expects it to
                // have despawned by then, 170 ticks later.
                expired = new AspectOrb(level, BASE.getX() + 10, BASE.getY() + 0.5, BASE.getZ() + 18, Aspect.FIRE, 2);
                level.addFreshEntity(expired);
                // Placed on the player with gravity off, so the only effect on it comes from the
                // direct playerTouch calls.
                orb = new AspectOrb(level, player.getX(), player.getY(), player.getZ(), Aspect.AIR, 2);
                orb.setNoGravity(true);
                level.addFreshEntity(orb);
                orb.playerTouch(player);
                check(!orb.isRemoved(), "orb cannot be collected without a hotbar wand");
                wand = new ItemStack(TC4Modern.BASIC_WAND.get());
                // Slot 10 is in the main inventory, not the hotbar slots 0-8, so this touch must
                // still leave the orb.
                player.getInventory().setItem(10, wand);
                orb.playerTouch(player);
                check(!orb.isRemoved(), "wand in backpack does not collect vis");
                player.getInventory().setItem(10, ItemStack.EMPTY);
                player.getInventory().setItem(0, wand);
                orb.playerTouch(player);
                // A 2-vis orb is expected to add 200 to the wand's stored AIR.
                check(orb.isRemoved() && WandData.get(wand, Aspect.AIR) == 200,
                        "hotbar wand absorbs orb as 2 vis / 200 centivis");
            });
        }
        if (ticks == 100) LiquidDeathAudit.shot(mc, "tainted-family.png");
        // Second batch: checks the cow attack, the grass conversion and the creeper explosion,
        // then releases a free-moving orb near the player.
        if (ticks == 140) {
            server.execute(() -> {
                // Passes if the pig has died or has lost health since setup.
                check(!target.isAlive() || target.getHealth() < targetHealth, "tainted cow naturally attacks animals");
                cow.setNoAi(true);
                target.discard();
                ServerLevel level = server.overworld();
                // The goal is driven by hand. A grass block goes under the sheep, then start, 36
                // ticks and stop run the conversion without waiting on AI chance.
                var goal = sheep.new ConvertGrassGoal();
                level.setBlock(sheep.blockPosition().below(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                goal.start();
                for (int i = 0; i < 36; i++) goal.tick();
                goal.stop();
                check(level.getBlockState(sheep.blockPosition()).is(TC4Modern.TAINT_FIBRES.get())
                                && level.getBiome(sheep.blockPosition()).is(TaintBiomes.TAINTED_LAND),
                        "sheep grazing turns grass column to taint with fibres pos=" + sheep.blockPosition()
                                + " state=" + level.getBlockState(sheep.blockPosition())
                                + " biome=" + level.getBiome(sheep.blockPosition()));

                creeper = spawn(level, "creeper", BASE.offset(8, 0, 14));
                creeper.setNoAi(true);
                Cow victim = EntityType.COW.create(level);
                // The cow is placed 4 blocks from the creeper, and the check needs the explosion
                // to give it flux taint.
                victim.moveTo(creeper.getX() + 4, creeper.getY(), creeper.getZ(), 0, 0);
                victim.setNoAi(true);
                level.addFreshEntity(victim);
                creeper.explode();
                check(creeper.isRemoved() && victim.hasEffect(TC4Modern.FLUX_TAINT),
                        "creeper taint explosion poisons a nearby living victim");

                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // A 1-vis orb 2 blocks from the player with no velocity. It must home in and be
                // picked up on its own by tick 210, raising the hotbar wand from 200 to 300.
                natural = new AspectOrb(level, player.getX(), player.getY() + 1, player.getZ() + 2, Aspect.AIR, 1);
                natural.setDeltaMovement(Vec3.ZERO);
                level.addFreshEntity(natural);
            });
        }
        if (ticks == 210) {
            server.execute(() -> {
                // Checks the orb placed at tick 40, which by now is well past the 150 ticks named
                // in the message.
                check(expired.isRemoved(), "uncollected orb expires after 150 ticks");
                check(natural.isRemoved() && WandData.get(wand, Aspect.AIR) == 300,
                        "natural orb homing and collision recharge hotbar wand");
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                ServerLevel level = server.overworld();
                player.takeXpDelay = 0;
                // Fills the wand to its full capacity, so the next touch tests the refusal path.
                WandData.add(wand, Aspect.AIR, WandData.capacity(wand), true);
                AspectOrb full = new AspectOrb(level, player.getX(), player.getY(), player.getZ(), Aspect.AIR, 3);
                level.addFreshEntity(full);
                full.playerTouch(player);
                check(!full.isRemoved(), "full wand refuses orb");
                full.discard();
                // Counts orbs before the kills, because leftover orbs near BASE would otherwise be
                // mistaken for new drops.
                int initial = level.getEntitiesOfClass(AspectOrb.class, new AABB(BASE).inflate(40)).size();
                for (int i = 0; i < 30; i++) {
                    Cow mob = EntityType.COW.create(level);
                    mob.moveTo(BASE.getX() + 10, BASE.getY(), BASE.getZ() + 6, 0, 0);
                    level.addFreshEntity(mob);
                    // Marks each cow as recently hurt by a player, which is the one condition the
                    // death handler needs to drop orbs.
                    mob.lastHurtByPlayerTime = 100;
                    // Each primal aspect drops only on a coin flip, so 30 kills make it very
                    // likely that at least one orb drops.
                    mob.hurt(mob.damageSources().genericKill(), 1_000);
                }
                check(level.getEntitiesOfClass(AspectOrb.class, new AABB(BASE).inflate(40)).size() > initial,
                        "player-recent kills drop primal aspect orbs");
                player.getInventory().clearContent();
            });
        }
        if (ticks == 235) LiquidDeathAudit.shot(mc, "tainted-orbs.png");
        // Fourth batch: tests a nearly full wand, then fills the hotbar with spawn eggs and sets
        // up a floating copy for the screenshots.
        if (ticks == 245) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.takeXpDelay = 0;
                ItemStack partial = new ItemStack(TC4Modern.BASIC_WAND.get());
                // The check below expects 2500 after a 2-vis orb touches this wand, with the orb
                // removed.
                WandData.add(partial, Aspect.AIR, 24, true);
                player.getInventory().setItem(0, partial);
                AspectOrb extra = new AspectOrb(player.level(), player.getX(), player.getY(), player.getZ(),
                        Aspect.AIR, 2);
                player.level().addFreshEntity(extra);
                extra.playerTouch(player);
                check(extra.isRemoved() && WandData.get(partial, Aspect.AIR) == 2500,
                        "partially empty wand takes one vis and excess orb vis vanishes");
                player.getInventory().clearContent();
                int slot = 0;
                // TYPES keeps insertion order, so the six eggs fill slots 0..5 in the order the
                // species were registered.
                for (var entry : TaintedContent.TYPES.entrySet()) {
                    var item = BuiltInRegistries.ITEM.get(AlchemyContent.id("taint_" + entry.getKey() + "_spawn_egg"));
                    player.getInventory().setItem(slot++, new ItemStack(item));
                }
                player.getInventory().selected = 0;
                // Pushes the changed inventory to the client before the hand and inventory
                // screenshots.
                player.containerMenu.broadcastChanges();
                // A copy of the held egg floats 2 blocks in front of the player. It has no gravity
                // and cannot be picked up, so it stays in frame as a dropped item.
                var drop = new ItemEntity(player.level(), player.getX(), player.getY() + 0.5,
                        player.getZ() + 2, player.getMainHandItem().copy());
                drop.setDeltaMovement(Vec3.ZERO);
                drop.setNoGravity(true);
                drop.setNeverPickUp();
                player.level().addFreshEntity(drop);
            });
        }
        if (ticks == 260) LiquidDeathAudit.shot(mc, "tainted-eggs-hand.png");
        if (ticks == 270) mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 280) {
            LiquidDeathAudit.shot(mc, "tainted-eggs-inventory.png");
            mc.setScreen(null);
        }
        if (ticks == 290) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (ticks == 295) LiquidDeathAudit.shot(mc, "tainted-eggs-third.png");
        if (ticks == 299) mc.options.setCameraType(CameraType.FIRST_PERSON);
        // Final stage on the client thread: checks that both renderers counted draws, prints the
        // summary and closes the game.
        if (ticks == 310) {
            try {
                check(TaintedClient.rendered > 0 && TaintedClient.orbs > 0, "animal and aspect orb renderers used");
            } catch (IllegalStateException e) {
                // Already recorded in failed; the report and stop below must still run.
            }
            System.out.println(failed == null ? "TC4_TAINTED ALL PASS" : "TC4_TAINTED FAILED " + failed);
            mc.stop();
        }
    }
}
