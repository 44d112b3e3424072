/*
 * Runs a three-variant taint block whose server ticks spread taint biome, may drop crust, and then
 * decay or grow around a random nearby target, by passing adapters over the level to the rules in
 * thaumcraft.common.blocks. Random and scheduled ticks share one path, which variant 2 skips; it
 * also skips the contact effect. Living entities standing on it may get a flux taint effect, and
 * mining time is scaled by a per-variant hardness from TaintBlockState.
 */
package dev.dalmetec.tc4modern;

import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;

import thaumcraft.common.blocks.TaintBlockDecay;
import thaumcraft.common.blocks.TaintBlockState;
import thaumcraft.common.blocks.TaintFallingRules;
import thaumcraft.common.blocks.TaintFibresSpread;
import thaumcraft.common.entities.monster.EntityTaintSporeSwarmer;

/** Taint block with three variants; variant 2 is inert. */
public final class TaintBlock extends Block {
    /**
     * Variant 0 is the only one that may fall as crust, variant 1 only spreads and decays, and
     * variant 2 does nothing on tick or on contact.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);

    public TaintBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(VARIANT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VARIANT);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Random ticks run exactly the same logic as scheduled ticks.
        tick(state, level, pos, random);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int variant = state.getValue(VARIANT);
        if (variant == 2) return;

        // Adapts the level's RandomSource to the RandomGenerator that the rule classes take;
        // bounded draws go straight to RandomSource.nextInt, and every other draw uses the
        // interface defaults built on nextLong.
        RandomGenerator rng = new RandomGenerator() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
        var world = new TaintWorld(level, pos.getY());
        // Biome spread runs first on every active tick, before any fall, at the configured rate
        // (200 while the config is not loaded).
        TaintFibresSpread.biomeSpread(world, pos.getX(), pos.getY(), pos.getZ(), TaintConfig.spreadRate(), rng);
        // Only variant 0 tries crustFall, and when it returns true the tick ends there; otherwise,
        // and always for variant 1, a decay or growth step follows.
        if (variant != 0 || !TaintFallingRules.crustFall(new TaintFallingBridge(level), pos.getX(), pos.getY(), pos.getZ(), rng)) {
            // The target lies within one block horizontally and from three below to one above:
            // nextInt(5) values 0 to 4 give y-3 to y+1, so a draw of 2 targets the block directly
            // below.
            int x = pos.getX() + random.nextInt(3) - 1;
            int y = pos.getY() + random.nextInt(5) - 3;
            int z = pos.getZ() + random.nextInt(3) - 1;
            var outside = new TaintWorld(level, pos.getY());
            // Only the target's column is checked for tainted biome. Outside it, the decay rules
            // get just goo and dirt callbacks. Inside it, fibres first spread at the target, and
            // the rules also get neighbourhood checks and swarmer spawning.
            if (!outside.taintedBiome(x, z)) {
                TaintBlockDecay.outsideTargetBiome(new TaintBlockDecay.World() {
                    private BlockPos at(int bx, int by, int bz) { return new BlockPos(bx, by, bz); }
                    @Override public void goo(int bx, int by, int bz) { level.setBlock(at(bx, by, bz), TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 9), Block.UPDATE_ALL); }
                    @Override public void dirt(int bx, int by, int bz) { level.setBlock(at(bx, by, bz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL); }
                }, pos.getX(), pos.getY(), pos.getZ(), variant, rng);
            } else {
                TaintFibresSpread.spread(outside, x, y, z, rng);
                TaintBlockDecay.insideTargetBiome(new TaintBlockDecay.InfestedWorld() {
                    @Override public void goo(int bx, int by, int bz) { level.setBlock(new BlockPos(bx, by, bz), TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 9), Block.UPDATE_ALL); }
                    @Override public void dirt(int bx, int by, int bz) { level.setBlock(new BlockPos(bx, by, bz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL); }
                    // Air above, nearby swarmers within 16 blocks and encasement are all measured
                    // from this block's position, not from the callback coordinates.
                    @Override public boolean airAbove() { return level.isEmptyBlock(pos.above()); }
                    @Override public boolean nearbySwarmer() { return !level.getEntitiesOfClass(EntityTaintSporeSwarmer.class, new AABB(pos).inflate(16)).isEmpty(); }
                    @Override public boolean encased() {
                        // Encased means this same block above and on all four horizontal sides;
                        // the block below is not checked.
                        if (!level.getBlockState(pos.above()).is(TaintBlock.this)) return false;
                        for (Direction direction : Direction.Plane.HORIZONTAL) if (!level.getBlockState(pos.relative(direction)).is(TaintBlock.this)) return false;
                        return true;
                    }
                    @Override public void swarmer() {
                        // The block is removed before the swarmer is spawned, centred on its x and
                        // z at its y, with a sound pitch from 0.9 to 1.1.
                        level.removeBlock(pos, false);
                        EntityTaintSporeSwarmer swarmer = new EntityTaintSporeSwarmer(TC4Modern.TAINT_SWARMER.get(), level);
                        swarmer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
                        level.addFreshEntity(swarmer);
                        level.playSound(null, swarmer.blockPosition(), TC4Modern.ROOTS.get(), SoundSource.HOSTILE, 0.1F, 0.9F + random.nextFloat() * 0.2F);
                    }
                }, pos.getX(), pos.getY(), pos.getZ(), variant, SpawnConfig.spores(), rng);
            }
        }
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (state.getValue(VARIANT) == 2) return;
        // Only server-side living entities whose heal and harm are not inverted are affected:
        // players with a one-in-100 chance for 80 ticks, other mobs one-in-20 for 160 ticks, at
        // amplifier 0.
        if (!level.isClientSide && entity instanceof LivingEntity living && !living.isInvertedHealAndHarm()) {
            int chance = entity instanceof Player ? 100 : 20;
            if (level.random.nextInt(chance) == 0)
                living.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, entity instanceof Player ? 80 : 160, 0, false, true));
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = TaintBlockState.hardness(state.getValue(VARIANT));
        // Progress per tick is speed divided by hardness, divided again by 30 with the right tool
        // or by 100 without; for speed 1 and hardness 2 with the right tool, that is 1/60, so 60
        // ticks to break.
        return player.getDestroySpeed(state) / hardness
                / (player.hasCorrectToolForDrops(state) ? 30.0F : 100.0F);
    }
}
