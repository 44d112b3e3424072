/*
 * Helpers for essentia transport: one finds a connectable neighbour, the other turns a legacy side
 * index into a Direction.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;

import thaumcraft.api.aspects.IEssentiaTransport;

public final class EssentiaTransport {
    private EssentiaTransport() {
    }

    /**
     * Returns the neighbour on face only if it accepts a connection on its opposite side, the face
     * pointing back at pos; otherwise returns null.
     */
    public static IEssentiaTransport connectable(BlockGetter level, BlockPos pos, Direction face) {
        var te = level.getBlockEntity(pos.relative(face));
        return te instanceof IEssentiaTransport t && t.isConnectable(face.getOpposite()) ? t : null;
    }

    /**
     * Follows Minecraft's 3D data order: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east.
     */
    public static Direction side(int legacy) {
        return Direction.from3DDataValue(legacy);
    }
}
