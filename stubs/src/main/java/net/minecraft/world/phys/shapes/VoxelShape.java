// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/** A block's shape as a list of boxes in block coordinates (0..1); build them with {@link Shapes}. */
public class VoxelShape {
    public List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The box around all parts; throws for an empty shape, as the game does. */
    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = out.minmax(b);
        }
        return out;
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double x, double y, double z) {
        return isEmpty() ? this : new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape singleEncompassing() {
        return isEmpty() ? this : Shapes.create(bounds());
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) {
            action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    /** The part of this shape on one face of the block (the boxes that touch that face). */
    public VoxelShape getFaceShape(Direction face) {
        double edge = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
        Direction.Axis axis = face.getAxis();
        return new VoxelShape(boxes.stream().filter(b -> Math.abs((edge == 1.0 ? b.max(axis) : b.min(axis)) - edge) < 1.0E-7).toList());
    }

    /** The first hit of the segment on this shape placed at {@code pos}, or null. A start inside counts as a hit there. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) {
            return null;
        }
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) {
            return null;
        }
        Vec3 probe = from.add(delta.scale(0.001));
        for (AABB b : boxes) {
            if (b.move(pos).contains(probe)) {
                return new BlockHitResult(from, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
