/*
 * Generates a ring-shaped shrine during world generation, and only when
 * WorldgenConfig.structures() allows it. place first probes five ground points with validSpawn. It
 * then works through a 7x7 square minus its corners, laying a floor and clearing the space above
 * each column. The centre column gets an altar and obelisk, which may be set up as a spawner
 * ringed by banners, and posts go at odd offsets along the edges. An aura node is placed last,
 * above the altar. Every block write goes through set, which uses Block.UPDATE_ALL.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class CrimsonRingFeature extends Feature<NoneFeatureConfiguration> {
    public CrimsonRingFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!WorldgenConfig.structures()) {
            return false;
        }
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        // The origin is lowered by one, so y is the floor level: offset 0 of the column loop and
        // the level each spawn probe starts scanning from.
        BlockPos origin = context.origin().below();
        int x = origin.getX();
        int y = origin.getY();
        int z = origin.getZ();
        // Only these five points are probed (one corner, the centre, two edge midpoints and the
        // far corner), and all of them must pass before any block is written.
        if (!validSpawn(level, x - 3, y, z - 3) || !validSpawn(level, x, y, z) || !validSpawn(level, x + 3, y, z)
                || !validSpawn(level, x + 3, y, z + 3) || !validSpawn(level, x, y, z + 3)) {
            return false;
        }
        BlockState cap = CrimsonContent.OBSIDIAN_TILE.get().defaultBlockState();
        for (int ringX = x - 3; ringX <= x + 3; ++ringX) {
            for (int ringZ = z - 3; ringZ <= z + 3; ++ringZ) {
                boolean edge = ringX == x - 3 || ringX == x + 3 || ringZ == z - 3 || ringZ == z + 3;
                // The abs checks alone pick out the four corners (|dx| = |dz| = 3), so 45 of the
                // 49 columns are built.
                if (edge && Math.abs(ringX - x) == 3 && Math.abs(ringZ - z) == 3) {
                    continue;
                }
                // Offsets -4..0 always become floor: obsidian one time in four, tile otherwise.
                // Offsets 1..4 end as air, because the second set overwrites the first, except a
                // banner already placed at offset 1, which is kept.
                for (int heightOffset = -4; heightOffset <= 4; ++heightOffset) {
                    BlockPos pos = new BlockPos(ringX, y + heightOffset, ringZ);
                    BlockState old = level.getBlockState(pos);
                    // Banners are placed during the centre column, but columns after it in loop
                    // order, such as (x+3, z) and (x, z+3), are built later; without this check
                    // their air pass would erase those banners.
                    if (heightOffset == 1 && old.is(CrimsonContent.BANNER.get())) {
                        continue;
                    }
                    // Anything the player could replace, walk through, or that is leaves counts as
                    // replaceable, but for offsets above 0 the air set below clears the spot
                    // either way.
                    boolean replaceable = old.canBeReplaced() || !old.blocksMotion() || old.is(BlockTags.LEAVES);
                    if (heightOffset <= 0 || replaceable) {
                        set(level, pos, random.nextInt(4) == 0 ? Blocks.OBSIDIAN.defaultBlockState() : cap);
                    }
                    if (heightOffset > 0) {
                        set(level, pos, Blocks.AIR.defaultBlockState());
                    }
                }
                if (ringX == x && ringZ == z) {
                    set(level, new BlockPos(ringX, y + 1, ringZ), CrimsonContent.ALTAR.get().defaultBlockState());
                    set(level, new BlockPos(ringX, y, ringZ), cap);
                    // roll is 0..9: values 1..4 (four in ten) make a type 0 spawner with banners,
                    // 6 or 7 (two in ten) make a type 1 spawner, and 0, 5, 8 and 9 leave the altar
                    // plain; the roll is drawn even when no altar entity is found.
                    int roll = random.nextInt(10);
                    if (level.getBlockEntity(new BlockPos(ringX, y + 1, ringZ)) instanceof CrimsonAltarEntity altar) {
                        if (roll >= 1 && roll <= 4) {
                            altar.setSpawner(true);
                            altar.setSpawnType((byte) 0);
                            for (Direction direction : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
                                // The X step is negated and the Z step kept, so NORTH (stepZ -1)
                                // lands at (x, z-3), SOUTH at (x, z+3), WEST (stepX -1) at (x+3,
                                // z) and EAST at (x-3, z), which are the four edge midpoints.
                                BlockPos banner = new BlockPos(ringX - direction.getStepX() * 3, y + 1, ringZ + direction.getStepZ() * 3);
                                set(level, banner, CrimsonContent.BANNER.get().defaultBlockState());
                                if (level.getBlockEntity(banner) instanceof CrimsonBanner.Entity bannerEntity) {
                                    byte facing = switch (direction) {
                                        case NORTH -> 8;
                                        case SOUTH -> 0;
                                        case WEST -> 12;
                                        default -> 4;
                                    };
                                    bannerEntity.setFacing(facing);
                                }
                            }
                        } else if (roll == 6 || roll == 7) {
                            altar.setSpawner(true);
                            altar.setSpawnType((byte) 1);
                        }
                    }
                    set(level, new BlockPos(ringX, y + 3, ringZ), CrimsonContent.OBELISK.get().defaultBlockState());
                    for (int body = 4; body <= 7; ++body) {
                        set(level, new BlockPos(ringX, y + body, ringZ), CrimsonContent.OBELISK_BODY.get().defaultBlockState());
                    }
                } else {
                    // Math.abs is needed because Java's % keeps the sign, so dz = -1 gives -1. The
                    // odd offsets on an edge are ±1 and ±3, and the ±3 ones are corners, so posts
                    // stand at (±3, ±1) and (±1, ±3), eight in all; the even midpoints stay free
                    // for banners.
                    boolean centerRoad = ((ringX == x - 3 || ringX == x + 3) && Math.abs((ringZ - z) % 2) == 1)
                            || ((ringZ == z - 3 || ringZ == z + 3) && Math.abs((ringX - x) % 2) == 1);
                    if (centerRoad && Math.abs(ringX - x) != Math.abs(ringZ - z)) {
                        set(level, new BlockPos(ringX, y, ringZ), cap);
                        set(level, new BlockPos(ringX, y + 1, ringZ), CrimsonContent.CAP.get().defaultBlockState());
                    }
                }
            }
        }
        // The node sits at y+2, just above the altar at y+1 and below the obelisk that starts at
        // y+3.
        AuraNodeFeature.createRandomNodeAt(level, new BlockPos(x, y + 2, z), random, false, true, false);
        return true;
    }

    private static boolean validSpawn(WorldGenLevel level, int x, int y, int z) {
        int offset = 0;
        // Scans up from y for the first air block, checking at most three heights. For example, a
        // grass block at y with air at y+1 gives offset 1, so the ground is the grass at y; solid
        // blocks at y, y+1 and y+2 push offset to 3 and fail the probe.
        while (!level.getBlockState(new BlockPos(x, y + offset, z)).isAir()) {
            ++offset;
            if (offset > 2) {
                return false;
            }
        }
        BlockPos ground = new BlockPos(x, y + offset - 1, z);
        if (!level.getBlockState(ground.above()).isAir()) {
            return false;
        }
        BlockState state = level.getBlockState(ground);
        if (validGround(state)) {
            return true;
        }
        // A thin cover block such as snow or grass is allowed when the block under it is valid
        // ground, so a spot with short grass on a grass block passes.
        return (state.is(Blocks.SNOW) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN))
                && validGround(level.getBlockState(ground.below()));
    }

    private static boolean validGround(BlockState state) {
        return state.is(Blocks.STONE) || state.is(BlockTags.SAND) || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.GRAVEL) || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL);
    }

    private static void set(WorldGenLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }
}
