/*
 * Scripted client-tick audit of the TC4 village buildings, which only runs when the system
 * property tc4modern.villageBuildingAuditOnly is true. At tick 50 it queues a task on the
 * integrated server thread. That task clears a test area and checks the biome house pool weights.
 * It then builds 24 plains villages through the jigsaw, round-trips the element codec, places both
 * buildings, and checks their blocks, chest loot, villagers and rotated bounds, finally setting
 * ready. The client counter holds at 60 until ready is set, takes a screenshot at tick 130, and
 * stops the game at 150. Any failed check throws IllegalStateException.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.dalmetec.tc4modern.mixin.VillagePoolAccessor;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class VillageBuildingAudit
{
	/**
	 * Counts client ticks and is only read and written on the client thread.
	 */
	static int ticks;
	/**
	 * Written by the server-thread task and read by the client tick, hence volatile.
	 */
	static volatile boolean ready;
	static final BlockPos BASE = new BlockPos(96, 180, 96);

	/**
	 * On success prints a PASS line; on failure throws with the FAIL message instead of printing.
	 */
	static void check(final boolean ok, final String message)
	{
		if (!ok)
			throw new IllegalStateException("TC4_VILLAGE_BUILDING FAIL " + message);
		System.out.println("TC4_VILLAGE_BUILDING PASS " + message);
	}

	@SubscribeEvent
	static void tick(final ClientTickEvent.Post event)
	{
		if (!Boolean.getBoolean("tc4modern.villageBuildingAuditOnly"))
			return;
		final Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null)
			return;
		// Hold the tick counter at 60 until the server-side generation
		// checks have finished.
		if (ticks == 60 && !ready)
			return;
		ticks++;
		final IntegratedServer server = mc.getSingleplayerServer();
		final UUID uuid = mc.player.getUUID();
		// Revives a player who loaded in dead before the server-side steps run.
		if (ticks == 10 && mc.player.isDeadOrDying())
			mc.player.respawn();
		if (ticks == 50)
		{
			// Queues the work on the server thread and looks the player up there by UUID, since
			// world edits and generation must run on that thread.
			server.execute(() ->
			{
				final ServerPlayer p = server.getPlayerList().getPlayer(uuid);
				p.closeContainer();
				p.removeAllEffects();
				p.setHealth(p.getMaxHealth());
				p.setInvulnerable(true);
				p.setGameMode(GameType.CREATIVE);
				final ServerLevel level = p.serverLevel();
				// Lays a 39 by 41 stone floor one block below BASE and clears 14 layers of air
				// above it. Flag 3 makes each change update neighbours and reach clients.
				for (int x = -12; x <= 26; x++)
					for (int z = -20; z <= 20; z++)
					{
						level.setBlock(BASE.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
						for (int y = 0; y <= 13; y++)
							level.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
					}

				final StructureTemplateManager manager = server.getStructureManager();
				final Registry<StructureTemplatePool> pools =
					level.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
				for (final String biome : new String[]{"plains", "desert", "savanna", "snowy", "taiga"})
				{
					final VillagePoolAccessor livePool = (VillagePoolAccessor)pools.get(
						ResourceLocation.withDefaultNamespace(
							"village/" + biome + "/houses"));
					// Each of the five house pools must hold exactly two entries of this element
					// type, the wizard at weight 15 and the banker at 25; the accessor's raw list
					// pairs each element with its weight.
					check(livePool.tc4modern$raw().stream()
							.filter(entry -> entry.getFirst() instanceof VillagePoolElement building
								&& entry.getSecond() == (building.wizard ? 15 : 25))
							.count() == 2,
						"additive original weights15/25 in actual " + biome + " house pool");
				}

				// Assemble real plains villages through the vanilla jigsaw
				// for 24 seeds and count the TC4 buildings in each.
				int totalWizards = 0;
				int totalBankers = 0;
				final ChunkGenerator generator = level.getChunkSource().getGenerator();
				final Structure village = level.registryAccess()
					.registryOrThrow(Registries.STRUCTURE)
					.get(ResourceLocation.withDefaultNamespace("village_plains"));
				// Seeds 426351 to 426374, with chunks spaced 8 apart on X. Each village may hold
				// at most one wizard tower and one banker home, and across all 24 seeds both must
				// appear at least once.
				for (int seed = 0; seed < 24; seed++)
				{
					final StructureStart start = village.generate(level.registryAccess(),
						generator, generator.getBiomeSource(),
						level.getChunkSource().randomState(), manager,
						426351 + seed, new ChunkPos(seed * 8, 0), 0, level, b -> true);
					final long wizardCount = start.getPieces().stream().filter(
						piece -> piece instanceof PoolElementStructurePiece structure
							&& structure.getElement() instanceof VillagePoolElement building
							&& building.wizard).count();
					final long bankerCount = start.getPieces().stream().filter(
						piece -> piece instanceof PoolElementStructurePiece structure
							&& structure.getElement() instanceof VillagePoolElement building
							&& !building.wizard).count();
					check(wizardCount <= 1 && bankerCount <= 1,
						"real jigsaw village " + seed + " has no duplicate profession buildings: "
							+ wizardCount + "/" + bankerCount);
					totalWizards += wizardCount;
					totalBankers += bankerCount;
				}
				check(totalWizards > 0 && totalBankers > 0,
					"real village assembly includes both original buildings: "
						+ totalWizards + " towers / " + totalBankers + " banker homes");

				for (final boolean wizard : new boolean[]{true, false})
				{
					// Encoding to JSON and parsing back must keep the wizard flag before the same
					// element is placed.
					final VillagePoolElement element = new VillagePoolElement(wizard,
						StructureTemplatePool.Projection.RIGID);
					final JsonElement encoded = StructurePoolElement.CODEC
						.encodeStart(JsonOps.INSTANCE, element).getOrThrow();
					final StructurePoolElement decoded = StructurePoolElement.CODEC
						.parse(JsonOps.INSTANCE, encoded).getOrThrow();
					check(decoded instanceof VillagePoolElement parsed && parsed.wizard == wizard,
						"actual structure element codec preserves profession after serialization");
					// The wizard tower goes at BASE and the banker home 16 blocks east, both
					// unrotated and with an unbounded box so no part is clipped.
					final BlockPos slot = BASE.offset(wizard ? 0 : 16, 0, 0);
					element.place(manager, level, level.structureManager(), generator,
						slot, slot, Rotation.NONE, BoundingBox.infinite(), level.random,
						LiquidSettings.APPLY_WATERLOGGING, false);
				}
				// Fixed offsets from BASE probe known blocks of each placed template: the wizard
				// door at x 3 and the banker door at x 17.
				check(level.getBlockState(BASE.offset(3, 1, 1)).is(Blocks.OAK_DOOR)
						&& level.getBlockState(BASE.offset(3, 2, 1)).is(Blocks.OAK_DOOR)
						&& level.getBlockState(BASE.offset(17, 1, 0)).is(Blocks.OAK_DOOR),
					"original two-block entrance doors remain intact");
				check(level.getBlockState(BASE.offset(3, 5, 3)).is(Blocks.GLOWSTONE),
					"wizard middle floor retains original glowstone, not an invented bookshelf");
				check(level.getBlockState(BASE.offset(4, 9, 3)).is(Blocks.LADDER)
						&& level.getBlockState(BASE.offset(4, 10, 3)).is(Blocks.OAK_TRAPDOOR),
					"nine-block ladder and open roof trapdoor present");
				final ChestBlockEntity chest = (ChestBlockEntity)level.getBlockEntity(
					BASE.offset(2, 6, 2));
				int occupiedSlots = 0;
				// A single chest has 27 slots; the wizard chest must have between 1 and 8 of them
				// filled.
				for (int slot = 0; slot < 27; slot++)
					if (!chest.getItem(slot).isEmpty())
						occupiedSlots++;
				check(occupiedSlots >= 1 && occupiedSlots <= 8,
					"actual wizard chest contains original weighted tower loot: "
						+ occupiedSlots + " occupied slots");
				final List<Villager> villagers =
					level.getEntitiesOfClass(Villager.class, new AABB(BASE).inflate(25));
				// Looks within 25 blocks of BASE and requires exactly one villager of each
				// profession.
				check(villagers.stream().filter(villager -> villager.getVillagerData().getProfession()
							== VillageContent.WIZARD_PROFESSION.get()).count() == 1
						&& villagers.stream().filter(villager -> villager.getVillagerData().getProfession()
								== VillageContent.BANKER_PROFESSION.get()).count() == 1,
					"actual components spawn exactly one wizard and banker villager");
				check(level.getBlockState(BASE.offset(16, 2, 2)).is(Blocks.IRON_BARS)
						&& level.getBlockState(BASE.offset(19, 2, 2)).is(Blocks.IRON_BARS),
					"banker original iron-bar windows");
				// For each of the four rotations, offset (7, 1, 1) rotated the same way must fall
				// inside the wizard element's bounding box.
				for (final Rotation rotation : Rotation.values())
				{
					final VillagePoolElement element = new VillagePoolElement(true,
						StructureTemplatePool.Projection.RIGID);
					final BoundingBox box = element.getBoundingBox(manager, BASE, rotation);
					final BlockPos rotatedSpawnOffset = new BlockPos(7, 1, 1)
						.rotate(rotation).offset(BASE);
					check(box.isInside(rotatedSpawnOffset),
						"modern bounding box safely contains original outlying wizard spawn "
							+ rotation);
				}

				// Sets noon and puts the flying player at BASE + (10.5, 7, -18.5), facing south
				// with pitch 10, for the screenshot.
				level.setDayTime(6000L);
				p.getAbilities().flying = true;
				p.onUpdateAbilities();
				p.connection.teleport(106.5, 187, 77.5, 0, 10);
				ready = true;
			});
		}
		if (ticks == 130)
		{
			// The counter only passes 60 once ready is set, so this is reached only after the
			// server task finished.
			check(ready, "server generation checks complete");
			LiquidDeathAudit.shot(mc, "village-original-buildings.png");
		}
		if (ticks == 150)
		{
			// Restores the player's vulnerability on the server thread before shutting the client
			// down.
			server.execute(() -> server.getPlayerList().getPlayer(uuid).setInvulnerable(false));
			System.out.println("TC4_VILLAGE_BUILDING ALL PASS real jigsaw assembly, limits, codec, original building blocks, loot and professions");
			mc.stop();
		}
	}
}
