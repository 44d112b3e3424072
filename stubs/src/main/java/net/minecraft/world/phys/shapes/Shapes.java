// Stand-in for net.minecraft.world.phys.shapes.Shapes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds and combines {@link VoxelShape}s. */
public class Shapes {
    public static final double EPSILON = 1.0E-7;
    public static final double BIG_EPSILON = 1.0E-6;
    public static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final VoxelShape EMPTY = new VoxelShape(List.of());
    public static final VoxelShape INFINITY = new VoxelShape(List.of(AABB.INFINITE));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0..1); an inverted or flat box is empty. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(x0, y0, z0, x1, y1, z1);
    }

    public static VoxelShape create(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x1 - x0 < EPSILON || y1 - y0 < EPSILON || z1 - z0 < EPSILON) {
            return EMPTY;
        }
        if (x0 == 0 && y0 == 0 && z0 == 0 && x1 == 1 && y1 == 1 && z1 == 1) {
            return BLOCK;
        }
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        return join(a, b, BooleanOp.OR);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) {
            out = or(out, s);
        }
        return out;
    }

    /** Combines two shapes box by box: OR keeps both, AND keeps the overlaps, ONLY_FIRST cuts b out of a. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> out = new ArrayList<>();
        // OR only appends both box lists, so overlapping boxes stay as separate, overlapping
        // entries. The game instead merges the two shapes into a single voxel shape.
        if (op == BooleanOp.OR) {
            out.addAll(a.boxes);
            out.addAll(b.boxes);
        } else if (op == BooleanOp.AND) {
            for (AABB x : a.boxes) {
                for (AABB y : b.boxes) {
                    if (x.intersects(y)) {
                        out.add(x.intersect(y));
                    }
                }
            }
        } else if (op == BooleanOp.ONLY_FIRST) {
            out.addAll(subtract(a.boxes, b.boxes));
        } else if (op == BooleanOp.ONLY_SECOND) {
            out.addAll(subtract(b.boxes, a.boxes));
        } else if (op == BooleanOp.NOT_SAME) {
            out.addAll(subtract(a.boxes, b.boxes));
            out.addAll(subtract(b.boxes, a.boxes));
        } else {
            // Any other operation throws here, including FALSE, FIRST and SECOND, which the game
            // accepts. The game rejects only operations that give true for a point that lies in
            // neither shape.
            throw new IllegalArgumentException("Unsupported shape operation " + op);
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        return join(a, b, op);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !join(a, b, op).isEmpty();
    }

    public static List<AABB> subtract(List<AABB> from, List<AABB> cut) {
        List<AABB> parts = new ArrayList<>(from);
        for (AABB c : cut) {
            List<AABB> next = new ArrayList<>();
            for (AABB p : parts) {
                if (!p.intersects(c)) {
                    next.add(p);
                    continue;
                }
                // Up to six slabs of p around the overlap with c.
                double x0 = Math.max(p.minX, c.minX);
                double x1 = Math.min(p.maxX, c.maxX);
                double y0 = Math.max(p.minY, c.minY);
                double y1 = Math.min(p.maxY, c.maxY);
                for (AABB piece : Arrays.asList(
                        new AABB(p.minX, p.minY, p.minZ, x0, p.maxY, p.maxZ), new AABB(x1, p.minY, p.minZ, p.maxX, p.maxY, p.maxZ),
                        new AABB(x0, p.minY, p.minZ, x1, y0, p.maxZ), new AABB(x0, y1, p.minZ, x1, p.maxY, p.maxZ),
                        new AABB(x0, y0, p.minZ, x1, y1, Math.max(p.minZ, c.minZ)),
                        new AABB(x0, y0, Math.min(p.maxZ, c.maxZ), x1, y1, p.maxZ))) {
                    if (piece.getXsize() > EPSILON && piece.getYsize() > EPSILON && piece.getZsize() > EPSILON) {
                        next.add(piece);
                    }
                }
            }
            parts = next;
        }
        return parts;
    }

    /** Receives one box of a shape as min and max corners. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}
