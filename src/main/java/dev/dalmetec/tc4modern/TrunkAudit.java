/*
 * Runs a scripted in-game audit of the traveling trunk in a singleplayer world, driven by counting
 * client ticks. At fixed tick counts the tick listener either queues server work through
 * server.execute or checks client state such as screens and models. The static fields carry state
 * from one step to the next: the trunk under test, the guard trunk, the husk and recorded start
 * values. Each step therefore depends on the earlier ones having run. check logs every result and
 * keeps the last failure, and tick 640 prints a summary and stops the client.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.joml.Vector3f;

import thaumcraft.api.aspects.Aspect;

/**
 * Registered only on the client side, so the whole schedule is paced by client ticks, while world
 * changes are handed to the integrated server thread.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class TrunkAudit {

    /**
     * Anchor of the test arena; setup builds a floor one block below it and places the player 4
     * blocks north of its block centre (z − 3.5 versus z + 0.5).
     */
    static final BlockPos BASE = new BlockPos(600, 121, -90);

    /**
     * Counts only ticks where the audit flag is set and a player exists; each step compares for
     * equality, so each fires exactly once.
     */
    static int ticks;
    /**
     * The trunk the checks refer to; at tick 360 it is replaced by the upgrade-2 trunk, so the
     * anger and Nether checks concern that one.
     */
    static TravelingTrunk trunk;
    static TravelingTrunk guard;
    static Husk husk;
    static float huskStart;
    /**
     * Reused: at tick 60 it holds a distance to the player, at tick 240 the trunk's X coordinate.
     */
    static double farStart;
    /**
     * Volatile because check writes it on the server thread inside server.execute tasks and the
     * client thread reads it at tick 640.
     */
    static volatile String failed;

    /**
     * On failure it records the message and throws, which abandons the rest of that step; a later
     * failure overwrites an earlier one, so the summary reports the most recent.
     */
    static void check(boolean ok, String message) {
        if (!ok) failed = message;
        System.out.println("TC4_TRUNK " + (ok ? "PASS " : "FAIL ") + message);
        if (!ok) throw new IllegalStateException("TC4_TRUNK FAIL " + message);
    }

    /**
     * Looks the player up by UUID in every step, since a ServerPlayer reference kept from an
     * earlier step could be stale after a respawn.
     */
    static ServerPlayer pl(MinecraftServer server, UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    /**
     * Uses the stack on the top face of on, so the trunk appears in the block above; it returns
     * the first trunk within 0.6 of that block and throws if none was placed.
     */
    static TravelingTrunk spawn(ServerPlayer p, ItemStack stack, BlockPos on) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false)));
        return p.serverLevel().getEntitiesOfClass(TravelingTrunk.class, new AABB(on.above()).inflate(0.6))
                .stream().findFirst().orElseThrow();
    }

    static void setup(ServerPlayer p) {
        // The connection teleport below only moves within the current level, so a player left in
        // another dimension is first brought back to the overworld.
        if (!p.level().equals(p.server.overworld())) {
            p.teleportTo(p.server.overworld(), BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 3.5, 0, 20);
        }
        ServerLevel level = p.serverLevel();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        level.setDayTime(6000);
        // Removes every non-player entity within 48 blocks, including trunks, husks and drops left
        // by an earlier run.
        level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(48))
                .stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        // Clears x −40..40 and z −12..12 around the anchor: smooth stone at y −1 and five air
        // layers above it.
        for (int x = -40; x <= 40; ++x)
            for (int z = -12; z <= 12; ++z)
                for (int y = -1; y < 5; ++y)
                    level.setBlock(BASE.offset(x, y, z),
                            y == -1 ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 3.5, 0, 20);

        ItemStack item = new ItemStack(TravelingTrunk.ITEM.get());
        trunk = spawn(p, item, BASE.below());
        // isEmpty only passes if useOn shrank this same stack object, proving the spawner is
        // consumed.
        check(item.isEmpty() && trunk.ownerName().equals(p.getGameProfile().getName())
                && trunk.slots() == 27 && trunk.getMaxHealth() == 75,
                "spawner places an owned 27-slot 75 hp trunk and is consumed");

        // Round-trips the trunk through NBT into a fresh entity to check that the owner and slot 5
        // survive saving.
        TravelingTrunk copy = new TravelingTrunk(TravelingTrunk.ENTITY.get(), level);
        trunk.inventory.setItem(5, new ItemStack(Items.DIAMOND, 3));
        CompoundTag tag = new CompoundTag();
        trunk.saveWithoutId(tag);
        copy.load(tag);
        check(copy.inventory.getItem(5).getCount() == 3 && copy.ownerName().equals(trunk.ownerName()),
                "trunk save/load keeps owner and contents");
        // Emptied again so later inventory checks start from a blank trunk.
        trunk.inventory.clearContent();

        InfusionItemRecipes.Recipe r = InfusionItemRecipes.all().stream()
                .filter(recipe -> recipe.key().equals("TravelTrunk")).findFirst().orElseThrow();
        // match must return this very recipe when given its own components, central item and the
        // TRAVELTRUNK research.
        check(InfusionItemRecipes.match(r.componentStacks(),
                        new ItemStack(r.central().get()), Set.of("TRAVELTRUNK")) == r
                        && r.instability() == 3 && r.aspects().getAmount(Aspect.VOID) == 16
                        && r.output().get() == TravelingTrunk.ITEM.get(),
                "original TravelTrunk infusion (hungry chest, iron, 2 greatwood planks, wooden golem; void 16)");
        check(BasicsBookRecipes.researchIcon("TRAVELTRUNK") != null, "research icon TRAVELTRUNK");
    }

    // Scripted audit, driven by client tick count; only active with -Dtc4modern.trunkAuditOnly=true.
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a system property and is false when it is missing, so normal
        // sessions skip the audit entirely.
        if (!Boolean.getBoolean("tc4modern.trunkAuditOnly")) return;
        var mc = Minecraft.getInstance();
        // ticks does not advance until a player exists, so every step is timed from joining the
        // world.
        if (mc.player == null) return;
        ++ticks;
        // A player left dead by an earlier session is respawned before setup runs at tick 40.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();

        if (ticks == 40) server.execute(() -> setup(pl(server, id)));

        // Moves the player 12 blocks east of the trunk; farStart must exceed 10 for the later hop
        // check to mean anything.
        if (ticks == 60) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            p.connection.teleport(BASE.getX() + 12.5, BASE.getY(), BASE.getZ() + 0.5, 90, 20);
            farStart = trunk.distanceTo(p);
        });
        if (ticks == 100) LiquidDeathAudit.shot(mc, "trunk-hopping.png");
        // After 160 ticks the trunk must be within 6 blocks, then the player jumps 26 blocks
        // further east to trigger the long-range case.
        if (ticks == 220) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            check(trunk.distanceTo(p) < 6 && farStart > 10,
                    "trunk hops after its owner " + farStart + " -> " + trunk.distanceTo(p));
            p.connection.teleport(BASE.getX() + 38.5, BASE.getY(), BASE.getZ() + 0.5, -90, 20);
        });

        if (ticks == 240) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            check(trunk.distanceTo(p) < 5, "owner 25+ blocks away: trunk teleports beside him d="
                    + trunk.distanceTo(p));
            // Builds the menu directly instead of opening it through the player, so it tests the
            // lid and button handling on their own.
            var menu = new TravelingTrunk.Menu(0, p.getInventory(), trunk, trunk.rows());
            check(trunk.open() && menu.clickMenuButton(p, 1) && trunk.stay(),
                    "menu opens the lid and button 1 sets stay");
            menu.removed(p);
            check(!trunk.open(), "closing lowers the lid");
            // Records the X position so tick 320 can verify that a staying trunk has not moved.
            farStart = trunk.getX();
            p.connection.teleport(BASE.getX() + 28.5, BASE.getY(), BASE.getZ() + 0.5, 90, 20);
        });
        if (ticks == 320) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            check(Math.abs(trunk.getX() - farStart) < 0.01, "staying trunk does not follow");
            trunk.stay(false);

            // Damage comes first so the +5 from bread is not capped by max health: 75 → 45 → 50.
            trunk.hurt(trunk.damageSources().generic(), 30);
            float before = trunk.getHealth();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2));
            trunk.mobInteract(p, InteractionHand.MAIN_HAND);
            check(trunk.getHealth() == before + 5 && p.getMainHandItem().getCount() == 1,
                    "feeding bread heals 5 and consumes one");

            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.upgrade(1)));
            trunk.mobInteract(p, InteractionHand.MAIN_HAND);
            // Upgrade item 1 must add a fourth row (27 → 36 slots) and be consumed.
            check(trunk.upgrade() == 1 && trunk.slots() == 36 && p.getMainHandItem().isEmpty(),
                    "earth upgrade adds a row (36 slots)");
            // A second upgrade must be refused, leaving the item in the hand.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.upgrade(0)));
            trunk.mobInteract(p, InteractionHand.MAIN_HAND);
            check(trunk.upgrade() == 1 && !p.getMainHandItem().isEmpty(), "second upgrade refused");

            p.getInventory().clearContent();
            // Fills slots 0, 4, …, 32: cobblestone at 0, 8, 16, 24, 32 and oak logs at 4, 12, 20,
            // 28, giving a recognisable GUI.
            for (int i = 0; i < 36; i += 4)
                trunk.inventory.setItem(i,
                        new ItemStack(i % 8 == 0 ? Items.COBBLESTONE : Items.OAK_LOG, 16));
            // Places the player 2.5 blocks west of the trunk facing east, so the trunk is in view
            // for the screenshots.
            p.connection.teleport(trunk.getX() - 2.5, trunk.getY(), trunk.getZ(), -90, 25);
        });
        if (ticks == 330) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // An empty-hand interaction is what opens the trunk menu for the owner.
            trunk.mobInteract(p, InteractionHand.MAIN_HAND);
        });
        if (ticks == 345) {
            // 72 menu slots are the 36 trunk slots plus the player's 36 inventory slots.
            check(mc.screen instanceof TrunkClient.Screen sc
                            && sc.getMenu().slots.size() == 72,
                    "client trunk GUI with 4 rows");
            LiquidDeathAudit.shot(mc, "trunk-gui-earth.png");
            mc.player.closeContainer();
        }
        if (ticks == 355) LiquidDeathAudit.shot(mc, "trunk-closeup.png");

        if (ticks == 360) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            ServerLevel level = p.serverLevel();

            // The check messages label upgrade 3 as water: hurt must return false and health stay
            // at 75.
            TravelingTrunk w = spawn(p, trunkWith(3, null), BASE.offset(-30, -1, 5));
            check(!w.hurt(w.damageSources().generic(), 50) && w.getHealth() == 75,
                    "water upgrade: invulnerable");
            // A fake player with a random UUID is guaranteed not to be the owner.
            FakePlayer stranger = FakePlayerFactory.get(level,
                    new GameProfile(UUID.randomUUID(), "Stranger"));
            stranger.moveTo(w.getX() + 1, w.getY(), w.getZ());
            w.mobInteract(stranger, InteractionHand.MAIN_HAND);
            check(!(stranger.containerMenu instanceof TravelingTrunk.Menu),
                    "water upgrade: stranger cannot open");
            check(!((Golemancy.Bell) Golemancy.BELL.get()).onLeftClickEntity(
                            new ItemStack(Golemancy.BELL.get()), stranger, w) && w.isAlive(),
                    "water upgrade: stranger cannot take it with a bell");
            // Set to stay so it does not follow the player and skew later checks.
            w.stay(true);

            // The staying upgrade-5 trunk gets three motionless 2-apple stacks, 2 blocks south at
            // x offsets +1.5, 0 and −1.5, so 6 apples are expected.
            TravelingTrunk e = spawn(p, trunkWith(5, null), BASE.offset(-26, -1, 5));
            e.stay(true);
            for (int i = 0; i < 3; ++i) {
                var it = new ItemEntity(level,
                        e.getX() + 1.5 - i * 1.5, e.getY() + 0.3, e.getZ() + 2,
                        new ItemStack(Items.APPLE, 2));
                it.setDeltaMovement(Vec3.ZERO);
                level.addFreshEntity(it);
            }
            guard = e;

            // The husk has no AI and is persistent, so it neither wanders nor despawns before tick
            // 480; it stands 3 blocks east of the current trunk.
            husk = EntityType.HUSK.create(level);
            husk.moveTo(trunk.getX() + 3, trunk.getY(), trunk.getZ(), 0, 0);
            husk.setNoAi(true);
            husk.setPersistenceRequired();
            level.addFreshEntity(husk);
            huskStart = husk.getHealth();

            // Places the upgrade-2 trunk one block west of the current trunk's X, at the anchor's
            // z + 2.
            TravelingTrunk f = spawn(p, trunkWith(2, null),
                    BASE.offset(trunk.blockPosition().getX() - BASE.getX() - 1, -1, 2));
            // Marks the husk as the player's attacker, which is what the defending trunk must
            // react to.
            p.setLastHurtByMob(husk);
            // The previous trunk is not discarded; it still follows, since stay was cleared at
            // tick 320.
            trunk = f;
        });
        if (ticks == 480) server.execute(() -> {
            int apples = 0;
            // Sums apples across every slot, because pickups may spread over several stacks.
            for (int i = 0; i < guard.slots(); ++i)
                if (guard.inventory.getItem(i).is(Items.APPLE))
                    apples += guard.inventory.getItem(i).getCount();
            check(apples == 6, "entropy upgrade pulls in and swallows nearby items apples=" + apples);

            // Either lower health or a dead husk counts as an attack.
            check(husk.getHealth() < huskStart || !husk.isAlive(),
                    "fire upgrade: trunk attacks whoever hurt its owner hp " + huskStart
                            + " -> " + husk.getHealth());
            check(trunk.anger() > 0 || !husk.isAlive(), "angry while defending");
        });
        if (ticks == 485) LiquidDeathAudit.shot(mc, "trunk-angry.png");

        if (ticks == 500) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            ServerLevel level = p.serverLevel();
            husk.discard();
            // Upgrade 4, which the messages call order, must keep contents inside the dropped item
            // instead of spilling them.
            TravelingTrunk o = spawn(p, trunkWith(4, null), BASE.offset(-20, -1, -5));
            o.inventory.setItem(0, new ItemStack(Items.EMERALD, 7));
            o.setCustomName(Component.literal("Багаж"));

            var bell = new ItemStack(Golemancy.BELL.get());
            check(((Golemancy.Bell) bell.getItem()).onLeftClickEntity(bell, p, o) && o.isRemoved(),
                    "bell retrieves the trunk");
            // Searches drops within 2 blocks of the retrieved trunk; orElseThrow fails the step if
            // no spawner item dropped.
            var drops = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(o.blockPosition()).inflate(2));
            ItemStack spawner = drops.stream()
                    .filter(e -> e.getItem().is(TravelingTrunk.ITEM.get()))
                    .findFirst().orElseThrow().getItem();
            check(drops.stream().noneMatch(e -> e.getItem().is(Items.EMERALD))
                            && NoteData.tag(spawner).contains("inventory")
                            && spawner.getHoverName().getString().equals("Багаж"),
                    "order upgrade: item keeps name, upgrade and contents");
            // The drops are discarded so they are not picked up or counted by later searches.
            drops.forEach(Entity::discard);

            TravelingTrunk again = spawn(p, spawner.copy(), BASE.offset(-20, -1, -5));
            check(again.upgrade() == 4 && again.inventory.getItem(0).getCount() == 7,
                    "re-placed trunk restores contents");

            // A trunk without upgrade must instead drop its 4 gold ingots loose.
            TravelingTrunk plain = spawn(p, new ItemStack(TravelingTrunk.ITEM.get()),
                    BASE.offset(-16, -1, -5));
            plain.inventory.setItem(3, new ItemStack(Items.GOLD_INGOT, 4));
            ((Golemancy.Bell) bell.getItem()).onLeftClickEntity(bell, p, plain);
            check(level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(plain.blockPosition()).inflate(2)).stream()
                            .anyMatch(e -> e.getItem().is(Items.GOLD_INGOT)
                                    && e.getItem().getCount() == 4),
                    "plain trunk spills its contents when retrieved");

            // Leaves exactly two following trunks for the Nether: the first trunk and the
            // upgrade-2 trunk; w, e and again all stay.
            again.stay(true);
            trunk.stay(false);
            // Creative flight keeps the player alive and in place at y 100 in the Nether.
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            ServerLevel nether = server.getLevel(Level.NETHER);
            p.teleportTo(nether, 8.5, 100, 8.5, 0, 0);
        });
        if (ticks == 560) server.execute(() -> {
            ServerPlayer p = pl(server, id);
            ServerLevel nether = server.getLevel(Level.NETHER);
            List<TravelingTrunk> there = nether.getEntitiesOfClass(TravelingTrunk.class,
                    new AABB(p.blockPosition()).inflate(8));
            // Discards the trunks found and returns the player before checking, because a failed
            // check throws and would skip this cleanup.
            there.forEach(Entity::discard);
            p.teleportTo(server.overworld(), BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 3.5, 0, 20);
            p.setGameMode(GameType.SURVIVAL);
            check(!there.isEmpty(), "following trunk travels with its owner to the Nether");
            check(there.stream().noneMatch(TravelingTrunk::stay) && there.size() == 2,
                    "only the two following trunks crossed; staying ones remained " + there.size());
        });

        if (ticks == 600) {
            BakedModel model = mc.getItemRenderer().getModel(
                    new ItemStack(TravelingTrunk.ITEM.get()), mc.level, mc.player, 0);
            check(model != mc.getModelManager().getMissingModel(), "trunk spawner item model");
            // Each of the four display contexts must scale the model by at most 1 on every axis.
            for (ItemDisplayContext c : List.of(ItemDisplayContext.GUI, ItemDisplayContext.GROUND,
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
                Vector3f sc = model.getTransforms().getTransform(c).scale;
                check(sc.x <= 1 && sc.y <= 1 && sc.z <= 1, "bounded item scale " + c);
            }
            // Prepares an item in hand and a floating, unpickable dropped spawner for the next
            // screenshots; broadcastChanges syncs the inventory to the client.
            server.execute(() -> {
                ServerPlayer p = pl(server, id);
                p.getInventory().clearContent();
                p.getInventory().setItem(0, new ItemStack(TravelingTrunk.ITEM.get()));
                p.getInventory().selected = 0;
                var drop = new ItemEntity(p.level(),
                        p.getX(), p.getY() + 0.3, p.getZ() + 2,
                        new ItemStack(TravelingTrunk.ITEM.get()));
                drop.setDeltaMovement(Vec3.ZERO);
                drop.setNoGravity(true);
                drop.setNeverPickUp();
                p.level().addFreshEntity(drop);
                p.containerMenu.broadcastChanges();
            });
        }
        if (ticks == 620) LiquidDeathAudit.shot(mc, "trunk-item-hand.png");
        if (ticks == 625) mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 640) {
            LiquidDeathAudit.shot(mc, "trunk-item-inventory.png");
            mc.setScreen(null);
            // This is the last step, so the exception is caught; otherwise it would skip the
            // summary and mc.stop.
            try {
                check(TrunkClient.rendered > 0, "trunk entities rendered");
            } catch (IllegalStateException e) {
                // The message is already kept in failed and reported by the summary below.
            }
            System.out.println(failed == null ? "TC4_TRUNK ALL PASS" : "TC4_TRUNK FAILED " + failed);
            mc.stop();
        }
    }

    /**
     * Returns a spawner stack whose tag holds only an "upgrade" byte, written through
     * Golemancy.tag; values above 127 would wrap when cast.
     */
    static ItemStack trunkWith(int upgrade, String name) {
        ItemStack stack = new ItemStack(TravelingTrunk.ITEM.get());
        CompoundTag tag = new CompoundTag();
        tag.putByte("upgrade", (byte) upgrade);
        Golemancy.tag(stack, tag);
        return stack;
    }
}
