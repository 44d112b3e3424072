/*
 * Implements an essentia tube block: a block entity that passes every IEssentiaTransport call to
 * its TubeState and gives that state world access through a Host adapter. The server tick drives
 * the state, and valves get an extended host that adds redstone power, a squeak sound and syncing.
 * The state reports venting and creaking as block events, which reach triggerEvent on clients and
 * start a particle countdown that clientTick consumes. Wand use changes open sides or facing, and
 * sync() pushes the whole saved tag to clients through getUpdateTag.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.AspectOrder;
import thaumcraft.common.tiles.essentia.TubeState;
import thaumcraft.common.tiles.essentia.TubeVariants;

/**
 * Block entity for essentia tubes. Implements {@link IEssentiaTransport} by delegating to its
 * {@link TubeState}.
 */
public class EssentiaTubeEntity extends BlockEntity implements IEssentiaTransport {

    /**
     * Holds all transport data (essentia, suction, facing, open sides); the save, load and
     * interface methods all read or write it directly, and its runtime class picks the valve and
     * filter branches.
     */
    public final TubeState state;

    /** Random source handed to the tube state logic. */
    private final Random random = new Random();

    /**
     * Colour of the current vent, set on the client by event 1 in triggerEvent and read by
     * clientTick.
     */
    public int ventColor;

    /**
     * Client-side countdown of vent ticks; event 1 resets it to 50 and clientTick decrements it.
     */
    private int clientVenting;

    /** A vent particle request: position, motion and colour. */
    public record Vent(Level level, double x, double y, double z, double dx, double dy, double dz, int color) {}

    /** Client hook that spawns vent particles; does nothing by default. */
    public static Consumer<Vent> clientVent = vent -> {};

    // ---------------------------------------------------------------- construction

    /** Creates a plain tube with its own default state. */
    public EssentiaTubeEntity(BlockPos pos, BlockState blockState) {
        // Uses the registered tube type with a fresh plain TubeState; variants go through the
        // other constructor with their own state subclass.
        this(EssentiaTubes.TUBE_ENTITY.get(), pos, blockState, new TubeState());
    }

