/*
 * Runs a one-shot server-side self test when the JVM system property tc4modern.basicsAudit is
 * true. After the server starts, it builds fixtures in the overworld around (0, 100, 0) and uses a
 * fake player to drive the research table, arcane recipes, clusters, node jars, books,
 * enchantments, aura nodes and Pech mobs. Each step's outcome is checked with require. A failed
 * require throws AssertionError, which passes through the catch untouched; other exceptions, such
 * as a failed cast or the report write, are rethrown as IllegalStateException. Whether the checks
 * pass or fail, the finally block halts the server.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.events.CommandThaumcraft;

/** Server-side end-to-end checks of the BASICS systems, run when tc4modern.basicsAudit is set. */
@EventBusSubscriber(modid = "tc4modern")
public final class BasicsServerAudit {
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a JVM system property such as -Dtc4modern.basicsAudit=true, not
        // a config file. If the property is absent or holds any text other than true, the result
        // is false and the audit is skipped.
        if (!Boolean.getBoolean("tc4modern.basicsAudit")) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        // The fake player is the acting user for every step below: placing blocks, opening menus,
        // breaking blocks and being attacked. Its persistent data holds the granted research, the
        // knowledge points and the warp that the checks read back.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("ced66a77-4cfa-4368-80a8-415ca9d1707d"), "TC4BasicsAudit"));
        // Fixtures are laid out relative to origin. The player starts here and is later moved next
        // to the node it breaks and the Pech whose menu it opens.
        BlockPos origin = new BlockPos(0, 100, 0);
        player.setPos(0.0, 100.0, 0.0);
        try {
            // Research data is initialised before the category lookup. The check expects exactly
            // 19 BASICS entries and no registered ADVDECONSTRUCTOR entry.
            ConfigResearchData.init();
            require(ResearchCategories.researchCategories.get("BASICS").research.size() == 19
                    && ResearchCategories.getResearch("ADVDECONSTRUCTOR") == null,
                    "19 original BASICS entries");

            // The spawn cell is cleared and stone is put under it. The hit result targets the UP
            // face of that stone, so the placement lands in spawnPos.
            BlockPos spawnPos = origin.offset(12, 0, 0);
            level.setBlock(spawnPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(spawnPos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack nodeItem = new ItemStack(TC4Modern.AURA_NODE_ITEM.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, nodeItem);
            var place = new net.minecraft.world.item.context.BlockPlaceContext(player,
                    InteractionHand.MAIN_HAND, nodeItem, new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(spawnPos.below()), net.minecraft.core.Direction.UP,
                    spawnPos.below(), false));
            // consumesAction is true only when the placement went through.
            require(TC4Modern.AURA_NODE_ITEM.get().place(place).consumesAction(), "Node item placement");
            // The new node must report a visSize of 240 in both its current and its base aspect
            // lists.
            require(level.getBlockEntity(spawnPos) instanceof AuraNodeEntity spawned
                    && spawned.reservoir.aspects.visSize() == 240
                    && spawned.reservoir.aspectsBase.visSize() == 240, "Placed node has six40vis primals and base reservoir");

            // The deconstructor's pending aspect and timer are reset so the 40-tick count below
            // starts from a known state.
            BlockPos tablePos = origin;
            level.setBlock(tablePos, BasicsContent.DECONSTRUCTOR.get().defaultBlockState(), Block.UPDATE_ALL);
            DeconstructorEntity table = (DeconstructorEntity) level.getBlockEntity(tablePos);
            table.state.aspect = null;
            table.state.breaktime = 0;
            // Two bookshelves go in: one should be consumed, and the one left proves that nothing
            // more is processed while a result is pending.
            table.setItem(0, new ItemStack(Items.BOOKSHELF, 2));
            for (int i = 0; i < 40; i++) {
                // The state tick is driven directly with a fixed MIND 80 aspect list, a function
                // that returns 0 for any bound, and a callback that removes one item. After 40
                // calls, one bookshelf must be gone and an aspect chosen.
                table.state.tick(new AspectList().add(Aspect.MIND, 80), bound -> 0, () -> table.removeItem(0, 1));
            }
            require(table.getItem(0).getCount() == 1 && table.state.aspect != null,
                    "Deconstructor consumes one at tick40: count=" + table.getItem(0).getCount()
                            + " time=" + table.state.breaktime + " aspect=" + table.state.aspect);
            // The chosen aspect is kept so persistence and claiming can be compared against it by
            // identity.
            Aspect pending = table.state.aspect;
            // Eighty real block-entity ticks, twice the 40 that consumed the first item, must
            // leave the second bookshelf untouched while the aspect is unclaimed.
            for (int i = 0; i < 80; i++) {
                DeconstructorEntity.tick(level, tablePos, table.getBlockState(), table);
            }
            require(table.getItem(0).getCount() == 1, "Pending result blocks processing");
            // The table is round-tripped through saveWithoutMetadata and loadWithComponents into a
            // fresh entity. The same Aspect instance, a count of 1 and a zero timer must survive.
            CompoundTag saved = table.saveWithoutMetadata(level.registryAccess());
            DeconstructorEntity restored = new DeconstructorEntity(tablePos, table.getBlockState());
            restored.loadWithComponents(saved, level.registryAccess());
            require(restored.state.aspect == pending && restored.getItem(0).getCount() == 1 && restored.state.breaktime == 0,
                    "Table persistence");
            // The menu is built on the original table. Button 1 must claim the pending aspect and
            // give exactly one point for pending's tag, and a second click must then return false.
            var menu = new DeconstructorMenu(1, player.getInventory(),
                    net.minecraft.world.inventory.ContainerLevelAccess.create(level, tablePos), table);
            require(menu.clickMenuButton(player, 1)
                    && ResearchKnowledge.points(player.getPersistentData(), pending.getTag()) == 1
                    && !menu.clickMenuButton(player, 1), "Claim exactly once");

            // Grid index is row*3 + column. The thaumometer sits top middle at index 1, and the
            // golden axe, table and golden pickaxe fill the middle row at indexes 3, 4 and 5.
            var grid = new java.util.ArrayList<ItemStack>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
            grid.set(1, new ItemStack(TC4Modern.THAUMOMETER.get()));
            grid.set(3, new ItemStack(Items.GOLDEN_AXE));
            grid.set(4, new ItemStack(TC4Modern.TABLE.get()));
            grid.set(5, new ItemStack(Items.GOLDEN_PICKAXE));
            // The same grid must match nothing with an empty research set. With DECONSTRUCTOR in
            // the set, it must yield the deconstructor block item.
            require(ArcaneRecipes.find(grid, java.util.Set.of()) == null
                            && ArcaneRecipes.find(grid, java.util.Set.of("DECONSTRUCTOR")).output()
                            .is(BasicsContent.DECONSTRUCTOR.get().asItem()),
                    "Arcane recipe research gate");

            // The seven clusters go in a row at x = 3..9 relative to origin, each on stone.
            // getDrops is called with no block entity, and the item counts are summed across
            // stacks to a total of 6.
            for (int i = 0; i < 7; i++) {
                var block = BasicsContent.CLUSTERS.get(i).get();
                BlockPos pos = origin.offset(3 + i, 0, 0);
                level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                java.util.List<ItemStack> loot = Block.getDrops(level.getBlockState(pos), level, pos, null);
                require(loot.stream().mapToInt(ItemStack::getCount).sum() == 6, "Cluster drops six shards " + i);
            }

            // NODEJAR is granted straight into persistent data before jar creation is tried; the
            // callback ignores each granted key.
            CommandThaumcraft.grantResearch(player.getPersistentData(), "NODEJAR", key -> {
            });
            ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("silverwood"));
            // The gold-capped silverwood wand is filled with every primal aspect up to its
            // capacity, so later vis costs can be paid.
            for (Aspect a : Aspect.getPrimalAspects()) WandData.add(wand, a, WandData.capacity(wand), true);
            BlockPos nodePos = origin.offset(0, 0, 5);
            level.setBlock(nodePos, TC4Modern.AURA_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
            AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(nodePos);
            // Current vis (AIR 27, FIRE 9) is set below the base (AIR 40, FIRE 20). The release
            // check can then tell whether current or base amounts become the new base.
            node.reservoir.aspects = new AspectList().add(Aspect.AIR, 27).add(Aspect.FIRE, 9);
            node.reservoir.aspectsBase = new AspectList().add(Aspect.AIR, 40).add(Aspect.FIRE, 20);
            node.nodeType = thaumcraft.api.nodes.NodeType.PURE;
            node.reservoir.modifier = thaumcraft.api.nodes.NodeModifier.BRIGHT;
            String id = node.nodeId;
            // The loops cover the 3x3x4 box from y-1 to y+2 around the node, skipping the node's
            // own cell: 9*4 - 1 = 35 blocks. The top layer becomes oak slabs and the rest glass.
            for (int y = -1; y <= 2; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                if (x == 0 && y == 0 && z == 0) continue;
                level.setBlock(nodePos.offset(x, y, z), (y == 2 ? Blocks.OAK_SLAB : Blocks.GLASS).defaultBlockState(), Block.UPDATE_ALL);
            }
            require(NodeJarCreation.fits(level, nodePos), "Glass enclosure with TOP slab lid");
            ItemStack emptyWand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("silverwood"));
            // The click lands on the lid at nodePos.above(2). With an unfilled wand, creation must
            // fail and fits must still hold, showing that a failed capture leaves the structure as
            // it was.
            require(!NodeJarCreation.create(level, nodePos.above(2), player, emptyWand)
                            && NodeJarCreation.fits(level, nodePos), "Insufficient vis atomic");
            int vis = WandData.get(wand, Aspect.AIR);
            require(NodeJarCreation.create(level, nodePos.above(2), player, wand), "Capture from clicked lid");
            // The AIR cost is 7000 times the wand's crafting modifier for this player, truncated
            // to int. For example, a modifier of 0.9 would take 6300.
            require(WandData.get(wand, Aspect.AIR) == vis - (int) (7000f * WandData.craftingModifier(wand, player, Aspect.AIR)), "Original vis cost");
            NodeJarEntity jar = (NodeJarEntity) level.getBlockEntity(nodePos);
            // After capture, the node's cell holds a NodeJarEntity instead of an AuraNodeEntity,
            // and the jar's snapshot keeps the original nodeId.
            require(!(level.getBlockEntity(nodePos) instanceof AuraNodeEntity) && jar.snapshot.getString("nodeId").equals(id), "Sealed independent node");
            ItemStack jarItem = jar.item();
            require(NoteData.tag(jarItem).getString("nodeId").equals(id), "Jar item data");
            // Release puts an AuraNodeEntity back with the same id and PURE type. The captured
            // current amounts become the base, so AIR base is 27 rather than 40, and current FIRE
            // stays 9.
            jar.release();
            AuraNodeEntity free = (AuraNodeEntity) level.getBlockEntity(nodePos);
            require(free.nodeId.equals(id) && free.nodeType == thaumcraft.api.nodes.NodeType.PURE
                    && free.reservoir.aspectsBase.getAmount(Aspect.AIR) == 27
                    && free.reservoir.aspects.getAmount(Aspect.FIRE) == 9, "Release current vis becomes base");

            ItemStack rites = new ItemStack(BasicsContent.CRIMSON_RITES.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, rites);
            int warp = PlayerWarp.load(player).total();
            // The first read must complete CRIMSON and add 3 to the PlayerWarp total, with the
            // book's count still 1.
            rites.getItem().use(level, player, InteractionHand.MAIN_HAND);
            require(ResearchProgress.completed(player.getPersistentData()).contains("CRIMSON")
                    && PlayerWarp.load(player).total() == warp + 3 && rites.getCount() == 1, "Crimson reading +3 warp without consumption");
            // A second read must leave the warp total at the first read's value.
            rites.getItem().use(level, player, InteractionHand.MAIN_HAND);
            require(PlayerWarp.load(player).total() == warp + 3, "Crimson award once");

            ItemStack notes = new ItemStack(BasicsContent.FRAGMENT_NOTES.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, notes);
            // One use of the sealed notes must empty the stack.
            notes.getItem().use(level, player, InteractionHand.MAIN_HAND);
            require(notes.isEmpty(), "Sealed note consumed");

            // Enchantments come from the running server's registry, and getOrThrow fails if either
            // key is missing. Max levels must be 3 for haste and 2 for repair.
            net.minecraft.core.HolderLookup.RegistryLookup<net.minecraft.world.item.enchantment.Enchantment> ench =
                    level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> haste = ench.getOrThrow(BasicsEnchantments.HASTE);
            Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> repair = ench.getOrThrow(BasicsEnchantments.REPAIR);
            require(haste.value().getMaxLevel() == 3 && repair.value().getMaxLevel() == 2, "Enchantments loaded");
            // A thaumium pickaxe with repair level 2 and 10 damage must come back at 8 with the
            // filled wand in inventory slot 35, and repair must report true.
            ItemStack tool = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_pickaxe")));
            tool.enchant(repair, 2);
            tool.setDamageValue(10);
            player.getInventory().setItem(35, wand);
            require(BasicsEnchantments.repair(player, tool) && tool.getDamageValue() == 8, "Vis repair two durability");
            // areCompatible must be false for repair paired with vanilla Unbreaking.
            require(!net.minecraft.world.item.enchantment.Enchantment.areCompatible(repair, ench.getOrThrow(Enchantments.UNBREAKING)), "Repair excludes unbreaking");

            BlockPos airyPos = origin.offset(-6, 0, 0);
            level.setBlock(airyPos, TC4Modern.AURA_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
            AuraNodeEntity airy = (AuraNodeEntity) level.getBlockEntity(airyPos);
            // The node is given AIR 25 and FIRE 4 before being broken. The player stands 2 blocks
            // south of it and breaks it through its game-mode destroyBlock.
            airy.reservoir.aspects = new AspectList().add(Aspect.AIR, 25).add(Aspect.FIRE, 4);
            require(level.getBlockState(airyPos).getDestroySpeed(level, airyPos) == 2.0f, "Node hardness 2");
            player.setPos(airyPos.getX() + .5, airyPos.getY(), airyPos.getZ() + 2.5);
            require(player.gameMode.destroyBlock(airyPos), "Survival node break");
            // Only wisp-essence item entities within 2 blocks are gathered. There must be exactly
            // 3, each holding AIR 2, so FIRE 4 yields none.
            java.util.List<net.minecraft.world.entity.item.ItemEntity> essences = level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(airyPos).inflate(2),
                    e -> e.getItem().is(BasicsContent.WISP_ESSENCE.get()));
            require(essences.size() == 3 && essences.stream().allMatch(e -> EssentiaItems.getAspects(e.getItem()).getAmount(Aspect.AIR) == 2),
                    "Wisp essence 3xAIR2, none for FIRE<5: " + essences.size());
            // The search box around x -6 overlaps the energized node's search box, which spans x
            // -10 to -5. Leftover essences would therefore fail the no-drop check below.
            essences.forEach(net.minecraft.world.entity.Entity::discard);

            BlockPos energizedPos = origin.offset(-8, 0, 0);
            level.setBlock(energizedPos, TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
            // The energized node needs hardness 2.0 and light emission 8, and breaking it must
            // leave no item entities within 2 blocks.
            require(level.getBlockState(energizedPos).getDestroySpeed(level, energizedPos) == 2.0f
                    && level.getBlockState(energizedPos).getLightEmission(level, energizedPos) == 8, "Energized node hardness/light");
            require(player.gameMode.destroyBlock(energizedPos)
                    && level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(energizedPos).inflate(2)).isEmpty(), "Energized node breaks without drops");

            BlockPos pechPos = origin.offset(0, 0, -10);
            // A 5x5 stone floor is laid with two air layers above it, so both Pech mobs spawn on
            // open ground.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                level.setBlock(pechPos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pechPos.offset(x, 0, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pechPos.offset(x, 1, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            PechEntity pech = PechContent.PECH.get().create(level);
            pech.moveTo(pechPos.getX() + .5, pechPos.getY(), pechPos.getZ() + .5);
            level.addFreshEntity(pech);
            // The helper stands one block east, as the second Pech that the anger check at the end
            // expects to join in.
            PechEntity helper = PechContent.PECH.get().create(level);
            helper.moveTo(pechPos.getX() + 1.5, pechPos.getY(), pechPos.getZ() + .5);
            level.addFreshEntity(helper);
            // The eye height is compared within 0.001 to allow for float rounding.
            require(Math.abs(pech.getEyeHeight() - 1.188f) < .001, "Pech eye height " + pech.getEyeHeight());
            require(pech.canPickup(new ItemStack(Items.GOLD_INGOT)) && pech.canPickup(new ItemStack(Items.COBBLESTONE)),
                    "Untamed pech wants gold and pack items");
            // Bribes go in as 3-ingot stacks, and each must hand back 2. The 200-try cap bounds
            // the loop; the next check fails if taming never happens.
            for (int bribes = 0; !pech.tamed() && bribes < 200; bribes++) {
                ItemStack rest = pech.pickupItem(new ItemStack(Items.GOLD_INGOT, 3));
                require(rest.getCount() == 2, "Bribe consumes one");
            }
            require(pech.tamed(), "Gold tames within 200 bribes");
            // Once tamed, the Pech must take all 64 cobblestone into loot slot 0.
            require(pech.pickupItem(new ItemStack(Items.COBBLESTONE, 64)).isEmpty()
                    && pech.loot.getItem(0).getCount() == 64, "Tamed pech packs items");
            // The player stands 1.5 blocks from the Pech, at z+2.0 against the Pech's z+0.5.
            player.setPos(pechPos.getX() + .5, pechPos.getY(), pechPos.getZ() + 2.0);
            PechMenu pechMenu = new PechMenu(7, player.getInventory(), pech);
            require(pech.trading, "Menu starts trading");
            pechMenu.inventory.setItem(0, new ItemStack(Items.EMERALD, 2));
            boolean traded = false;
            // Up to 40 rounds run. Each round re-tames the Pech if needed, clears reward slots
            // 1–4, refills payment slot 0 with 2 emeralds when empty, and presses button 0. Every
            // press must take exactly one emerald, and the loop stops once any reward slot is
            // filled.
            for (int i = 0; i < 40 && !traded; i++) {
                if (!pech.tamed()) pech.tamed(true);
                for (int k = 1; k < 5; k++) pechMenu.inventory.setItem(k, ItemStack.EMPTY);
                if (pechMenu.inventory.getItem(0).isEmpty()) pechMenu.inventory.setItem(0, new ItemStack(Items.EMERALD, 2));
                int before = pechMenu.inventory.getItem(0).getCount();
                require(pechMenu.clickMenuButton(player, 0), "Dice button");
                require(pechMenu.inventory.getItem(0).getCount() == before - 1, "Payment consumed");
                for (int k = 1; k < 5; k++) traded |= !pechMenu.inventory.getItem(k).isEmpty();
            }
            require(traded, "Trade produced rewards");
            // removed() is the menu close, and it must clear the trading flag.
            pechMenu.removed(player);
            require(!pech.trading, "Closing ends trade");
            pech.tamed(true);
            CompoundTag pechTag = new CompoundTag();
            // The tamed Pech is saved without its id and loaded into a fresh entity that is never
            // added to the level. Tamed, variant and the slot 0 count of 64 must match.
            pech.saveWithoutId(pechTag);
            PechEntity copy = PechContent.PECH.get().create(level);
            copy.load(pechTag);
            require(copy.tamed() && copy.variant() == pech.variant()
                    && copy.loot.getItem(0).getCount() == pech.loot.getItem(0).getCount(), "Pech NBT round trip");
            // At distance 200 despawn must be allowed with only slot 0 filled, and refused once
            // slots 0–4 all hold items.
            require(pech.removeWhenFarAway(200.0), "Light pack may despawn");
            for (int i = 1; i < 5; i++) pech.loot.setItem(i, new ItemStack(Items.DIRT));
            require(!pech.removeWhenFarAway(200.0), "Five stacks stay");
            // One point of player-attack damage must untame the Pech and give both it and the
            // helper anger of at least 400, targeting the player.
            pech.hurt(level.damageSources().playerAttack(player), 1f);
            require(!pech.tamed() && pech.anger() >= 400 && helper.anger() >= 400
                    && pech.getTarget() == player && helper.getTarget() == player, "Pack anger at attacker");
            pech.discard(); helper.discard(); copy.discard();

            String report = "PASS: 19+1 entries; table timer/persistence/claim; research-gated arcane recipe; "
                    + "7 cluster drops; jar structure/cost/atomic capture/release; fragments; Crimson warp; "
                    + "Haste/Repair registry and repair; node break burst/essence; energized node; Pech bribe/pack/trade/NBT/despawn/anger\n";
            // The report is reached only after every check passes. It goes to basics-audit.txt
            // relative to the working directory and to standard output after a TC4_BASICS_AUDIT
            // prefix.
            java.nio.file.Files.writeString(java.nio.file.Path.of("basics-audit.txt"), report);
            System.out.print("TC4_BASICS_AUDIT " + report);
        } catch (Exception ex) {
            throw new IllegalStateException("BASICS audit failed", ex);
        } finally {
            // halt(false) stops the server without waiting for shutdown to finish, on pass or
            // failure.
            server.halt(false);
        }
    }
    /**
     * AssertionError is an Error, so it escapes the Exception handler in started. Unlike an assert
     * statement, it fires whether or not -ea is set.
     */
    static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
