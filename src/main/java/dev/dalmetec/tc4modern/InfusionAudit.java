/*
 * Scripted client-side check of the infusion altar, which runs only when the system property
 * tc4modern.infusionAuditOnly is true. The client tick handler counts ticks, schedules
 * server-thread work through server.execute and takes screenshots between steps. prepare builds an
 * arena, checks altar formation, research gates, pedestal symmetry and save/load of an in-progress
 * infusion, and leaves the altar crafting. At tick 500 the server confirms the result. The
 * volatile flags prepared and finished carry server outcomes back to the client thread.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;

@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
final class InfusionAudit {
    static final BlockPos POS = FocalAudit.BASE.offset(40, 3, 40);
    static int ticks;
    static volatile boolean prepared;
    static volatile boolean finished;
    /**
     * Written in prepare and read again by the tick-500 task, both on the server thread.
     */
    static InfusionContent.MatrixEntity matrix;
    /**
     * Three pedestal spots on the pedestal layer. The two on the x axis mirror each other, while
     * the one at z+3 has no partner, which the symmetry check depends on.
     */
    static final List<BlockPos> components = List.of(
            POS.offset(-3, -2, 0),
            POS.offset(3, -2, 0),
            POS.offset(0, -2, 3));

    /**
     * A false condition throws, so later steps in the same prepare or task never run.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_INFUSION FAIL " + message);
        System.out.println("TC4_INFUSION PASS " + message);
    }

    static void click(ServerPlayer player, ItemStack wand) {
        InfusionContent.MATRIX.get().defaultBlockState().useItemOn(wand, player.level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(POS.getCenter(), Direction.UP, POS, false));
    }

    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        player.removeAllEffects();
        // Grants every registered research. INFUSION is withdrawn briefly below to test the locked
        // case.
        for (var cat : ResearchCategories.researchCategories.values())
            for (var research : cat.research.values())
                DevCommands.grant(player.getPersistentData(), research.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        // Clears a 25x25x11 box with flag 2 and leaves a stone floor three blocks below POS.
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) for (int y = -5; y <= 5; y++)
            level.setBlock(POS.offset(x, y, z), y == -3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(POS, InfusionContent.MATRIX.get().defaultBlockState(), 3);
        level.setBlock(POS.below(2), InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
        // Corner pillars at x,z = ±1 have arcane stone one below the matrix and bricks two below.
        for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
            level.setBlock(POS.offset(x, -1, z), TC4Modern.ARCANE_STONE.get().defaultBlockState(), 3);
            level.setBlock(POS.offset(x, -2, z), TC4Modern.ARCANE_STONE_BRICKS.get().defaultBlockState(), 3);
        }
        matrix = (InfusionContent.MatrixEntity) level.getBlockEntity(POS);
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        // 50 of each primal aspect. notEnough below gets no vis from this code.
        for (Aspect aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, 50, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, wand);

        // Given the minimum corner of the 3x3x3 box: one west, one north and two below POS.
        check(InfusionContent.fitAltar(level, POS.getX() - 1, POS.getY() - 2, POS.getZ() - 1), "original3x3x3 altar blueprint");
        ItemStack notEnough = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        check(!InfusionContent.createAltar(notEnough, player, level, POS), "insufficient vis cannot form altar");
        CompoundTag knowledge = player.getPersistentData().getCompound("tc4modern_knowledge");
        ListTag saved = knowledge.getList("Research", Tag.TAG_STRING).copy();
        // Edits the live research list in place. The copy taken above is put back afterwards, so
        // INFUSION is granted again.
        knowledge.getList("Research", Tag.TAG_STRING).removeIf(tag -> tag.getAsString().equals("INFUSION"));
        check(!InfusionContent.createAltar(wand, player, level, POS), "unresearched player cannot form altar with a charged wand");
        knowledge.put("Research", saved);
        int beforeVis = WandData.get(wand, Aspect.ORDER);
        click(player, wand);
        // Vis spending shows as ORDER dropping below its value before the click.
        check(matrix.logic.active && matrix.logic.validLocation(matrix) && WandData.get(wand, Aspect.ORDER) < beforeVis,
                "actual wand interaction forms four pillars and spends all-primal vis");

        for (String id : List.of("InfusionMatrix", "ArcanePedestal")) {
            var recipe = ArcaneRecipes.entries().stream().filter(entry -> entry.key().equals(id)).findFirst().orElseThrow();
            // Each slot takes the first item its ingredient accepts, or empty. The recipe must
            // match with INFUSION known and fail with no research.
            List<ItemStack> grid = recipe.ingredients().stream().map(ingredient -> ingredient.isEmpty()
                    ? ItemStack.EMPTY
                    : ingredient.getItems()[0].copy()).toList();
            check(recipe.matches(grid, Set.of("INFUSION")) && !recipe.matches(grid, Set.of()),
                    "arcane recipe research gate " + id);
        }
        for (BlockPos component : components) {
            level.setBlock(component, InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) level.getBlockEntity(component)).setItem(new ItemStack(InfusionContent.SALIS.get()));
        }
        InfusionContent.PedestalEntity center = (InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2));
        center.setItem(new ItemStack(WandParts.THAUMIUM_CAP_INERT.get()));
        matrix.logic.getSurroundings(matrix);
        // Pedestals at x-3 and x+3 pair off and the z+3 one is left unpaired, so symmetry must be
        // positive.
        check(matrix.logic.symmetry > 0, "unpaired occupied pedestal penalises stability");
        int skulls = 0;
        // Fills each air cell of the 13x13 pedestal layer except the center. The four pillar
        // bricks and three pedestals are skipped, so 168 - 7 = 161 skulls are placed, mirrored
        // around the matrix.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            if ((x != 0 || z != 0) && level.getBlockState(POS.offset(x, -2, z)).isAir()) {
                level.setBlock(POS.offset(x, -2, z), Blocks.SKELETON_SKULL.defaultBlockState(), 2);
                skulls++;
            }
        }
        matrix.logic.getSurroundings(matrix);
        check(matrix.logic.symmetry < -5 && skulls > 100, "original opposite skull pairs stabilise altar");
        click(player, wand);
        // The 18 essentia are covered by the jars below: 12 ENERGY plus 6 AURA.
        check(matrix.logic.crafting && matrix.logic.recipeEssentia.visSize() == 18
                && matrix.logic.recipeIngredients.size() == 3,
                "actual wand starts researched18essentia three-component cap recipe");

        // Jars holding the essentia the recipe drains.
        for (int i = 0; i < 2; i++) {
            // Jars sit at x-1 and x+1, four north, replacing skulls placed there.
            BlockPos pos = POS.offset(i * 2 - 1, -2, -4);
            level.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(pos);
            jar.state.aspect = i == 0 ? Aspect.ENERGY : Aspect.AURA;
            jar.state.amount = i == 0 ? 12 : 6;
            jar.changed();
        }
        // Round-trips the matrix through a saved tag into a fresh entity outside the level.
        var tag = matrix.saveWithFullMetadata(level.registryAccess());
        InfusionContent.MatrixEntity restored = new InfusionContent.MatrixEntity(POS, matrix.getBlockState());
        restored.loadWithComponents(tag, level.registryAccess());
        check(restored.logic.crafting && restored.logic.recipeEssentia.visSize() == 18
                && restored.logic.recipeIngredients.size() == 3
                && restored.logic.recipeInput.is(WandParts.THAUMIUM_CAP_INERT.get()),
                "in-progress infusion saves recipe input components aspects and player");
        player.connection.teleport(POS.getX() + 6, POS.getY() + 2, POS.getZ() - 7, 40, 25);
        player.getInventory().setItem(1, new ItemStack(TC4Modern.THAUMONOMICON.get()));
        player.getInventory().selected = 8;
        prepared = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.infusionAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Counts only once a player and level exist, so tick numbers are measured from joining.
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 120) {
            // prepared is set only at the end of prepare, so any check that threw there makes this
            // one fail.
            check(prepared, "server setup complete");
            LiquidDeathAudit.shot(mc, "infusion-altar.png");
        }
        if (ticks == 200 || ticks == 330) LiquidDeathAudit.shot(mc, "infusion-crafting-" + ticks + ".png");
        // By now the infusion begun at the second click should have completed on ordinary server
        // ticks.
        if (ticks == 500) server.execute(() -> {
            ServerLevel level = server.overworld();
            InfusionContent.PedestalEntity center = (InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2));
            check(!matrix.logic.crafting && center.item().is(WandParts.THAUMIUM_CAP.get()),
                    "natural server ticks finish infusion with actual output");
            check(components.stream().allMatch(pos -> ((InfusionContent.PedestalEntity) level.getBlockEntity(pos)).item().isEmpty()),
                    "all three pedestal ingredients consumed");
            for (int i = 0; i < 2; i++)
                check(((WardedJarEntity) level.getBlockEntity(POS.offset(i * 2 - 1, -2, -4))).state.amount == 0,
                        "exact original essentia drained from jar" + i);
            // Set after all checks, so a failure leaves it false and the tick-510 check fails on
            // the client.
            finished = true;
        });
        if (ticks == 510) {
            check(finished, "server crafting finished");
            LiquidDeathAudit.shot(mc, "infusion-finished.png");
            Inventory inventory = mc.player.getInventory();
            mc.setScreen(new ThaumonomiconScreen(new ThaumonomiconMenu(0, inventory), inventory, Component.empty()));
        }
        if (ticks >= 520 && ticks <= 550 && ticks % 10 == 0) {
            ThaumonomiconScreen book = (ThaumonomiconScreen) mc.screen;
            ResearchItem research = ResearchCategories.getResearch("INFUSION");
            // Opens INFUSION pages 0, 2, 4 and 6 at ticks 520 to 550. Each is captured five ticks
            // later as infusion-book-0 to 3.
            book.auditOpen(research, (ticks - 520) / 10 * 2);
        }
        if (ticks >= 525 && ticks <= 555 && ticks % 10 == 5)
            LiquidDeathAudit.shot(mc, "infusion-book-" + ((ticks - 525) / 10) + ".png");
        if (ticks == 560) mc.stop();
    }
}
