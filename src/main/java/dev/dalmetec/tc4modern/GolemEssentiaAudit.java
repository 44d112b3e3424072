/*
 * Runs an in-game check of golem essentia handling on the integrated server, but only when the
 * system property tc4modern.golemEssentiaAuditOnly is true. The client tick handler counts ticks
 * and hands work to the server thread: setup builds a cleared arena, checks jar choice, alembic
 * gathering, core install and the CoreAlchemy recipe, and then lets the golems run. finish checks
 * the results of their trips and the save round trips. The golems and marker positions are static
 * state that setup fills in and finish, total and the tick handler read, so setup must run first.
 * Every check prints a PASS line or throws on failure, and done records that finish got to its
 * end.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemEssentiaAudit {
    /**
     * Anchor of the test arena; every other position is an offset from it, so moving the arena
     * only means changing this value.
     */
    static final BlockPos BASE = new BlockPos(320, 121, -90);

    /**
     * J2 is built directly east of J1 and is never marked, so the tier-2 check can only find it
     * through its connection to the marked J1.
     */
    static final BlockPos J1 = BASE.offset(6, 0, 0);
    static final BlockPos J2 = J1.east();
    static final BlockPos J3 = BASE.offset(3, 0, 4);
    static final BlockPos VOID = BASE.offset(2, 0, -3);
    /**
     * Seventeen blocks east of BASE; the tier-1 check treats this labelled partial jar as out of
     * range.
     */
    static final BlockPos FAR = BASE.offset(17, 0, 0);
    static final BlockPos F = BASE.offset(0, 0, 7);
    static final BlockPos JB = F.offset(4, 0, 0);
    /**
     * The three golems under test. The stray sweep in tick discards every other golem near BASE.
     */
    static StrawGolem golem;
    static StrawGolem alchemist;
    static StrawGolem display;

    /**
     * Throwing on a failed condition stops the current callback, so later checks in the same
     * method never run and done stays false.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("TC4_ESSENTIA FAIL " + what);
        }
        System.out.println("TC4_ESSENTIA PASS " + what);
    }

    /**
     * The position is packed into a long under "pos"; the VOID unmarking in setup matches markers
     * by comparing that same long.
     */
    static void mark(StrawGolem g, BlockPos p, Direction face) {
        CompoundTag t = new CompoundTag();
        t.putLong("pos", p.asLong());
        t.putByte("side", (byte) face.get3DDataValue());
        t.putByte("color", (byte) 0xFF);
        g.markers.add(t);
    }

    /**
     * A jar only gets an aspect when amount is positive, so an empty jar always has a null aspect,
     * whatever filter (label) it carries. changed() is called after the state fields are set.
     */
    static WardedJarEntity jar(ServerLevel l, BlockPos p, boolean isVoid,
                               Aspect filter, Aspect aspect, int amount) {
        l.setBlock(p, (isVoid ? AlchemyMachines.VOID_JAR : EssentiaDevices.JAR).get().defaultBlockState(), 3);
        WardedJarEntity j = (WardedJarEntity) l.getBlockEntity(p);
        j.state.aspectFilter = filter;
        j.state.aspect = amount > 0 ? aspect : null;
        j.state.amount = amount;
        j.changed();
        return j;
    }

    /**
     * Reads through golem's level, so this only works after setup has assigned golem.
     */
    static WardedJarEntity at(BlockPos p) {
        return (WardedJarEntity) golem.level().getBlockEntity(p);
    }

    /**
     * Sets the aspect as given, even when n is zero, and then calls changed() like jar does.
     */
    static AlembicEntity alembic(ServerLevel l, BlockPos p, Aspect a, int n) {
        l.setBlock(p, EssentiaDevices.ALEMBIC.get().defaultBlockState(), 3);
        AlembicEntity e = (AlembicEntity) l.getBlockEntity(p);
        e.state.aspect = a;
        e.state.amount = n;
        e.changed();
        return e;
    }

    /**
     * Must run on the server thread, which tick ensures with server.execute at tick 40.
     */
    static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.CREATIVE);
        p.getInventory().clearContent();
        p.connection.teleport(BASE.getX() + 3.5, BASE.getY() + 1, BASE.getZ() - 8.5, 0, 15);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        l.setDayTime(6000);
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        // Clears entities before the block rebuild, and a second sweep for item entities follows
        // it.
        l.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                        new AABB(BASE).inflate(30))
                .stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        // Rebuilds x from -6 to 18, z from -10 to 11 and y from 0 to 7 as air over a stone floor
        // at y = -1.
        for (int x = -6; x < 19; x++) for (int z = -10; z < 12; z++) for (int y = -1; y < 8; y++) {
            l.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        }
        l.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(30)).forEach(Entity::discard);

        // The unlabelled home jar starts with 40 Ignis. The golem stands just east of it and stays
        // paused until the tier checks are done.
        jar(l, BASE, false, null, Aspect.FIRE, 40);
        golem = GolemHarvestAudit.golem(p, GolemMaterial.THAUMIUM, BASE.east(), 6);
        golem.homeFace = Direction.EAST;
        golem.owner = p.getUUID();
        golem.paused = true;
        check(golem.carryLimit() == 32
                        && golem.range() == 16,
                "thaumium essentia carry 32 range 16");

        jar(l, J1, false, Aspect.FIRE, Aspect.FIRE, 10);
        jar(l, J2, false, Aspect.FIRE, null, 0);
        jar(l, J3, false, null, null, 0);
        jar(l, VOID, true, Aspect.FIRE, Aspect.FIRE, 64);
        jar(l, FAR, false, Aspect.FIRE, Aspect.FIRE, 3);
        for (BlockPos m : List.of(J1, J3, VOID, FAR)) mark(golem, m, Direction.UP);

        // Tier ladder: labelled partial jar first, connected labelled empty jar next,
        // full labelled void jar after that, then the unlabelled and empty void jars.
        check(GolemEssentiaGoal.findJarWithRoom(golem) == null,
                "empty-handed golem never chooses a jar");
        // After this line the golem carries 10 Ignis, and from here on every findJarWithRoom call
        // is checked against that load.
        golem.essentia(Aspect.FIRE, 10);
        check(J1.equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "tier1 labelled partial jar wins over nearer unlabelled jar; out-of-range jar ignored");
        // Filling J1 to 64 takes it out of tier 1 and leaves the unmarked labelled J2 as the
        // answer.
        at(J1).state.amount = 64;
        check(J2.equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "tier2 unmarked labelled empty jar found through connected marked jar");
        at(J2).state.aspect = Aspect.FIRE;
        at(J2).state.amount = 64;
        check(VOID.equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "tier3 full labelled void jar before unlabelled jars");
        // Unmarking VOID removes tier 3, so J3 with 5 Ignis is the next candidate.
        golem.markers.removeIf(t -> ((CompoundTag) t).getLong("pos") == VOID.asLong());
        at(J3).state.aspect = Aspect.FIRE;
        at(J3).state.amount = 5;
        check(J3.equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "tier4 unlabelled partial same-aspect jar");
        at(J3).state.aspect = Aspect.WATER;
        check(GolemEssentiaGoal.findJarWithRoom(golem) == null,
                "unlabelled jar of another aspect refused");
        at(J3).state.aspect = null;
        at(J3).state.amount = 0;
        check(J3.equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "tier5 unlabelled empty jar");
        at(J3).state.aspectFilter = Aspect.WATER;
        check(GolemEssentiaGoal.findJarWithRoom(golem) == null,
                "labelled empty jar of another aspect refused");
        // An empty unlabelled void jar replaces the old VOID jar at the same position, so
        // re-marking VOID marks this new jar.
        jar(l, BASE.offset(2, 0, -3), true, null, null, 0);
        mark(golem, VOID, Direction.UP);
        // The plain jar is nine blocks east, farther away than the void jar, so the check below
        // shows that jar type outranks distance.
        WardedJarEntity plain = jar(l, BASE.offset(9, 0, 0), false, null, null, 0);
        mark(golem, plain.getBlockPos(), Direction.UP);
        check(plain.getBlockPos().equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "plain jar preferred over nearer empty void jar");
        l.removeBlock(plain.getBlockPos(), false);
        check(VOID.equals(GolemEssentiaGoal.findJarWithRoom(golem)),
                "tier7 empty void jar as last resort");
        // Resets for the unpaused run: J1 holds 10 Ignis again, J2 stays unmarked and J3 is empty.
        // The golem ends up carrying nothing, so finish can expect J1 to reach 10 + 40 = 50.
        golem.markers.clear();
        l.removeBlock(VOID, false);
        l.removeBlock(FAR, false);
        jar(l, J1, false, Aspect.FIRE, Aspect.FIRE, 10);
        jar(l, J2, false, Aspect.FIRE, null, 0);
        jar(l, J3, false, null, null, 0);
        mark(golem, J1, Direction.UP);
        mark(golem, J3, Direction.UP);
        golem.essentia(null, 0);
        golem.paused = false;

        // Alchemist half: two Aqua alembics above a furnace, the fuller one
        // is drained first, and all 17 end up in the marked jar.
        l.setBlock(F, EssentiaDevices.FURNACE.get().defaultBlockState(), 3);
        // Alembics with 5 and 12 Aqua are stacked on the furnace. They are not emptied here, so
        // the alchemist has 17 to deliver during the run.
        alembic(l, F.above(), Aspect.WATER, 5);
        alembic(l, F.above(2), Aspect.WATER, 12);
        jar(l, JB, false, null, null, 0);
        alchemist = GolemHarvestAudit.golem(p, GolemMaterial.STONE, F.east(), 6);
        alchemist.homeFace = Direction.EAST;
        alchemist.owner = p.getUUID();
        mark(alchemist, JB, Direction.UP);
        check(alchemist.carryLimit() == 16,
                "stone essentia carry 16");
        // A one-off goal instance: gather takes all 12 from the upper alembic, within the stone
        // carry limit of 16, and leaves the lower 5 for the natural run. The alchemist is not
        // paused, so it keeps working after setup.
        GolemEssentiaGoal probe = new GolemEssentiaGoal(alchemist);
        check(probe.gather() && alchemist.essentia == Aspect.WATER
                        && alchemist.essentiaAmount == 12
                        && ((AlembicEntity) l.getBlockEntity(F.above(2))).state.amount == 0
                        && ((AlembicEntity) l.getBlockEntity(F.above())).state.amount == 5,
                "fullest alembic above furnace drained first");

        // Setting the core byte to -1 makes this wood golem start without a core, so using the
        // essentia core item on it must install core 6.
        StrawGolem fresh = GolemHarvestAudit.golem(p, GolemMaterial.WOOD, BASE.offset(-3, 0, -3), -1);
        fresh.getEntityData().set(StrawGolem.CORE, (byte) -1);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.ESSENTIA.get()));
        fresh.mobInteract(p, InteractionHand.MAIN_HAND);
        check(fresh.core() == 6
                        && fresh.displayCarried().is(EssentiaDevices.JAR.get().asItem()),
                "essentia core installs and golem always holds a jar");
        // An empty-hand interaction must leave the open menu unchanged, so no GolemMenu may be
        // opened.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        var menu = p.containerMenu;
        fresh.mobInteract(p, InteractionHand.MAIN_HAND);
        check(p.containerMenu == menu && !(p.containerMenu instanceof GolemMenu),
                "essentia core has no GUI like original hasGUI(6)");
        fresh.discard();

        // orElseThrow stops setup if no recipe has the key "CoreAlchemy".
        InfusionItemRecipes.Recipe r = InfusionItemRecipes.all().stream()
                .filter(x -> x.key().equals("CoreAlchemy")).findFirst().orElseThrow();
        var comps = r.componentStacks();
        check(r.instability() == 2 && r.aspects().visSize() == 45
                        && r.research().equals("COREALCHEMY"),
                "original CoreAlchemy infusion values");
        check(InfusionItemRecipes.match(comps, new ItemStack(Golemancy.LIQUID.get()),
                        Set.of("COREALCHEMY")) == r,
                "liquid core + jar + 3 water bottles matches");
        check(InfusionItemRecipes.match(comps, new ItemStack(Golemancy.LIQUID.get()), Set.of()) == null,
                "requires COREALCHEMY research");
        // Copies the components and puts a plain potion item at index 1, which must stop the
        // match.
        ArrayList<ItemStack> wrong = new ArrayList<>(comps);
        wrong.set(1, new ItemStack(Items.POTION));
        check(InfusionItemRecipes.match(wrong, new ItemStack(Golemancy.LIQUID.get()),
                        Set.of("COREALCHEMY")) == null,
                "non-water potion refused");
        check(BasicsBookRecipes.researchIcon("COREALCHEMY") != null, "COREALCHEMY research icon");

        // An AI-less iron golem carrying 32 Ignis, faced at yaw 180 and kept only as a subject for
        // the screenshots taken at ticks 140 to 205.
        display = GolemHarvestAudit.golem(p, GolemMaterial.IRON, BASE.offset(3, 0, -5), 6);
        display.paused = true;
        display.essentia(Aspect.FIRE, 32);
        display.setNoAi(true);
        display.setYRot(180);
        display.yBodyRot = display.yHeadRot = 180;
        p.getInventory().setItem(0, new ItemStack(Golemancy.ESSENTIA.get()));
        p.getInventory().selected = 0;
        p.containerMenu.broadcastChanges();
        // A floating core item that cannot be picked up, shown in the same screenshots.
        ItemEntity drop = new ItemEntity(l, BASE.getX() + 4.6, BASE.getY() + 1.2,
                BASE.getZ() - 5.5, new ItemStack(Golemancy.ESSENTIA.get()));
        drop.setDeltaMovement(Vec3.ZERO);
        drop.setNoGravity(true);
        drop.setNeverPickUp();
        l.addFreshEntity(drop);
    }

    /**
     * Adds the golem's load to the four jars it can use. With 40 in the home jar and 10 in J1 at
     * the start of the run, it stays 50 if nothing is lost.
     */
    static int total() {
        int n = golem.essentiaAmount;
        for (BlockPos p : List.of(BASE, J1, J2, J3)) n += at(p).state.amount;
        return n;
    }

    /**
     * Runs at tick 1400, after about 1360 ticks of unpaused golem work.
     */
    static void finish(ServerPlayer p) {
        check(at(BASE).state.amount == 0 && at(J1).state.amount == 50
                        && at(J1).state.aspect == Aspect.FIRE
                        && at(J2).state.amount == 0 && at(J3).state.amount == 0
                        && golem.essentiaAmount == 0,
                "natural trips move 40 Ignis home jar -> labelled marked jar (J1="
                        + at(J1).state.amount + ")");
        check(total() == 50, "essentia conserved");
        ServerLevel l = p.serverLevel();
        WardedJarEntity jb = (WardedJarEntity) l.getBlockEntity(JB);
        check(jb.state.aspect == Aspect.WATER && jb.state.amount == 17
                        && alchemist.essentiaAmount == 0
                        && ((AlembicEntity) l.getBlockEntity(F.above())).state.amount == 0,
                "alembic golem delivers all 17 Aqua into marked jar (JB=" + jb.state.amount + ")");

        // 7 of 32 Ignis gives a carried jar display of 64 * 7 / 32 = 448 / 32 = 14, the value
        // checked below.
        golem.essentia(Aspect.FIRE, 7);
        CompoundTag tag = new CompoundTag();
        golem.addAdditionalSaveData(tag);
        // A new entity reads the saved tag, so only fields written by addAdditionalSaveData can
        // pass this check.
        StrawGolem restored = new StrawGolem(Golemancy.ENTITY.get(), golem.level());
        restored.readAdditionalSaveData(tag);
        check(restored.core() == 6 && restored.essentia == Aspect.FIRE
                        && restored.essentiaAmount == 7,
                "essentia survives entity save");
        check(EssentiaItems.getAspects(restored.displayCarried()).getAmount(Aspect.FIRE) == 14,
                "carried jar shows 64*7/32 Ignis");
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), golem.level());
        copy.restoreItem(golem.asItem());
        check(copy.essentia == Aspect.FIRE && copy.essentiaAmount == 7,
                "essentia survives bell item roundtrip");
        // Written on the server thread and read on the client thread at tick 1420, which is why
        // the field is volatile.
        done = true;
    }

    static volatile boolean done;
    /**
     * Counts client ticks only while the property is set and a player exists, so every tick number
     * below is counted from when the player appears.
     */
    static int ticks;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemEssentiaAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        // Respawns a player who is dead at tick 10 so the teleport and setup later on have a
        // living player.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // Server-side work is queued with execute; the client thread only reads models, takes
        // screenshots and checks done.
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        // Remove any golem near the test area other than the three under test.
        if (ticks > 40 && ticks <= 200 && ticks % 5 == 0) server.execute(() -> {
            ServerLevel l = server.getPlayerList().getPlayer(id).serverLevel();
            for (StrawGolem g : l.getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(40))) {
                if (g != golem && g != alchemist && g != display) {
                    System.out.println("TC4_ESSENTIA removed stray golem " + g.getId()
                            + " at " + g.blockPosition());
                    g.discard();
                }
            }
        });

        // Model checks run on the client thread: the core icon must not be 3D and its scale in
        // each listed display context must be at most 1 on every axis.
        if (ticks == 140) {
            var model = mc.getItemRenderer().getModel(
                    new ItemStack(Golemancy.ESSENTIA.get()), mc.level, mc.player, 0);
            check(!model.isGui3d(), "flat essentia core icon");
            for (var context : List.of(ItemDisplayContext.GUI, ItemDisplayContext.GROUND,
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
                var scale = model.getTransforms().getTransform(context).scale;
                check(scale.x <= 1 && scale.y <= 1 && scale.z <= 1,
                        "bounded essentia core scale " + context);
            }
            check(GolemClient.rendered > 0, "essentia golems rendered");
            LiquidDeathAudit.shot(mc, "golem-essentia-carry.png");
        }
        // Moves the player to just in front of the display golem, 25 ticks before the close-up
        // screenshot.
        if (ticks == 150) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            p.connection.teleport(display.getX(), display.getY() - 0.6, display.getZ() - 1.3, 0, 8);
        });
        if (ticks == 175) LiquidDeathAudit.shot(mc, "golem-essentia-closeup.png");
        // Moves the player to the display golem's side at yaw 90, 25 ticks before the side
        // screenshot.
        if (ticks == 180) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            p.connection.teleport(display.getX() + 2.2, display.getY() + 0.8,
                    display.getZ() + 0.2, 90, 15);
        });
        if (ticks == 205) LiquidDeathAudit.shot(mc, "golem-essentia-side.png");
        // Prints progress every 200 ticks up to tick 1200 so a stalled run can be seen in the log.
        if (ticks % 200 == 0 && ticks < 1400) server.execute(() ->
                System.out.println("TC4_ESSENTIA progress home=" + at(BASE).state.amount
                        + " J1=" + at(J1).state.amount + " carried=" + golem.essentiaAmount
                        + " golem=" + golem.position() + " alch=" + alchemist.essentiaAmount
                        + " alchPos=" + alchemist.position()
                        + " nav=" + alchemist.getNavigation().isDone()
                        + " golems=" + golem.level().getEntitiesOfClass(
                                StrawGolem.class, new AABB(BASE).inflate(40)).stream()
                                .map(g -> g.getId() + ":" + g.core()
                                        + ":" + g.essentiaAmount + "@"
                                        + g.blockPosition().toShortString()).toList()));
        if (ticks == 1400) server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        // If finish threw or has not run, done is still false and this check throws, so the client
        // only stops after every check has passed.
        if (ticks == 1420) {
            check(done, "all essentia checks finished");
            System.out.println("TC4_ESSENTIA ALL PASS");
            mc.stop();
        }
    }
}
