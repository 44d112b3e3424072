/*
 * Drives a scripted client-side check of the sinister stone by counting client ticks and handing
 * server-side work to the integrated server thread. At tick 80 the server resets the player,
 * clears an arena, places a dark aura node, checks the recipe and warp, and faces the player
 * toward the node with the stone in hand. At tick 155 the client checks discovery and cone logic,
 * then the server builds a wall. Later ticks check detection, textures and the book page and take
 * screenshots, and tick 205 quits. Any failed check throws and halts the script.
 */
package dev.dalmetec.tc4modern;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;

// Self-test of the sinister stone: recipe, warp, dark-node cone detection, held model and book page.
// Runs only when the tc4modern.sinStoneAuditOnly system property is set.
@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
final class SinisterStoneAudit {
    /**
     * Node position; prepare clears and floors the area around it, and all cone geometry is
     * measured from it.
     */
    static final BlockPos POS = FocalAudit.BASE.offset(56, 3, 64);
    /**
     * Counts only ticks where a player and level exist, so the schedule below starts once the
     * world is joined.
     */
    static int ticks;
    /**
     * Written on the server thread at the end of prepare and read on the client thread in
     * checkClient, hence volatile.
     */
    static volatile boolean prepared;

    /**
     * Prints a PASS line on success; otherwise the thrown exception leaves the tick handler or
     * server task, so later steps never run.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_SINSTONE FAIL " + message);
        System.out.println("TC4_SINSTONE PASS " + message);
    }

    /**
     * Runs on the server thread; creative flight stops the player from falling out of the spot it
     * is teleported to.
     */
    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.removeAllEffects();
        player.getInventory().clearContent();
        // Grants every registered research key so that research-gated recipes and book pages are
        // available.
        for (ResearchCategoryList cat : ResearchCategories.researchCategories.values())
            for (ResearchItem r : cat.research.values())
                DevCommands.grant(player.getPersistentData(), r.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        // Clear the test area above a stone floor.
        for (int x = -4; x <= 4; x++)
            for (int z = -7; z <= 4; z++)
                for (int y = -3; y <= 3; y++)
                    level.setBlock(POS.offset(x, y, z), y == -3 ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(POS, TC4Modern.AURA_NODE.get().defaultBlockState(), 3);
        // The cast assumes the aura node block just placed created an AuraNodeEntity at POS.
        AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(POS);
        node.nodeType = NodeType.DARK;
        // Air is added to both the base and current aspect lists so the node holds a nonzero
        // reservoir of 20.
        node.reservoir.aspectsBase.add(Aspect.AIR, 20);
        node.reservoir.aspects.add(Aspect.AIR, 20);
        node.changed();

        InfusionItemRecipes.Recipe r = InfusionItemRecipes.all().stream().filter(v -> v.key().equals("SinStone")).findFirst().orElseThrow();
        List<ItemStack> components = r.components().stream().map(c -> new ItemStack(c.get())).toList();
        // Matching must return this recipe when SINSTONE is known and null with no research, which
        // proves the research gate.
        check(r.central().get() == Items.FLINT && r.aspects().visSize() == 32 && r.instability() == 5
            && InfusionItemRecipes.match(components, new ItemStack(Items.FLINT), Set.of("SINSTONE")) == r
            && InfusionItemRecipes.match(components, new ItemStack(Items.FLINT), Set.of()) == null,
            "original flint infusion and research gate");
        check(WarpGear.contribution(new ItemStack(SinisterStone.ITEM.get()), player) == 1,
            "held stone contributes original1warp");
        // Feet at POS.y - 1.12 plus the standing eye height of 1.62 puts the eye at POS.y + 0.5,
        // level with the node centre; yaw 0 faces +z, toward the node 5 blocks away.
        player.connection.teleport(POS.getX() + 0.5, POS.getY() - 1.12, POS.getZ() - 5, 0, 0);
        player.getInventory().setItem(0, new ItemStack(SinisterStone.ITEM.get()));
        player.getInventory().selected = 0;
        prepared = true;
    }

    /**
     * Runs on the client thread; every step restores what it changes so that later ticks see the
     * real node cache and rotation.
     */
    static void checkClient(Minecraft mc) {
        check(prepared, "server setup complete");
        // The entry can only come from the nodeSeen hook installed in SinisterStoneClient.setup,
        // because nothing here has touched NODES yet.
        check(SinisterStoneClient.NODES.containsKey(new SinisterStoneClient.Node(mc.level.dimension(), POS)),
            "natural dark-node50tick discovery reaches stone cache");
        LocalPlayer player = mc.player;
        float old = player.getYRot(), pitch = player.getXRot();
        player.setYRot(0);
        player.setXRot(0);
        SinisterStoneClient.update(player);
        check(SinisterStoneClient.active, "look toward dark node activates stone");
        player.setYRot(180);
        SinisterStoneClient.update(player);
        check(!SinisterStoneClient.active, "look away deactivates stone");
        player.setYRot(0);
        // Facing +z from an integer z, the block 255 south has its centre 255.5 ahead (under 256)
        // and the one 257 south is 257.5 ahead, so only the first is inside the cone.
        check(SinisterStoneClient.withinCone(player, player.blockPosition().south(255).above())
            && !SinisterStoneClient.withinCone(player, player.blockPosition().south(257).above()),
            "original cone capped at256projected blocks");
        player.setYRot(30);
        // A yaw of 30 degrees is about 0.52 rad off the node's direction, beyond the 0.33 rad
        // half-angle.
        check(!SinisterStoneClient.withinCone(player, POS), "outside original.33radian half-aperture excluded");
        player.setYRot(0);
        // Snapshot taken so that the synthetic entries below can be swapped back for the real
        // cache.
        HashMap<SinisterStoneClient.Node, Long> saved = new HashMap<>(SinisterStoneClient.NODES);
        SinisterStoneClient.NODES.clear();
        SinisterStoneClient.NODES.put(new SinisterStoneClient.Node(Level.NETHER, POS), System.currentTimeMillis());
        SinisterStoneClient.update(player);
        check(!SinisterStoneClient.active, "other dimension ignored");
        SinisterStoneClient.NODES.clear();
        // 11,000 ms old passes the 10,000 ms expiry, yet update still runs the cone test on it
        // before removing it, so the stone is active and the map is empty afterwards.
        SinisterStoneClient.NODES.put(new SinisterStoneClient.Node(mc.level.dimension(), POS), System.currentTimeMillis() - 11_000);
        SinisterStoneClient.update(player);
        check(SinisterStoneClient.active && SinisterStoneClient.NODES.isEmpty(), "original expired node still activates during cleanup frame");
        SinisterStoneClient.update(player);
        check(!SinisterStoneClient.active, "expired cached node disappears next frame");
        SinisterStoneClient.NODES.putAll(saved);
        player.setYRot(old);
        player.setXRot(pitch);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (!Boolean.getBoolean("tc4modern.sinStoneAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The player is looked up by UUID on the server thread, since the client player object is
        // not the server's.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 155) {
            // Re-selects slot 0 on the client, the slot where prepare put the stone.
            mc.player.getInventory().selected = 0;
            checkClient(mc);
            server.execute(() -> {
                ServerLevel level = server.overworld();
                // Builds a 3x3 stone wall at z-2, between the player at z-5 and the node at z 0.
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        level.setBlock(POS.offset(x, y, -2), Blocks.STONE.defaultBlockState(), 3);
            });
        }
        if (ticks == 170) {
            // Detection is purely geometric against the cached map, so the wall cannot block it.
            SinisterStoneClient.update(mc.player);
            check(SinisterStoneClient.active, "original detection passes through opaque wall");
            // Resolving the held stack's model applies the item overrides, which read the "active"
            // property registered in SinisterStoneClient.
            BakedModel model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
            check(model.getQuads(null, null, RandomSource.create()).stream().anyMatch(quad
                -> quad.getSprite().contents().name().getPath().equals("items/sinister_stone_active")),
                "actual held item resolves active texture");
            LiquidDeathAudit.shot(mc, "sinister-stone-active.png");
            server.execute(() -> {
                ServerPlayer serverPlayer = server.getPlayerList().getPlayer(id);
                // Yaw 180 turns the player to face -z, away from the node.
                serverPlayer.connection.teleport(serverPlayer.getX(), serverPlayer.getY(),
                    serverPlayer.getZ(), 180, 0);
            });
        }
        if (ticks == 185) {
            SinisterStoneClient.update(mc.player);
            check(!SinisterStoneClient.active, "turned player sees inactive stone");
            LiquidDeathAudit.shot(mc, "sinister-stone-inactive.png");
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv),
                inv, Component.empty());
            // Opens the SINSTONE entry at page 0; the screenshot waits 10 ticks so the screen has
            // rendered.
            book.auditOpen(ResearchCategories.getResearch("SINSTONE"), 0);
            mc.setScreen(book);
        }
        if (ticks == 195) LiquidDeathAudit.shot(mc, "sinister-stone-book.png");
        if (ticks == 205) mc.stop();
    }
}
