/*
 * Runs a one-time self-check of the magical forest content when the server starts, but only if the
 * system property tc4modern.forestAudit is set. It finds the forest biome near the origin and
 * counts logs, sideways logs and mana pods in the chunks around it. It then places two pods high
 * above that spot and checks growth, Aer/Ignis breeding to Lux, save and reload, ripe drops and
 * bean eating. It also checks potion slot picking and five vanilla chest loot tables. Each check
 * goes through require; on success a report goes to forest-audit.txt and stdout, and the server is
 * halted whatever the outcome.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
public final class ForestServerAudit {
    /**
     * AssertionError is not an Exception, so a failed check skips the catch in started and
     * propagates unwrapped; the finally block still halts the server.
     */
    static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a JVM system property such as -Dtc4modern.forestAudit=true;
        // without it the handler returns and a normal server runs on.
        if (!Boolean.getBoolean("tc4modern.forestAudit")) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        String report;
        try {
            var biome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(MagicalForestContent.BIOME);
            require(biome.value().getGrassColor(0, 0) == 5635969 && biome.value().getFoliageColor() == 6750149
                    && biome.value().getWaterColor() == 30702, "Original biome colours");
            // Searches up to 6400 blocks out from (0, 70, 0), sampling every 64 blocks
            // horizontally and every 128 vertically; a null result means no forest in range.
            var found = level.findClosestBiome3d(holder -> holder.is(MagicalForestContent.BIOME), new BlockPos(0, 70, 0), 6400, 64, 128);
            require(found != null, "Naturally placed magical forest via climate source");
            BlockPos center = found.getFirst();
            int logs = 0, branches = 0, pods = 0;
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                // The shift by 4 turns block coordinates into chunk coordinates and floors
                // negatives, so x = -37 gives chunk -3. With dx and dz in -2..2 this scans the 25
                // chunks named in the report.
                LevelChunk chunk = level.getChunk((center.getX() >> 4) + dx, (center.getZ() >> 4) + dz);
                for (LevelChunkSection section : chunk.getSections()) {
                    if (section.hasOnlyAir()) continue;
                    for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state.is(BlockTags.LOGS)) {
                            logs++;
                            // Only logs whose AXIS is X or Z count as branches; a log-tagged block
                            // without an AXIS property adds to logs alone.
                            if (state.hasProperty(RotatedPillarBlock.AXIS) && state.getValue(RotatedPillarBlock.AXIS) != Direction.Axis.Y) branches++;
                        }
                        if (state.is(BasicsContent.MANA_POD.get())) pods++;
                    }
                }
            }
            require(logs > 0 && branches > 0, "Original tall oak branching generated");
            require(pods > 0, "Natural mana pods under forest branches");
            BlockPos base = new BlockPos(center.getX(), 200, center.getZ());
            LevelChunk chunk = level.getChunkAt(base);
            // Sets the biome of this whole chunk to the magical forest, so the later canSurvive
            // check sees that biome at height 200 whatever the sampled column held. setUnsaved
            // makes the chunk be written back with the change.
            chunk.fillBiomesFromNoise((x, y, z, sampler) -> biome, level.getChunkSource().randomState().sampler());
            chunk.setUnsaved(true);
            BlockPos firstPos = base, secondPos = base.east();
            for (BlockPos at : List.of(firstPos, secondPos)) {
                // The oak log above each pod is the block it hangs from. Flag 3 sends a block
                // update and syncs to clients, and the mana pod block supplies the ManaPodEntity
                // read just below.
                level.setBlock(at.above(), Blocks.OAK_LOG.defaultBlockState(), 3);
                level.setBlock(at, BasicsContent.MANA_POD.get().defaultBlockState().setValue(ManaPodBlock.AGE, 2), 3);
            }
            ManaPodEntity first = (ManaPodEntity) level.getBlockEntity(firstPos), second = (ManaPodEntity) level.getBlockEntity(secondPos);
            first.aspect = Aspect.AIR; second.aspect = Aspect.FIRE;
            boolean bred = false;
            for (int i = 0; i < 40; i++) {
                // Each of the 40 trials resets the first pod to age 2 and Aer before growing it
                // beside the Ignis pod. bred turns true if any single trial leaves the aspect as
                // Lux.
                level.setBlock(firstPos, first.getBlockState().setValue(ManaPodBlock.AGE, 2), 3);
                first.aspect = Aspect.AIR; first.grow();
                if (first.aspect == Aspect.LIGHT) bred = true;
            }
            require(bred, "Adjacent Aer/Ignis produce Lux");
            while (first.getBlockState().getValue(ManaPodBlock.AGE) < 7) first.grow();
            require(first.getBlockState().canSurvive(level, firstPos), "Magical-biome pod survival");
            // Round trip: the saved tag is loaded into a new entity at the same position, and the
            // aspect must come back unchanged.
            CompoundTag saved = first.saveWithoutMetadata(level.registryAccess());
            ManaPodEntity restored = new ManaPodEntity(firstPos, first.getBlockState());
            restored.loadWithComponents(saved, level.registryAccess());
            require(restored.aspect == first.aspect, "Pod aspect persistence");
            // Passing the pod entity lets the drop logic read its aspect; the check expects one
            // stack of 1 or 2 beans carrying that aspect.
            var drops = Block.getDrops(first.getBlockState(), level, firstPos, first);
            require(drops.size() == 1 && drops.get(0).getCount() >= 1 && drops.get(0).getCount() <= 2
                    && ManaBeanItem.aspect(drops.get(0)) == first.aspect, "Ripe pod drop carries aspect");
            FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                    UUID.fromString("ed678c25-9da3-4376-9491-8f7f0b6e8e99"), "TC4ForestAudit"));
            player.setPos(base.getX(), 200, base.getZ());
            player.setInvulnerable(true);
            // The same fixed profile is used each time, and effects are cleared before every bean
            // so each of the 80 Aer beans is eaten fresh.
            for (int i = 0; i < 80; i++) {
                player.removeAllEffects();
                var stack = ManaBeanItem.of(Aspect.AIR, 1);
                stack.getItem().finishUsingItem(stack, level, player);
            }
            require(ResearchKnowledge.points(player.getPersistentData(), "aer") > 0, "Eating beans awards aspect points");
            require(BasicsPotionSlots.pick(31) == TC4Modern.FLUX_TAINT && BasicsPotionSlots.pick(39) == WarpEffects.THAUMARHIA
                    && BasicsPotionSlots.pick(30) == null, "Extended original40 potion slots");
            // The ops are registry-aware, so entries of the loot table that refer to registries
            // can be written to JSON.
            RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            for (String chest : new String[] {"simple_dungeon", "desert_pyramid", "jungle_temple", "abandoned_mineshaft", "stronghold_library"}) {
                var key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("chests/" + chest));
                var loot = server.reloadableRegistries().getLootTable(key);
                // Encodes each table to JSON text and searches that text for the fragment item id.
                String json = LootTable.DIRECT_CODEC.encodeStart(ops, loot).getOrThrow().toString();
                require(json.contains("tc4modern:knowledge_fragment"), "Fragment chest loot " + chest);
            }
            report = "PASS: native climate forest at " + center + "; 25 chunks logs=" + logs + " branches=" + branches
                    + " natural pods=" + pods + "; original colours; growth/Lux breeding/NBT/ripe drops/eating;"
                    + "40potion slots; five chest tables contain fragments\n";
            Files.writeString(Path.of("forest-audit.txt"), report);
            System.out.print("TC4_FOREST_AUDIT " + report);
        } catch (Exception e) {
            // Wraps checked exceptions such as the IOException from Files.writeString.
            throw new IllegalStateException("Forest audit failed", e);
        } finally {
            server.halt(false);
        }
    }
}
