/*
 * Runed-stone traps and crusted-opening vents are two blocks sharing one block entity type, whose
 * ticking Device uses its count field as a countdown that differs by block. On the server, a trap
 * whose countdown runs out hurts the closest player within 3 blocks, sometimes adds temporary
 * warp, and sends a TrapZap payload to nearby clients, which OuterDevicesClient.zap draws. A vent
 * counts down to a puff, sent as block event 1, and then to a crab spawn. triggerEvent turns block
 * event 1 into a venting window that the client tick spends on particles. The block entity type
 * builder calls TRAP.get() and VENT.get(), so the blocks must already be registered when it runs.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Outer Lands devices. The trap is a runed stone block that hurts the nearest close
 * player, sometimes adds temporary warp, and sends a zap effect; the vent is a crusted
 * opening that puffs gas and, with players near and few crabs around, spawns eldritch
 * crabs. Both blocks share one block entity type.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterDevices {

    /**
     * Holders are created from ids only and resolve once register has put the blocks into the
     * registry.
     */
    public static final DeferredHolder<Block, DeviceBlock> TRAP = block("runed_stone");
    public static final DeferredHolder<Block, DeviceBlock> VENT = block("crusted_opening");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Device>> TYPE = DeferredHolder.create(
            Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("outer_device"));

    static DeferredHolder<Block, DeviceBlock> block(String name) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(name));
    }

    @SubscribeEvent
    static void register(RegisterEvent e) {
        // Both blocks are DeviceBlock instances; the constructor flag alone decides trap (false)
        // or vent (true) behaviour.
        e.register(Registries.BLOCK, h -> {
            h.register(TRAP.getId(), new DeviceBlock(false));
            h.register(VENT.getId(), new DeviceBlock(true));
        });
        // Passing null to build means no data fixer type is attached to this block entity type.
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(TYPE.getId(),
                BlockEntityType.Builder.of(Device::new, TRAP.get(), VENT.get()).build(null)));
    }

    public static final class DeviceBlock extends BaseEntityBlock {
        /**
         * True for the vent; it sets the light level, the codec's rebuilt block and the experience
         * drop.
         */
        final boolean vent;

        DeviceBlock(boolean vent) {
            // Both blocks have hardness 15 and blast resistance 30, drop no loot, and never allow
            // mob spawns on top; only the vent emits light (level 4).
            super(BlockBehaviour.Properties.of().strength(15.0F, 30.0F).sound(SoundType.STONE)
                    .noOcclusion().noLootTable().lightLevel(s -> vent ? 4 : 0)
                    .isValidSpawn((s, g, p, t) -> false));
            this.vent = vent;
            // FACING defaults to DOWN, so a vent placed without a set direction spawns crabs below
            // itself.
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.DOWN));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            // The codec rebuilds a block with this block's vent flag, so decoding keeps the
            // trap/vent split.
            return simpleCodec(p -> new DeviceBlock(vent));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(BlockStateProperties.FACING);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Device(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // createTickerHelper returns a ticker only when the requested type is TYPE, and it
            // runs on both client and server.
            return createTickerHelper(type, TYPE.get(), (lvl, pos, st, be) -> Device.tick(lvl, pos, st, be));
        }

        // experience dropped when the block is broken; vents give more
        @Override
        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
            // Vents drop 6 to 10 experience, traps 1 to 4.
            return vent ? 6 + level.getRandom().nextInt(5) : 1 + level.getRandom().nextInt(4);
        }
    }

    public static final class Device extends BlockEntity {
        /**
         * Countdown shared by both modes; its start value is set by the block type in the
         * constructor.
         */
        public int count;
        /**
         * Starts at a random 0 to 499 on the first tick and then goes up by one every tick.
         */
        public int ticks;
        /**
         * Client-side ticks of heavy puffing left, set to 20 by block event 1.
         */
        public int venting;
        boolean initialized;

        Device(BlockPos pos, BlockState state) {
            super(TYPE.get(), pos, state);
            // A new vent waits 150 ticks before its first cycle; a new trap waits 20.
            count = state.is(VENT.get()) ? 150 : 20;
        }

        public Direction facing() {
            return getBlockState().getValue(BlockStateProperties.FACING);
        }

        public void face(Direction direction) {
            // Flag 3 both notifies neighbours and sends the new state to clients, so the renderer
            // and particles pick up the new direction.
            level.setBlock(worldPosition, getBlockState().setValue(BlockStateProperties.FACING, direction), 3);
        }

        static void tick(Level level, BlockPos pos, BlockState state, Device device) {
            boolean vent = state.is(VENT.get());
            if (!device.initialized) {
                device.initialized = true;
                device.ticks = level.random.nextInt(500);
            }
            device.ticks++;

            // Clients only draw vent particles; traps do nothing client-side, and the countdown
            // logic runs only on the server.
            if (level.isClientSide) {
                if (vent) {
                    // During a puff each tick emits 3 particles, so a 20-tick puff gives 60;
                    // otherwise a vent emits one particle with a 1-in-20 chance each tick.
                    if (device.venting > 0) {
                        device.venting--;
                        for (int i = 0; i < 3; i++) {
                            OuterDevicesClient.vent(device);
                        }
                    } else if (level.random.nextInt(20) == 0) {
                        OuterDevicesClient.vent(device);
                    }
                }
                return;
            }

            ServerLevel server = (ServerLevel) level;
            if (!vent) {
                // Post-decrement fires on the tick when count was already 0 or less: from 20 that
                // is the 21st tick, after which the wait is 10 to 34 ticks.
                if (device.count-- <= 0) {
                    device.count = 10 + level.random.nextInt(25);
                    // Only players within 3 blocks of the block centre count, and spectators are
                    // included since the flag passed is false.
                    Player p = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3.0, false);
                    if (p != null) {
                        p.hurt(level.damageSources().magic(), 2.0F);
                        // Half the time a server player also gains 1 or 2 points of temporary
                        // warp.
                        if (level.random.nextBoolean() && p instanceof ServerPlayer player) {
                            PlayerWarp.add(player, WarpState.Kind.TEMPORARY, 1 + level.random.nextInt(2));
                        }
                        // The zap goes to every player within 32 blocks of the trap, with none
                        // excluded, so onlookers see it too.
                        PacketDistributor.sendToPlayersNear(server, null, pos.getX(), pos.getY(), pos.getZ(),
                                32.0, new TrapZap(pos, p.getId()));
                    }
                }
                return;
            }

            // Vent — puffs gas and spawns crabs while players are near
            if (--device.count < 0) {
                device.count = 50 + level.random.nextInt(50);
                return;
            }
            // The vent acts only if some player is within 16 blocks.
            boolean active = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16.0, false) != null;
            // The crab cap counts crabs in the block's box grown 32 blocks each way; the vent
            // stops at 6 or more.
            boolean full = level.getEntitiesOfClass(EldritchCrab.class,
                    new AABB(pos).inflate(32.0)).size() > 5;
            // At count 15 the vent puffs: block event 1 reaches triggerEvent on clients, starting
            // their 20-tick burst, and plays a fizz sound.
            if (active && !full && device.count == 15) {
                level.blockEvent(pos, state.getBlock(), 1, 0);
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.0F);
            }
            // Fifteen ticks after the puff count reaches 0 and a crab spawns; if no player is near
            // or the cap is hit then, count drops to -1 next tick and reloads 50 to 99.
            if (active && !full && device.count <= 0) {
                device.count = 150 + level.random.nextInt(100);
                Direction direction = device.facing();
                EldritchCrab crab = CrabContent.CRAB.get().create(level);
                // The crab appears centred in the block next to the vent on its facing side.
                BlockPos at = pos.relative(direction);
                crab.moveTo(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 0.0F, 0.0F);
                crab.finalizeSpawn(server, server.getCurrentDifficultyAt(at), MobSpawnType.SPAWNER, null);
                crab.setHelm(false);
                // It is pushed out along the facing direction at 0.2 blocks per tick.
                crab.setDeltaMovement(direction.getStepX() * 0.2, direction.getStepY() * 0.2, direction.getStepZ() * 0.2);
                level.addFreshEntity(crab);
                level.playSound(null, pos, FociContent.sound("gore"), SoundSource.BLOCKS, 0.5F, 1.0F);
            }
        }

        @Override
        public boolean triggerEvent(int id, int value) {
            // Id 1 is the vent puff sent by tick; other ids go to the default handling.
            if (id == 1) { // vent puff
                venting = 20;
                return true;
            }
            return super.triggerEvent(id, value);
        }
    }

    /** Zap line from a trap to a victim. */
    public record TrapZap(BlockPos from, int entity) implements CustomPacketPayload {
        static final Type<TrapZap> TYPE = new Type<>(AlchemyContent.id("outer_trap_zap"));
        /**
         * Wire format is the block position followed by the target's entity id as a VarInt, read
         * back in that same order.
         */
        static final StreamCodec<FriendlyByteBuf, TrapZap> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBlockPos(p.from);
                    b.writeVarInt(p.entity);
                },
                b -> new TrapZap(b.readBlockPos(), b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    static void payloads(RegisterPayloadHandlersEvent e) {
        // Zaps go server to client only under this channel version; the handler queues the work
        // onto the client main thread before it touches the level.
        e.registrar("tc4-outer-1").playToClient(TrapZap.TYPE, TrapZap.CODEC, (payload, context) ->
                context.enqueueWork(() -> OuterDevicesClient.zap(payload)));
    }
}
