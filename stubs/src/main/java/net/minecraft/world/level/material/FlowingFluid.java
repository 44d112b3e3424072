// Stand-in for net.minecraft.world.level.material.FlowingFluid (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Water and lava. The stand-in keeps them as still source blocks (no spreading): full amount, the block of the matching
 * liquid, the matching bucket.
 */
public abstract class FlowingFluid extends Fluid {
    public enum Kind {
        WATER, LAVA
    }

    public final Kind kind;
    public FluidType fluidType;

    public FlowingFluid(Kind kind) {
        this.kind = kind;
    }

    /**
     * This and getFlowing both return this fluid, since the stub has no flowing variant; Minecraft
     * keeps a separate flowing fluid for water and for lava.
     */
    public Fluid getSource() {
        return this;
    }

    public Fluid getFlowing() {
        return this;
    }

    /**
     * The falling flag is ignored in this stub, unlike Minecraft, which sets it on the returned
     * state.
     */
    public FluidState getSource(boolean falling) {
        return defaultFluidState();
    }

    @Override
    public Item getBucket() {
        return kind == Kind.WATER ? Items.WATER_BUCKET : Items.LAVA_BUCKET;
    }

    @Override
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        return false;
    }

    @Override
    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        return Vec3.ZERO;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        // Lava's delay stays at 30 in this stub even in ultra-warm dimensions, where Minecraft
        // uses 10.
        return kind == Kind.WATER ? 5 : 30;
    }

    @Override
    protected float getExplosionResistance() {
        return 100.0F;
    }

    @Override
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType() == this ? 1.0F : getOwnHeight(state);
    }

    @Override
    public float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return (kind == Kind.WATER ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
    }

    @Override
    public boolean isSource(FluidState state) {
        return true;
    }

    @Override
    public int getAmount(FluidState state) {
        return 8;
    }

    @Override
    public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) {
        return Shapes.box(0.0, 0.0, 0.0, 1.0, getHeight(state, level, pos), 1.0);
    }

    @Override
    public FluidType getFluidType() {
        if (fluidType == null) fluidType = new FluidType(FluidType.Properties.create().descriptionId(
                "block.minecraft." + kind.name().toLowerCase(java.util.Locale.ROOT)));
        return fluidType;
    }

    @Override
    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }
}
