/*
 * Runs in-game assertions on the obsidian totems. setup works on the server: it builds and removes
 * test towers, exercises surface and cinderpearl generation, checks an embedded aura node's
 * scanning, wand drain and harvest drops, and finally leaves three fixture columns in place.
 * render runs afterwards on the client and checks the baked quads of those same fixtures, so it
 * needs setup to have run first with the same base. Every assertion goes through check, so output
 * stops at the first failing expectation.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;

final class TotemAudit {
    /**
     * Throws before printing, so a PASS line appears only for expectations that held, and a
     * failure aborts the rest of the audit.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_TOTEM FAIL " + message);
        System.out.println("TC4_TOTEM PASS " + message);
    }

    static void setup(ServerPlayer player, BlockPos base) {
        ServerLevel level = player.serverLevel();
        Set<Integer> heights = new HashSet<>();
        // Sixteen seeds, each on its own column two blocks apart along x (offsets -16 to 14).
        // Every column is reset to a stone floor with six air blocks above it, so each build
        // starts from the same footing.
        for (int seed = 0; seed < 16; seed++) {
            BlockPos low = base.offset(-16 + seed * 2, -30, 30);
            for (int y = 0; y <= 6; y++) level.setBlock(low.above(y), y == 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            check(ObsidianTotems.TotemFeature.build(level, low, RandomSource.create(seed)), "actual tower generated seed " + seed);
            check(level.getBlockState(low).is(CrimsonContent.OBSIDIAN_TILE.get()), "original tile foundation " + seed);
            int charged = 0;
            int top = 0;
            // Scans heights 1 to 5, skipping non-totem blocks, so top ends as the highest totem
            // found and charged counts every charged body in the tower.
            for (int y = 1; y <= 5; y++) {
                if (!ObsidianTotems.isTotem(level.getBlockState(low.above(y)))) continue;
                top = y;
                if (level.getBlockState(low.above(y)).is(ObsidianTotems.CHARGED.get())) {
                    charged++;
                    AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(low.above(y));
                    check(node != null && node.nodeType == NodeType.DARK && node.reservoir.aspects.visSize() > 0, "charged body retains real eerie node " + seed);
                    // Saves the node and reloads the tag into a fresh entity to confirm that the
                    // node id and the reservoir aspects survive a save and load.
                    CompoundTag tag = node.saveWithoutMetadata(level.registryAccess());
                    AuraNodeEntity copy = new AuraNodeEntity(node.getBlockPos(), node.getBlockState());
                    copy.loadWithComponents(tag, level.registryAccess());
                    check(copy.nodeId.equals(node.nodeId) && copy.reservoir.aspects.aspects.equals(node.reservoir.aspects.aspects), "embedded node NBT " + seed);
                }
            }
            // Each tower must hold exactly one charged body and stand between 2 and 5 blocks tall.
            check(charged == 1 && top >= 2 && top <= 5, "exactly one terminal charged node " + seed);
            heights.add(top);
            for (int y = 0; y <= 6; y++) level.removeBlock(low.above(y), false);
        }
        // At least two different heights and at least one five-block tower must turn up across the
        // sixteen seeds.
        check(heights.size() > 1 && heights.contains(5), "original early-node rolls and forced five-block cap exercised");

        // Foundation and the block above are both stone, so the build must report false and leave
        // the foundation untouched.
        BlockPos blocked = base.offset(20, -30, 30);
        level.setBlock(blocked, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(blocked.above(), Blocks.STONE.defaultBlockState(), 3);
        check(!ObsidianTotems.TotemFeature.build(level, blocked, RandomSource.create(1L)) && level.getBlockState(blocked).is(Blocks.STONE), "blocked tower refuses without replacing foundation");

        BlockPos high = base.offset(64, 0, 64);
        // A 17 by 17 patch of sand with seven layers of air above it, at a height that must sit
        // above sea level for the surface placement to be accepted.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) for (int y = -1; y <= 5; y++) level.setBlock(high.offset(dx, y, dz), y == -1 ? Blocks.SAND.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        check(high.getY() > level.getSeaLevel() && ObsidianTotems.TotemFeature.placeOnSurface(level, high, RandomSource.create(8L)), "actual surface generation accepts a totem above sea level");
        // Clears the placed totem again so the cinderpearl feature sees bare sand at the same
        // spot.
        for (int y = -1; y <= 6; y++) level.setBlock(high.above(y), y == -1 ? Blocks.SAND.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        Holder.Reference<Biome> desert = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.DESERT);
        // Chunk coordinates are block coordinates shifted right by 4. Filling the 3 by 3 chunks
        // around high with desert means biome samples taken in neighbouring chunks also read
        // desert.
        for (int cx = (high.getX() >> 4) - 1; cx <= (high.getX() >> 4) + 1; cx++) for (int cz = (high.getZ() >> 4) - 1; cz <= (high.getZ() >> 4) + 1; cz++) level.getChunk(cx, cz).fillBiomesFromNoise((x, y, z, sampler) -> desert, level.getChunkSource().randomState().sampler());
        check(level.getBiome(high).is(Biomes.DESERT), "desert fixture includes neighbouring biome samples");
        boolean flowers = false;
        // Tries up to 150 seeds and stops at the first one where the feature reports a placement.
        for (int seed = 0; seed < 150 && !flowers; seed++) flowers = new CinderpearlFeature().place(new FeaturePlaceContext<>(Optional.empty(), level, level.getChunkSource().getGenerator(), RandomSource.create(seed), high, NoneFeatureConfiguration.INSTANCE));
        check(flowers, "actual cinderpearl feature generates hot-sand flowers above sea level");

        // Embedded node: node generation helper, scanning and exact wand drain.
        BlockPos nodePos = base.offset(0, 0, 6);
        level.setBlock(nodePos, ObsidianTotems.CHARGED.get().defaultBlockState(), 3);
        AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(nodePos);
        // Gives the charged body's node a known reservoir of 20 Air and 4 Fire, which the scan,
        // drain and harvest checks below rely on.
        node.reservoir.setAspects(new AspectList().add(Aspect.AIR, 20).add(Aspect.FIRE, 4));
        BlockPos loose = base.offset(10, 0, 6);
        level.removeBlock(loose, false);
        // The helper must place an aura node on an empty position but refuse, and leave the block
        // alone, when stone occupies it.
        check(AuraNodeFeature.createRandomNodeAt(level, loose, RandomSource.create(9L), false, false, false) && level.getBlockState(loose).is(TC4Modern.AURA_NODE.get()), "ordinary air node generation still places an airy node");
        level.removeBlock(loose, false);
        level.setBlock(loose, Blocks.STONE.defaultBlockState(), 3);
        check(!AuraNodeFeature.createRandomNodeAt(level, loose, RandomSource.create(9L), false, false, false) && level.getBlockState(loose).is(Blocks.STONE), "node helper preserves occupied non-node blocks");
        level.removeBlock(loose, false);
        // Stands the player two blocks north of the node facing yaw 0, which looks south (+z).
        // With the standard standing eye height of 1.62, lowering by 1.12 puts the eye level with
        // the block's vertical centre, so the look ray hits the node.
        player.teleportTo(level, nodePos.getX() + 0.5, nodePos.getY() - 1.12, nodePos.getZ() - 2.0, 0.0F, 0.0F);
        ScanTarget scan = ScanTarget.look(player);
        check(scan != null && scan.knowledgeKey().equals("node:" + node.nodeId) && scan.aspects().equals(Map.of("aer", 4, "ignis", 4)), "actual raycast scans embedded reservoir instead of stone item");
        ItemStack wand = WandParts.make(WandParts.CAPS.get("iron"), WandParts.RODDEFS.get("wood"));
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, wand);
        Set<String> research = ResearchProgress.completed(player.getPersistentData());
        // Cost is 1 plus 1 for each completed NODETAPPER research. For example, with both
        // completed the cost is 3, so the wand must hold 300 across the primal aspects and the
        // node must lose 3.
        int cost = 1 + (research.contains("NODETAPPER1") ? 1 : 0) + (research.contains("NODETAPPER2") ? 1 : 0);
        int beforeVis = node.reservoir.aspects.visSize();
        // Starts using the wand, runs a single use tick with 72000 ticks remaining, then releases,
        // so exactly one drain step happens.
        wand.getItem().use(level, player, InteractionHand.MAIN_HAND);
        wand.getItem().onUseTick(level, player, wand, 72000);
        player.stopUsingItem();
        check(Aspect.getPrimalAspects().stream().mapToInt(a -> WandData.get(wand, a)).sum() == cost * 100 && node.reservoir.aspects.visSize() == beforeVis - cost, "actual wand use drains embedded node and charges exact vis");

        // Charged-body harvest releases essences in survival only and drops the tile.
        node.reservoir.setAspects(new AspectList().add(Aspect.AIR, 20).add(Aspect.FIRE, 4));
        player.setGameMode(GameType.SURVIVAL);
        BlockState charged = level.getBlockState(nodePos);
        // Calls playerWillDestroy directly without removing the block, so the same state stays in
        // place for the drop and creative checks.
        charged.getBlock().playerWillDestroy(level, nodePos, charged, player);
        List<ItemEntity> loot = level.getEntitiesOfClass(ItemEntity.class, new AABB(nodePos).inflate(1.0)).stream().filter(entity -> entity.getItem().is(BasicsContent.WISP_ESSENCE.get())).toList();
        // Expects three essence items in total, each holding 2 Air.
        check(loot.stream().mapToInt(entity -> entity.getItem().getCount()).sum() == 3 && loot.stream().allMatch(entity -> EssentiaItems.getAspects(entity.getItem()).getAmount(Aspect.AIR) == 2), "charged node harvest uses original 20 Air -> three essences, four Fire -> none");
        // Discards the essences so the creative check below starts with none near the block.
        for (ItemEntity entity : loot) entity.discard();
        // Computes drops with no block entity or breaker. The only drop must be the obsidian tile
        // item.
        List<ItemStack> drops = Block.getDrops(charged, level, nodePos, null);
        check(drops.size() == 1 && drops.getFirst().is(CrimsonContent.OBSIDIAN_TILE.get().asItem()), "charged totem drops obsidian tile");
        player.setGameMode(GameType.CREATIVE);
        charged.getBlock().playerWillDestroy(level, nodePos, charged, player);
        check(level.getEntitiesOfClass(ItemEntity.class, new AABB(nodePos).inflate(1.0)).stream().noneMatch(entity -> entity.getItem().is(BasicsContent.WISP_ESSENCE.get())), "creative charged break does not release essentia");

        // Columns for the client texture check, then the ordinary totem aspects.
        for (int y = 0; y < 4; y++) level.setBlock(base.offset(-6, y, 5), y == 3 ? ObsidianTotems.CHARGED.get().defaultBlockState() : ObsidianTotems.PLAIN.get().defaultBlockState(), 3);
        AuraNodeEntity cap = (AuraNodeEntity) level.getBlockEntity(base.offset(-6, 3, 5));
        // changed() marks the altered node, so the dark type and entropy reservoir travel with the
        // block entity that render expects on the client.
        cap.reservoir.setAspects(new AspectList().add(Aspect.ENTROPY, 30)); cap.nodeType = NodeType.DARK; cap.changed();
        // A lone plain totem with no totem neighbours, checked by render for the base texture.
        level.setBlock(base.offset(6, 0, 5), ObsidianTotems.PLAIN.get().defaultBlockState(), 3);
        level.removeBlock(nodePos, false);
        Map<String, Integer> ordinary = BlockAspectBridge.get(ObsidianTotems.PLAIN.get().defaultBlockState(), level);
        check(ordinary.equals(Map.of("terra", 4, "tenebrae", 2, "alienis", 2)), "original ordinary totem aspects");
    }

    static void render(Minecraft mc, BlockPos base) {
        for (BlockPos pos : List.of(base.offset(-6, 0, 5), base.offset(-6, 3, 5), base.offset(6, 0, 5))) {
            BlockState state = mc.level.getBlockState(pos);
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            ModelData data = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
            for (Direction face : Direction.values()) {
                String expected = "obsidiantile";
                // Mirrors TotemClient's face choice. Top and bottom faces expect the tile texture.
                // Side faces expect the shaded texture when a totem is above, the base texture
                // when no totem is below, and otherwise a middle texture numbered 1 to 4. Java's %
                // keeps the sign, hence the abs. For example, the north face (data value 2) at
                // x%4=-1, z%4=1, y%4=2 gives 4%4=0, so it expects obsidiantotem1.
                if (face.getAxis() != Direction.Axis.Y) expected = ObsidianTotems.isTotem(mc.level.getBlockState(pos.above())) ? "obsidiantotembaseshaded" : !ObsidianTotems.isTotem(mc.level.getBlockState(pos.below())) ? "obsidiantotembase" : "obsidiantotem" + (1 + Math.abs((face.get3DDataValue() + pos.getX() % 4 + pos.getZ() % 4 + pos.getY() % 4) % 4));
                ResourceLocation texture = AlchemyContent.id("blocks/" + expected);
                List<BakedQuad> quads = model.getQuads(state, face, RandomSource.create(), data, null);
                // Every quad on the face must use the expected sprite, and an empty face also
                // fails.
                check(!quads.isEmpty() && quads.stream().allMatch(quad -> quad.getSprite().contents().name().equals(texture)), "original world texture " + pos + " " + face);
            }
        }
        // The charged cap's block entity must exist on the client, confirming it was synced after
        // setup.
        check(mc.level.getBlockEntity(base.offset(-6, 3, 5)) instanceof AuraNodeEntity, "charged node arrives and persists on client");
        System.out.println("TC4_TOTEM ALL PASS generation, embedded-node NBT, harvest, original drops and context textures");
    }
}
