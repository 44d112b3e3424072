package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * The sealed door of a labyrinth's boss room. The door is filled with barrier blocks inside a
 * frame, with the lock in its middle; all three are unbreakable. Using the runed tablet on the
 * lock starts a 100-tick countdown, after which the lock and every barrier joined to it vanish and,
 * in the Outer Lands, the room behind is furnished and its boss woken through
 * {@link OuterBossRooms#create}.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterGate {
    private OuterGate() {
    }

    public static final DeferredBlock<Block> LOCK = DeferredBlock.createBlock(AlchemyContent.id("eldritch_lock"));
    public static final DeferredBlock<Block> FRAME = DeferredBlock.createBlock(AlchemyContent.id("eldritch_frame"));
    public static final DeferredBlock<Block> BARRIER = DeferredBlock.createBlock(AlchemyContent.id("eldritch_barrier"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Lock>> LOCK_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("eldritch_lock"));

    /** Ticks from using the tablet until the door opens. */
    static final int COUNTDOWN = 100;
    /** Most barrier blocks one lock clears, so a runaway search cannot eat a whole wall. */
    static final int MAX_BARRIERS = 256;

    /** Unbreakable and blast-proof, and no mob spawns on it. */
    static BlockBehaviour.Properties sealed() {
        return BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).sound(SoundType.STONE)
                .noLootTable().isValidSpawn((s, l, p, t) -> false);
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            helper.register(LOCK.getId(), new LockBlock(sealed().lightLevel(state -> 8)));
            helper.register(FRAME.getId(), new Block(sealed()));
            helper.register(BARRIER.getId(), new Block(sealed().noOcclusion().lightLevel(state -> 4)));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(LOCK_ENTITY.getId(),
                BlockEntityType.Builder.of(Lock::new, LOCK.get()).build(null)));
    }

    public static final class LockBlock extends BaseEntityBlock {
        LockBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(LockBlock::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Lock(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            return createTickerHelper(type, LOCK_ENTITY.get(), (l, p, s, be) -> Lock.tick(l, p, s, be));
        }

        /** The tablet is used up on an idle lock and starts its countdown; anything else passes. */
        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            if (!stack.is(OuterItems.TABLET.get()) || !(level.getBlockEntity(pos) instanceof Lock lock) || lock.count >= 0)
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            if (!level.isClientSide) {
                lock.count = 0;
                stack.shrink(1);
                lock.changed();
                level.playSound(null, pos, FociContent.sound("runicshieldcharge"), SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    public static final class Lock extends BlockEntity {
        /** Ticks since the tablet was used, or -1 while the lock waits for one. */
        public int count = -1;

        public Lock(BlockPos pos, BlockState state) {
            super(LOCK_ENTITY.get(), pos, state);
        }

        void changed() {
            setChanged();
            // The client runs its own countdown for the sparks, so it is told when it starts.
            if (level != null && !level.isClientSide)
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }

        public static void tick(Level level, BlockPos pos, BlockState state, Lock lock) {
            if (lock.count < 0) return;
            lock.count++;
            if (level.isClientSide) {
                OuterBossClient.lockEffects(pos);
                return;
            }
            if (lock.count % 20 == 0)
                level.playSound(null, pos, FociContent.sound("pump"), SoundSource.BLOCKS, 1.0F, 1.0F);
            if (lock.count >= COUNTDOWN) open((ServerLevel) level, pos);
        }

        /**
         * Removes the barriers joined to the lock through each other, then the lock itself. A lock
         * in a boss quarter of an Outer Lands maze then builds that room's boss encounter, the
         * kind taken from the maze's boss counter.
         */
        static void open(ServerLevel level, BlockPos pos) {
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            Set<BlockPos> seen = new HashSet<>();
            queue.add(pos);
            seen.add(pos);
            int removed = 0;
            while (!queue.isEmpty() && removed < MAX_BARRIERS) {
                BlockPos at = queue.poll();
                for (Direction side : Direction.values()) {
                    BlockPos next = at.relative(side);
                    if (seen.add(next) && level.getBlockState(next).is(BARRIER.get())) {
                        level.removeBlock(next, false);
                        queue.add(next);
                        removed++;
                    }
                }
            }
            level.removeBlock(pos, false);
            level.playSound(null, pos, FociContent.sound("craftstart"), SoundSource.BLOCKS, 1.0F, 1.0F);
            if (!level.dimension().equals(OuterDimension.KEY)) return;
            int chunkX = pos.getX() >> 4, chunkZ = pos.getZ() >> 4;
            Cell cell = OuterMazeData.get(level).cell(chunkX, chunkZ);
            if (cell == null || cell.feature < 2 || cell.feature > 5) return;
            // Quarter 2 is the north-west chunk of the room; 3 lies east of it, 4 south, 5 both.
            int quarter = cell.feature - 2;
            OuterBossRooms.create(level, pos, chunkX - (quarter & 1), chunkZ - (quarter >> 1), cell.feature,
                    OuterMazeData.get(level).nextBoss(level.random));
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
            super.saveAdditional(tag, provider);
            tag.putInt("count", count);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
            super.loadAdditional(tag, provider);
            count = tag.contains("count") ? tag.getInt("count") : -1;
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
            return saveWithoutMetadata(provider);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
