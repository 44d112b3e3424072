/*
 * Registers the eldritch portal block and its block entity, and moves players between the outer
 * dimension and the overworld when they stand in a portal. The block entity ticks on both sides:
 * on the client it drives the opening animation and a recurring sound, on the server it checks
 * nearby players every fifth tick and hands them to transfer. Entering looks up the maze cell for
 * the portal's chunk and builds the arrival portal if it is missing; leaving searches nearby
 * chunks for the closest portal and falls back to world spawn. A 100-tick portal cooldown set on
 * every move keeps the arrival portal from sending the player straight back.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.common.lib.world.dim.Cell;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterPortal {
    public static final DeferredHolder<Block, PortalBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("eldritch_portal"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Portal>> TYPE =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("eldritch_portal"));
    @SubscribeEvent
    static void register(RegisterEvent e) {
        // The block entity type builder below calls BLOCK.get(), which only resolves once this
        // block registration has run.
        e.register(Registries.BLOCK, h -> h.register(BLOCK.getId(), new PortalBlock()));
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(TYPE.getId(),
                BlockEntityType.Builder.of(Portal::new, BLOCK.get()).build(null)));
    }

    public static final class PortalBlock extends BaseEntityBlock {
        PortalBlock() {
            // Negative hardness makes the block unbreakable; it has no collision, emits light 15
            // and never allows mob spawns.
            super(BlockBehaviour.Properties.of().strength(-1F, 200000F).noCollission().noOcclusion()
                    .noLootTable().lightLevel(s -> 15).isValidSpawn((s, l, p, t) -> false));
        }
        protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(p -> new PortalBlock()); }
        /**
         * Nothing is drawn by the block model; OuterPortalClient renders the portal through its
         * block entity.
         */
        protected RenderShape getRenderShape(BlockState s) { return RenderShape.INVISIBLE; }
        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.empty(); }
        public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new Portal(p, s); }
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
            // One ticker serves both sides; tick branches on isClientSide.
            return createTickerHelper(t, TYPE.get(), (tickLevel, tickPos, tickState, tickTile) ->
                    Portal.tick(tickLevel, tickPos, tickState, tickTile));
        }
        // The portal only survives while framed by structure blocks above and below.
        @Override
        protected void neighborChanged(BlockState s, Level l, BlockPos p, Block b, BlockPos from, boolean moved) {
            // Removed as soon as either vertical neighbour stops being a structure block.
            if (!EldritchBlock.isStructure(l.getBlockState(p.above()).getBlock())
                    || !EldritchBlock.isStructure(l.getBlockState(p.below()).getBlock())) l.removeBlock(p, false);
        }
    }

    public static final class Portal extends BlockEntity {
        /**
         * Client-side opening progress: starts at -1, so the renderer draws nothing until it has
         * counted up; the server never advances it.
         */
        public int opencount = -1;
        int count;
        Portal(BlockPos p, BlockState s) { super(TYPE.get(), p, s); }
        static void tick(Level world, BlockPos pos, BlockState state, Portal tile) {
            tile.count++;
            if (world.isClientSide) {
                if (tile.opencount < 30) tile.opencount++;
                // Plays the ambient sound every 250 ticks, about every 12.5 seconds.
                if (tile.count % 250 == 0)
                    world.playLocalSound(pos.getX()+.5D, pos.getY()+.5D, pos.getZ()+.5D,
                            FociContent.sound("evilportal"), SoundSource.BLOCKS, 1F, 1F, false);
            } else {
                if (tile.count % 5 != 0) return;
                for (ServerPlayer player : world.getEntitiesOfClass(ServerPlayer.class,
                        new AABB(pos).inflate(.5D, 1D, .5D))) {
                    if (player.isPassenger() || player.isVehicle()) continue;
                    // Refreshing the cooldown while the player stays inside means it never runs
                    // out; they must step out and wait before the portal takes them again.
                    if (player.isOnPortalCooldown()) player.setPortalCooldown(100);
                    else transfer(player, pos);
                }
            }
        }
    }

    static void transfer(ServerPlayer player, BlockPos source) {
        // Any dimension other than the outer one counts as entering; leaving always targets the
        // overworld.
        boolean entering = player.level().dimension() != OuterDimension.KEY;
        ServerLevel destination = player.server.getLevel(entering ? OuterDimension.KEY : Level.OVERWORLD);
        if (destination == null) return;
        BlockPos target;
        if (entering) {
            ChunkPos cp = new ChunkPos(source);
            Cell cell = OuterMazeData.get(destination).cell(cp.x, cp.z);
            // Only cells whose feature is 1 accept arrivals; any other chunk leaves the player
            // where they are.
            if (cell == null || cell.feature != 1) return;
            // Arrival point is the chunk centre at height 53.
            target = new BlockPos(cp.getMinBlockX() + 8, 53, cp.getMinBlockZ() + 8);
            // Loads the chunk first so the block-state check below sees its generated contents.
            destination.getChunk(cp.x, cp.z);
            if (!destination.getBlockState(target).is(BLOCK.get())) {
                // Seeding from the world seed XOR the packed chunk position makes a rebuilt portal
                // come out the same each time for that chunk.
                OuterGenPortal.generatePortal(destination, new Random(destination.getSeed() ^ cp.toLong()),
                        cp.x, cp.z, 50, cell);
                OuterGenCommon.processDecorations(destination);
            }
        } else {
            // Without a portal in range the player is dropped at the overworld shared spawn, one
            // block above it.
            target = findReturnPortal(destination, source);
            if (target == null) {
                BlockPos spawn = destination.getSharedSpawnPos();
                player.setPortalCooldown(100);
                player.teleportTo(destination, spawn.getX() + .5D, spawn.getY() + 1D, spawn.getZ() + .5D,
                        player.getYRot(), player.getXRot());
                return;
            }
        }

        player.setPortalCooldown(100);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Offsets of ±1 on each axis from the block centre place the player on one of four
        // diagonal spots beside the portal rather than inside it.
        player.teleportTo(destination, target.getX() + .5D + (destination.random.nextBoolean() ? 1 : -1),
                target.getY(), target.getZ() + .5D + (destination.random.nextBoolean() ? 1 : -1),
                player.getYRot(), player.getXRot());
        // Syncing and the completion packet happen only when complete reports true.
        if (entering && ResearchProgress.complete(player, "ENTEROUTER")) {
            ThaumometerItem.sync(player, "research_complete");
            PacketDistributor.sendToPlayer(player, new ResearchCompletedPayload("ENTEROUTER"));
        }
    }

    /**
     * Scans the 17×17 chunks around the source chunk, loading them if needed; ±8 chunks reaches up
     * to about 143 blocks, so the 128-block check trims the outer edge. The smallest squared
     * distance (including height) wins, and the first portal found keeps a tie.
     */
    private static BlockPos findReturnPortal(ServerLevel level, BlockPos source) {
        BlockPos closest = null;
        double distance = Double.MAX_VALUE;
        ChunkPos cp = new ChunkPos(source);
        for (int x = cp.x - 8; x <= cp.x + 8; x++)
            for (int z = cp.z - 8; z <= cp.z + 8; z++)
                for (Map.Entry<BlockPos, BlockEntity> entry :
                        level.getChunk(x, z).getBlockEntities().entrySet()) {
                    if (!(entry.getValue() instanceof Portal)) continue;
                    BlockPos p = entry.getKey();
                    if (Math.abs(p.getX() - source.getX()) > 128 || Math.abs(p.getZ() - source.getZ()) > 128) continue;
                    double d = p.distSqr(source);
                    if (d < distance) { distance = d; closest = p; }
                }
        return closest;
    }
}
