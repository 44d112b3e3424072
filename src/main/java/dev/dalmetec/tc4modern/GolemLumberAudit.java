/*
 * Runs a client-side end-to-end test of the lumberjack golem, active only when the system property
 * tc4modern.golemLumberAuditOnly is true. A client tick counter schedules every step: at tick 40
 * the server thread builds a test site around BASE and spawns the golem, ticks 160 to 220 inspect
 * the core item models and the inventory screen, tick 1800 checks on the server thread which
 * blocks were cut and how many logs dropped, and tick 1820 confirms those checks ran and stops the
 * client. Each check prints a PASS line or throws.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemLumberAudit {
    static final BlockPos BASE = new BlockPos(230, 121, -90);
    /**
     * TREE is the trunk base three blocks east of BASE; FAR is a lone log nine blocks east that
     * the checks expect to stay uncut.
     */
    static final BlockPos TREE = BASE.offset(3, 0, 0);
    static final BlockPos FAR = BASE.offset(9, 0, 0);
    /**
     * Used by setup and the tick-1800 check, both of which run on the server thread.
     */
    static StrawGolem golem;
    static int ticks;
    /**
     * Written on the server thread and read on the client thread at tick 1820.
     */
    static volatile boolean done;
    static int drops;

    static void check(boolean b, String s) {
        if (!b)
            throw new IllegalStateException("TC4_LUMBER FAIL " + s);
        System.out.println("TC4_LUMBER PASS " + s);
    }

    static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.CREATIVE);
        p.getInventory().clearContent();
        p.connection.teleport(BASE.getX() + 6.0, BASE.getY() + 3.0, BASE.getZ() - 7.0, 40F, 20F);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        l.setDayTime(6000);
        // Random ticking and mob spawning are turned off so the built layout and the entity box
        // stay as placed.
        l.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, l.getServer());
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(25), e -> !(e instanceof Player))
                .forEach(Entity::discard);
        // Clears x from -8 to 13, z from -8 to 8 and y from 0 to 11 to air over a stone floor at y
        // = -1.
        for (int x = -8; x < 14; x++)
            for (int z = -8; z < 9; z++)
                for (int y = -1; y < 12; y++)
                    l.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        // Item entities are cleared again so the final drop count starts from zero.
        l.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(25))
                .forEach(Entity::discard);
        for (int y = 0; y < 8; y++)
            l.setBlock(TREE.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
        // The oak branch at height 7 is the furthest oak log; the birch log beside it marks a
        // species boundary.
        l.setBlock(TREE.above(7).east(), Blocks.OAK_LOG.defaultBlockState(), 3);
        l.setBlock(TREE.above(7).east(2), Blocks.BIRCH_LOG.defaultBlockState(), 3);
        l.setBlock(FAR, Blocks.OAK_LOG.defaultBlockState(), 3);
        l.setBlock(BASE.offset(-3, 0, 0), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        l.setBlock(TREE.above(8), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 3);
        // The search from TREE must stop at the oak branch and never reach the birch log.
        check(ElementalTools.furthest(l, TREE, Blocks.OAK_LOG).equals(TREE.above(7).east()),
                "original furthest log search and species boundary");

        golem = GolemHarvestAudit.golem(p, GolemMaterial.IRON, BASE, 7);
        golem.owner = p.getUUID();
        golem.paused = true;
        CompoundTag tag = new CompoundTag();
        // Save data goes through a fresh entity to show the core survives a reload.
        golem.addAdditionalSaveData(tag);
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), l);
        copy.readAdditionalSaveData(tag);
        check(copy.core() == 7, "lumber core saves and restores");
        check(!new GolemLumberGoal(golem).canUse(), "paused lumberjack does not work");
        golem.paused = false;
        InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.all().stream()
                .filter(r -> r.key().equals("CoreLumber")).findFirst().orElseThrow();
        // Expects instability 2, the harvest core as centre item, 48 vis and four components.
        check(recipe.instability() == 2 && recipe.central().get() == Golemancy.HARVEST.get()
                && recipe.aspects().visSize() == 48 && recipe.components().size() == 4,
                "original lumber infusion ingredients and aspects");

        p.getInventory().setItem(0, new ItemStack(Golemancy.LUMBER.get()));
        p.getInventory().setItem(1, new ItemStack(Golemancy.GUARD.get()));
        p.getInventory().setItem(2, new ItemStack(Golemancy.BUTCHER.get()));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.LUMBER.get()));
        p.containerMenu.broadcastChanges();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemLumberAuditOnly"))
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return;
        ticks++;
        // A player who died in an earlier run is respawned before setup at tick 40.
        if (ticks == 10 && mc.player.isDeadOrDying())
            mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 40)
            server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        if (ticks == 160) {
            for (Item item : List.of(Golemancy.LUMBER.get(), Golemancy.GUARD.get(), Golemancy.BUTCHER.get())) {
                BakedModel model = mc.getItemRenderer().getModel(new ItemStack(item), mc.level, mc.player, 0);
                // Each of the three core items must have a flat model whose first-person scale is
                // at most 1 on every axis.
                check(!model.isGui3d(), "flat inventory model " + item);
                Vector3f hand = model.getTransforms().getTransform(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND).scale;
                check(hand.x <= 1F && hand.y <= 1F && hand.z <= 1F, "hand scale bounded " + item);
            }
            LiquidDeathAudit.shot(mc, "golem-lumber-hand.png");
        }
        if (ticks == 200)
            mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 220) {
            LiquidDeathAudit.shot(mc, "golem-core-inventory.png");
            mc.player.closeContainer();
        }
        if (ticks == 1800)
            server.execute(() -> {
                Level l = golem.level();
                for (int y = 0; y < 8; y++)
                    check(l.isEmptyBlock(TREE.above(y)), "harvested trunk height " + y);
                check(l.isEmptyBlock(TREE.above(7).east()), "harvested high branch");
                check(l.getBlockState(TREE.above(7).east(2)).is(Blocks.BIRCH_LOG),
                        "different-species high branch untouched");
                check(l.getBlockState(FAR).is(Blocks.OAK_LOG), "out of search range untouched");
                check(l.getBlockState(BASE.offset(-3, 0, 0)).is(Blocks.OAK_PLANKS), "planks untouched");
                check(l.getBlockState(TREE.above(8)).is(Blocks.OAK_LEAVES), "leaves not directly harvested");
                drops = l.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(25)).stream()
                        .filter(e -> e.getItem().is(Items.OAK_LOG))
                        .mapToInt(e -> e.getItem().getCount()).sum();
                // Eight trunk logs plus the one oak branch give 9 oak logs; any more would mean
                // drops were duplicated.
                check(drops == 9, "nine actual log drops, no duplication");
                // The lumberjack must leave drops on the ground rather than pick them up.
                check(golem.carried().isEmpty(), "lumberjack leaves drops for gatherer");
                done = true;
            });
        if (ticks == 1820) {
            // Twenty ticks after the server checks were queued, done must be true or the run
            // fails.
            check(done, "server lumber checks completed");
            LiquidDeathAudit.shot(mc, "golem-lumber-finished.png");
            System.out.println("TC4_LUMBER ALL PASS");
            mc.stop();
        }
    }
}