    /** Creates a tube of the given type with the given state. */
    public EssentiaTubeEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState, TubeState state) {
        super(type, pos, blockState);
        this.state = state;
    }

    // ---------------------------------------------------------------- interaction

    /** Wand use: toggles the side aimed at, or cycles the facing when the centre is aimed at. */
    public void useWand(UseOnContext context) {
        Player player = context.getPlayer();
        // Only the server changes state; the client sees the result through sync().
        if (player == null || level == null || level.isClientSide) {
            return;
        }

        Vec3 eye = player.getEyePosition();
        // The ray runs from the eye along the look vector for the player's block reach, so only
        // boxes within reach can be picked.
        Vec3 far = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));

        int side = -1;
        double nearest = Double.POSITIVE_INFINITY;
        // Indices 0-5 are side stubs and 6 is the centre. A stub is a candidate only when the
        // neighbour on that side is a transport, and the i >= 6 test skips the neighbour lookup
        // for the centre, which is always a candidate. The hit nearest the eye wins.
        for (int i = 0; i <= 6; i++) {
            if (i >= 6 || level.getBlockEntity(worldPosition.relative(Direction.from3DDataValue(i))) instanceof IEssentiaTransport) {
                Optional<Vec3> hit = traceBox(i).move(worldPosition).clip(eye, far);
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                    nearest = eye.distanceToSqr(hit.get());
                    side = i;
                }
            }
        }
        // The ray missed every candidate box, so nothing changes and no sound plays.
        if (side < 0) {
            return;
        }

        level.playSound(null, worldPosition, SoundEvent.createVariableRangeEvent(AlchemyContent.id("tool")),
                SoundSource.BLOCKS, 0.5F, 0.9F + level.random.nextFloat() * 0.2F);

        if (side >= 6) {
            // Valves sync and return here, so they never reach the facing search for plain tubes
            // below.
            if (state instanceof TubeVariants.Valve) {
                // Valves face the next side that has no connected transport.
                for (int i = state.facing.get3DDataValue() + 1; i < 20; i++) {
                    Direction d = Direction.from3DDataValue(i % 6);
                    if (!(level.getBlockEntity(worldPosition.relative(d)) instanceof IEssentiaTransport)) {
                        state.facing = d;
                        break;
                    }
                }
                sync();
                return;
            }

            // For a plain tube, the facing becomes the next direction whose opposite side has a
            // connectable transport neighbour, so the tube faces away from a link.
            for (int i = state.facing.get3DDataValue() + 1; i < 20; i++) {
                Direction d = Direction.from3DDataValue(i % 6);
                Direction opposite = d.getOpposite();
                if (level.getBlockEntity(worldPosition.relative(opposite)) instanceof IEssentiaTransport && isConnectable(opposite)) {
                    state.facing = d;
                    break;
                }
            }
        } else {
            // A side stub was hit; its open flag is flipped.
            state.openSides[side] = !state.openSides[side];

            // Mirror the change on a neighbouring tube.
            Direction d = Direction.from3DDataValue(side);
            if (level.getBlockEntity(worldPosition.relative(d)) instanceof EssentiaTubeEntity other) {
                // Writes the neighbour's opposite side to match so both ends of the link agree,
                // then syncs that neighbour separately because it is a different block entity.
                other.state.openSides[d.getOpposite().get3DDataValue()] = state.openSides[side];
                other.sync();
            }
        }
        sync();
    }

    /** Hit boxes for the six side stubs (0-5) and the centre (6). */
    static AABB traceBox(int box) {
        // Stub thickness runs from 0.42 to 0.58 on the two axes across the stub. The values are
        // float literals widened to double.
        double a = 0.42F, b = 0.58F;

        return switch (box) {
            // Boxes 0-5 follow Direction 3D data order (down, up, north, south, west, east), and
            // each runs from its face to the block centre at 0.5.
            case 0 -> new AABB(a, 0.0D, a, b, 0.5D, b);
            case 1 -> new AABB(a, 0.5D, a, b, 1.0D, b);
            case 2 -> new AABB(a, a, 0.0D, b, b, 0.5D);
            case 3 -> new AABB(a, a, 0.5D, b, b, 1.0D);
            case 4 -> new AABB(0.0D, a, a, 0.5D, b, b);
            case 5 -> new AABB(0.5D, a, a, 1.0D, b, b);
            // The centre cube spans 11/32 to 21/32 (0.34375 to 0.65625) on every axis and is wider
            // than the stubs, so aiming near the middle tends to pick it.
            default -> new AABB(11.0D / 32.0D, 11.0D / 32.0D, 11.0D / 32.0D, 21.0D / 32.0D, 21.0D / 32.0D, 21.0D / 32.0D);
        };
    }

    /** Marks the tile changed and sends block and block-entity updates to clients. */
    void sync() {
        setChanged();
        // Sending the block update makes the client receive getUpdatePacket, whose tag is the full
        // save data.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    // ---------------------------------------------------------- gameplay logic

    TubeState.Host host() {
        // Creates a new adapter on each call. The state sees the world only through it:
        // neighbours, the shared Random, block events for vent (id 1, the aspect index as param)
        // and creak (id 0), and dirty marking.
        return new TubeState.Host() {

            @Override
            public IEssentiaTransport connectable(Direction side) {
                return EssentiaTransport.connectable(level, worldPosition, side);
            }

            @Override
            public Random random() {
                return random;
            }

            @Override
            public void vent(int aspectIndex) {
                // A block event rather than a direct effect, so triggerEvent can show the vent on
                // clients.
                level.blockEvent(worldPosition, getBlockState().getBlock(), 1, aspectIndex);
            }

            @Override
            public void creak() {
                level.blockEvent(worldPosition, getBlockState().getBlock(), 0, 0);
            }

            @Override
            public void changed() {
                // Only marks the chunk dirty; unlike sync() it sends nothing to clients.
                setChanged();
            }
        };
    }

    /** Server tick: valves get a host that also reports redstone power. */
    public static void serverTick(Level level, BlockPos pos, BlockState blockState, EssentiaTubeEntity tile) {
        if (tile.state instanceof TubeVariants.Valve valve) {
            TubeState.Host base = tile.host();
            // Wraps the base host and adds power, squeak and sync, which only valves use; the
            // first five calls pass straight through to the base host.
            valve.serverTick(new TubeVariants.Valve.PowerHost() {

                @Override
                public IEssentiaTransport connectable(Direction side) {
                    return base.connectable(side);
                }

                @Override
                public Random random() {
                    return base.random();
                }

                @Override
                public void vent(int aspectIndex) {
                    base.vent(aspectIndex);
                }

                @Override
                public void creak() {
                    base.creak();
                }

                @Override
                public void changed() {
                    base.changed();
                }

                @Override
                public boolean powered() {
                    // True when any neighbour delivers a redstone signal to this position.
                    return level.hasNeighborSignal(pos);
                }

                @Override
                public void squeek() {
                    EssentiaTubeEntity.squeek(level, pos);
                }

                @Override
                public void sync() {
                    tile.sync();
                }
            });
        } else {
            // Non-valve states tick with the plain host.
            tile.state.serverTick(tile.host());
        }
    }

    /** Plays the valve squeak sound. */
    static void squeek(Level level, BlockPos pos) {
        level.playSound(null, pos, SoundEvent.createVariableRangeEvent(AlchemyContent.id("squeek")),
                SoundSource.BLOCKS, 0.7F, 0.9F + level.random.nextFloat() * 0.2F);
    }

    // ---------------------------------------------------------- client-only flavour

    /** Client tick: spawns vent particles while venting. */
    public static void clientTick(Level level, BlockPos pos, BlockState blockState, EssentiaTubeEntity tile) {
        if (tile.state instanceof TubeVariants.Valve valve) {
            valve.clientTick();
        }

        // Returns at once when idle. Otherwise it decrements first and stops when the count
        // reaches zero, so a reset to 50 gives particles on 49 ticks.
        if (tile.clientVenting <= 0 || --tile.clientVenting <= 0) {
            return;
        }
        // Seeding with the tile's hash gives the same angles every tick, so each tube always vents
        // in one fixed direction.
        Random rand = new Random(tile.hashCode() * 4L);
        float rotX = rand.nextFloat() * 360.0F;
        float rotY = rand.nextFloat() * 360.0F;
        // Converts the random pitch (rotX) and yaw (rotY) in degrees to a unit vector, which the
        // division by 5 below scales to speed 0.2.
        double vx = -Math.sin(rotY / 180.0F * Math.PI) * Math.cos(rotX / 180.0F * Math.PI);
        double vy = -Math.sin(rotX / 180.0F * Math.PI);
        double vz = Math.cos(rotY / 180.0F * Math.PI) * Math.cos(rotX / 180.0F * Math.PI);

        // Particles start at the block centre; clientVent does nothing until the client replaces
        // it.
        clientVent.accept(new Vent(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                vx / 5.0D, vy / 5.0D, vz / 5.0D, tile.ventColor));
    }

    // ---------------------------------------------------------- block events

    /**
     * {@link Block#triggerEvent}: {@code 0} plays a creak, {@code 1} starts venting particles in the
     * colour of the aspect at index {@code param}.
     */
    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 0) {
            if (level.isClientSide) {
                level.playLocalSound(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D,
                        SoundEvent.createVariableRangeEvent(AlchemyContent.id("creak")), SoundSource.BLOCKS,
                        1.0F, 1.3F + level.random.nextFloat() * 0.2F, false);
            }
            // Returns true on both sides so the event counts as handled; only the client plays the
            // sound.
            return true;
        }
        if (id == 1) {
            if (level.isClientSide) {
                // The extinguish hiss plays only when a vent starts, not when a new event extends
                // a running vent.
                if (clientVenting <= 0) {
                    level.playLocalSound(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D,
                            SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.1F, 1.0F + level.random.nextFloat() * 0.1F, false);
                }
                clientVenting = 50;
                Aspect aspect = AspectOrder.at(param);
                // Falls back to grey when the param does not map to an aspect in AspectOrder.
                ventColor = aspect == null ? 0xAAAAAA : aspect.getColor();
            }
            return true;
        }
        return super.triggerEvent(id, param);
    }

    // ---------------------------------------------------------- save/load

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // Type and suction type are written only when set, so an empty tube has no "type" key.
        if (state.essentiaType != null) {
            tag.putString("type", state.essentiaType.getTag());
        }

        tag.putInt("amount", state.essentiaAmount);
        // Sides are stored as a six-byte 0/1 array and facing as its 3D data value, which
        // loadAdditional reverses.
        byte[] openSides = new byte[6];
        for (int i = 0; i < 6; ++i) {
            openSides[i] = state.openSides[i] ? (byte) 1 : (byte) 0;
        }

        tag.putInt("side", state.facing.get3DDataValue());
        tag.putByteArray("open", openSides);
        if (state.suctionType != null) {
            tag.putString("stype", state.suctionType.getTag());
        }

        tag.putInt("samount", state.suction);
        if (state instanceof TubeVariants.Filter filter && filter.aspectFilter != null) {
            tag.putString("AspectFilter", filter.aspectFilter.getTag());
        }

        if (state instanceof TubeVariants.Valve valve) {
            tag.putBoolean("flow", valve.allowFlow);
            tag.putBoolean("hadpower", valve.wasPoweredLastTick);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        state.essentiaType = Aspect.getAspect(tag.getString("type"));
        state.essentiaAmount = tag.getInt("amount");
        state.facing = Direction.from3DDataValue(tag.getInt("side"));

        byte[] openSides = tag.getByteArray("open");
        // An array of any other length, including the empty one returned for a missing key, leaves
        // the current open sides unchanged.
        if (openSides.length == 6) {
            for (int i = 0; i < 6; ++i) {
                state.openSides[i] = openSides[i] == 1;
            }
        }
        state.suctionType = Aspect.getAspect(tag.getString("stype"));
        state.suction = tag.getInt("samount");
        if (state instanceof TubeVariants.Filter filter) {
            filter.aspectFilter = Aspect.getAspect(tag.getString("AspectFilter"));
        }

        if (state instanceof TubeVariants.Valve valve) {
            // A missing "flow" key means the valve is open; a missing "hadpower" reads as false.
            valve.allowFlow = !tag.contains("flow") || tag.getBoolean("flow");
            valve.wasPoweredLastTick = tag.getBoolean("hadpower");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved data.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, so clients load the data through
        // loadAdditional.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---------------------------------------------------- IEssentiaTransport

    @Override
    public boolean isConnectable(Direction face) {
        return state.isConnectable(face);
    }

    @Override
    public boolean canInputFrom(Direction face) {
        return state.canInputFrom(face);
    }

    @Override
    public boolean canOutputTo(Direction face) {
        return state.canOutputTo(face);
    }

    @Override
    public void setSuction(Aspect aspect, int amount) {
        state.setSuction(aspect, amount);
    }

    @Override
    public Aspect getSuctionType(Direction face) {
        return state.getSuctionType(face);
    }

    @Override
    public int getSuctionAmount(Direction face) {
        return state.getSuctionAmount(face);
    }

    @Override
    public int takeEssentia(Aspect aspect, int amount, Direction face) {
        int taken = state.takeEssentia(aspect, amount, face);
        // Marks the chunk dirty only when essentia actually moved, which avoids needless saves on
        // failed transfers.
        if (taken > 0) {
            setChanged();
        }
        return taken;
    }

    @Override
    public int addEssentia(Aspect aspect, int amount, Direction face) {
        // Same rule as takeEssentia: it marks the chunk dirty only on a non-zero transfer.
        int added = state.addEssentia(aspect, amount, face);
        if (added > 0) {
            setChanged();
        }
        return added;
    }

    @Override
    public Aspect getEssentiaType(Direction face) {
        return state.getEssentiaType(face);
    }

    @Override
    public int getEssentiaAmount(Direction face) {
        return state.getEssentiaAmount(face);
    }

    @Override
    public int getMinimumSuction() {
        return state.getMinimumSuction();
    }

    @Override
    public boolean renderExtendedTube() {
        return state.renderExtendedTube();
    }
}
