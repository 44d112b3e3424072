/*
 * Adds a block that listens for note block notes and outputs redstone when it hears its own. Note
 * block play events on the server are collected into a per-level list, which the end of each level
 * tick empties, so an ear's ticker only sees notes from the current tick. Each ear stores a pitch,
 * set by right-clicking, and a tone taken from the block beneath it. A note matching both within
 * 64 blocks shows a particle above the ear and powers it for about 10 ticks. The ear's block
 * events carry its tone and pitch, and clients turn them into a sound and a note particle.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.NoteBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ArcaneEar {
    public static final DeferredHolder<Block, EarBlock> BLOCK = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("arcane_ear"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EarEntity>> ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("arcane_ear"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Block, item and block entity type share one id; the item and entity type call
        // BLOCK.get(), so they need the block registry's event to have run first.
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new EarBlock(BlockBehaviour.Properties.of()
                .strength(2.5F, TC4SoundTypes.res(10.0F)).sound(SoundType.WOOD).noOcclusion())));
        event.register(Registries.ITEM, helper -> helper.register(BLOCK.getId(), new BlockItem(BLOCK.get(), new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(ENTITY.getId(),
                BlockEntityType.Builder.of(EarEntity::new, BLOCK.get()).build(null)));
    }

    /**
     * tone is the legacyTone code of the note block's instrument (-1 when it has none) and note is
     * its vanilla pitch id; tick compares both against an ear's stored values.
     */
    record Note(BlockPos pos, int tone, int note) {}

    // Notes played by note blocks during the current tick, per level
    static final Map<Level, List<Note>> NOTES = new WeakHashMap<>();

    /**
     * Maps the five instruments an ear can tell apart to codes 0 to 4, matching the sound switch
     * in triggerEvent. Any other instrument gives -1, which no tone produced by floorTone equals,
     * so such notes never trigger an ear.
     */
    static int legacyTone(NoteBlockInstrument instrument) {
        return switch (instrument) {
            case BASEDRUM -> 1;
            case SNARE -> 2;
            case HAT -> 3;
            case BASS -> 4;
            case HARP -> 0;
            default -> -1;
        };
    }

    /**
     * Picks the ear's tone from the block below, checking sound type and tags first and falling
     * back to that block's instrument. For example planks give 4 (bass), glass gives 3, and a
     * block whose instrument has no code gives 0 (harp).
     */
    static int floorTone(BlockState state) {
        if (state.getSoundType() == SoundType.WOOD || state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS)) return 4;
        if (state.getSoundType() == SoundType.GLASS) return 3;
        if (state.getSoundType() == SoundType.SAND || state.is(Blocks.GRAVEL) || state.is(Blocks.SOUL_SAND)) return 2;
        if (state.getSoundType() == SoundType.STONE) return 1;
        int tone = legacyTone(state.instrument());
        // Turning -1 into 0 keeps every ear on a playable tone.
        return tone < 0 ? 0 : tone;
    }

    @EventBusSubscriber(modid = "tc4modern")
    public static final class Events {
        @SubscribeEvent
        static void note(NoteBlockEvent.Play event) {
            // Only server levels are recorded; the position is made immutable because the list
            // outlives the event.
            if (!event.getLevel().isClientSide() && event.getLevel() instanceof Level level) {
                NOTES.computeIfAbsent(level, ignored -> new ArrayList<>()).add(new Note(event.getPos().immutable(),
                        legacyTone(event.getInstrument()), event.getVanillaNoteId()));
            }
        }

        @SubscribeEvent
        static void end(LevelTickEvent.Post event) {
            if (event.getLevel().isClientSide()) return;
            List<Note> notes = NOTES.get(event.getLevel());
            // Emptying rather than removing keeps the list for the next tick; a note recorded
            // after the ears have ticked is cleared without being matched.
            if (notes != null) notes.clear();
        }

        @SubscribeEvent
        static void unload(LevelEvent.Unload event) {
            if (!event.getLevel().isClientSide()) NOTES.remove(event.getLevel());
        }
    }

    public static final class EarBlock extends BaseEntityBlock {
        static final MapCodec<EarBlock> CODEC = simpleCodec(EarBlock::new);
        /**
         * ACTIVE mirrors whether the entity's redstoneSignal is above zero; tick and notifySignal
         * keep the two in step.
         */
        static final BooleanProperty ACTIVE = BooleanProperty.create("active");

        EarBlock(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(ACTIVE);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new EarEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Ears tick only on the server, where NOTES is filled.
            return level.isClientSide ? null : createTickerHelper(type, ENTITY.get(),
                    (tickLevel, pos, blockState, entity) -> EarEntity.tick(tickLevel, pos, blockState, entity));
        }

        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // Any remaining countdown gives full strength 15; getDirectSignal returns the same, so
            // the ear strongly powers blocks on every side.
            return level.getBlockEntity(pos) instanceof EarEntity ear && ear.redstoneSignal > 0 ? 15 : 0;
        }

        @Override
        protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return getSignal(state, level, pos, direction);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof EarEntity ear) {
                // Steps the pitch through 0 to 24 and wraps, so 24 goes back to 0; the new pitch
                // is then played so the player hears it.
                ear.note = (byte) ((ear.note + 1) % 25);
                ear.setChanged();
                ear.trigger(true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
            // Left-clicking replays the current pitch without changing it.
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof EarEntity ear) ear.trigger(true);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
            // The tone is cached from the block below whenever a neighbor changes, because tick
            // compares notes against the cached value.
            if (level.getBlockEntity(pos) instanceof EarEntity ear) ear.updateTone();
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
            if (level.getBlockEntity(pos) instanceof EarEntity ear) ear.updateTone();
        }

        @Override
        protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int tone, int note) {
            // Codes above 4 are not ear events and go to the default handling. On the server,
            // returning true lets the event be sent to nearby clients, which then run this method
            // again to make the sound and particle.
            if (tone > 4) return super.triggerEvent(state, level, pos, tone, note);
            if (!level.isClientSide) return true;
            if (tone >= 0) {
                Holder<SoundEvent> sound = switch (tone) {
                    case 1 -> SoundEvents.NOTE_BLOCK_BASEDRUM;
                    case 2 -> SoundEvents.NOTE_BLOCK_SNARE;
                    case 3 -> SoundEvents.NOTE_BLOCK_HAT;
                    case 4 -> SoundEvents.NOTE_BLOCK_BASS;
                    default -> SoundEvents.NOTE_BLOCK_HARP;
                };
                // Pitch doubles every 12 steps around note 12: note 0 gives 0.5, note 12 gives 1.0
                // and note 24 gives 2.0.
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound.value(),
                        SoundSource.RECORDS, 3.0F, (float) Math.pow(2.0, (note - 12) / 12.0), false);
            }
            // The note particle takes its colour from the first speed value, so note/24 spreads
            // the 25 pitches across 0 to 1.
            level.addParticle(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                    note / 24.0, 0.0, 0.0);
            return true;
        }
    }

    public static final class EarEntity extends BlockEntity {
        /**
         * note is the pitch 0 to 24 and tone is the floorTone code for the block below. Both are
         * saved; redstoneSignal is not, so it restarts at 0 after loading.
         */
        byte note;
        byte tone;
        /**
         * Ticks of redstone output left; set to 10 on a match and counted down in tick.
         */
        int redstoneSignal;

        EarEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        void updateTone() {
            // Does nothing before the entity has a level.
            if (level != null) tone = (byte) floorTone(level.getBlockState(worldPosition.below()));
        }

        void trigger(boolean sound) {
            // A non-air block above the ear suppresses both the sound and the particle.
            if (!level.getBlockState(worldPosition.above()).isAir()) return;
            // A tone of -1 shows only the particle, without playing a sound
            int tone = sound ? floorTone(level.getBlockState(worldPosition.below())) : -1;
            // The tone and note travel in the block event's two ints and come back as
            // triggerEvent's arguments.
            level.blockEvent(worldPosition, BLOCK.get(), tone, note);
        }

        void notifySignal() {
            boolean active = redstoneSignal > 0;
            if (getBlockState().getValue(EarBlock.ACTIVE) != active)
                level.setBlock(worldPosition, getBlockState().setValue(EarBlock.ACTIVE, active), 2);
            level.updateNeighborsAt(worldPosition, BLOCK.get());
            level.updateNeighborsAt(worldPosition.below(), BLOCK.get());
        }

        static void tick(Level level, BlockPos pos, BlockState state, EarEntity entity) {
            // Resyncs ACTIVE when it disagrees with the counter, as after a reload where the
            // counter is back at 0.
            if (state.getValue(EarBlock.ACTIVE) != entity.redstoneSignal > 0) entity.notifySignal();
            // Counts down, and the tick it reaches 0 turns the output off; set to 10, it reaches 0
            // ten ticks later.
            if (entity.redstoneSignal > 0 && --entity.redstoneSignal == 0) entity.notifySignal();
            List<Note> notes = NOTES.get(level);
            if (notes == null) return;
            for (Note note : notes) {
                // 4096 is 64 squared, so notes within 64 blocks count. The first match re-arms the
                // countdown at 10 and stops the loop, so a note repeated often enough keeps the
                // ear powered.
                if (note.tone == entity.tone && note.note == entity.note && note.pos.distSqr(pos) <= 4096.0) {
                    entity.trigger(false);
                    entity.redstoneSignal = 10;
                    entity.notifySignal();
                    return;
                }
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putByte("note", note);
            tag.putByte("tone", tone);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // Clamping keeps a saved pitch within 0 to 24; the tone is read as saved.
            note = (byte) Mth.clamp(tag.getByte("note"), 0, 24);
            tone = tag.getByte("tone");
        }
    }
}
