/*
 * Builds vertex strips for a wavy, scrolling beam between two points, and eases one RGB color
 * toward another. strips returns two crossed ribbons whose vertices are offsets running from zero
 * toward source minus target.
 */
package thaumcraft.common.lib.vis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class NodeBeam {

    public record Vertex(float x, float y, float z, float u, float v, float alpha) {
    }

    public static List<List<Vertex>> strips(Vec3 source, Vec3 target, long nanos, int useTicks) {
        ArrayList<List<Vertex>> strips = new ArrayList<>();
        // Integer division comes first, so time counts whole 30 ms steps.
        float time = nanos / 30000000L;
        float dist = (float) source.distanceTo(target);

        // Eight segments per block of rounded distance; a distance under 0.5 rounds to 0 and
        // yields no strips.
        float length = Math.round(dist) * 8.0F;
        if (length == 0.0F) {
            return strips;
        }

        double dcx = (float) (source.x - target.x);
        double dcy = (float) (source.y - target.y);
        double dcz = (float) (source.z - target.z);
        for (int plane = 0; plane < 2; plane++) {
            ArrayList<Vertex> vertices = new ArrayList<>();
            // Only min(useTicks, 10) tenths of the segments are built, so the beam grows over ten
            // ticks: distance 3 gives 24 segments, and useTicks 5 stops at i = 12.
            for (int i = 0; i <= length * Math.min(useTicks, 10) / 10.0F; i++) {
                float progress = i / length;
                // 0 at both ends and 1 midway; it scales the sine wobble and becomes the vertex
                // alpha.
                float falloff = 1.0F - Math.abs(i - length / 2.0F) / (length / 2.0F);

                double dx = dcx + Mth.sin((float) ((source.z % 16.0 + dist * (1.0F - progress) * 8.0F - (time % 32767.0F / 5.0F)) / 4.0)) * 0.5F * falloff;
                double dy = dcy + Mth.sin((float) ((source.x % 16.0 + dist * (1.0F - progress) * 8.0F - (time % 32767.0F / 5.0F)) / 3.0)) * 0.5F * falloff;
                double dz = dcz + Mth.sin((float) ((source.y % 16.0 + dist * (1.0F - progress) * 8.0F - (time % 32767.0F / 5.0F)) / 2.0)) * 0.5F * falloff;

                float u = (1.0F - progress) * dist - time * -0.02F;
                float x = (float) dx * progress;
                float y = (float) dy * progress;
                float z = (float) dz * progress;
                // Plane 0 widens the ribbon along y and plane 1 along x, by 0.15 either side, with
                // v 1 and 0 on the two edges.
                vertices.add(new Vertex(x - (plane == 1 ? 0.15F : 0.0F), y - (plane == 0 ? 0.15F : 0.0F), z, u, 1.0F, falloff));
                vertices.add(new Vertex(x + (plane == 1 ? 0.15F : 0.0F), y + (plane == 0 ? 0.15F : 0.0F), z, u, 0.0F, falloff));
            }
            strips.add(vertices);
        }
        return strips;
    }

    /**
     * Moves each RGB channel a fifth of the way to target, e.g. 0 toward 255 gives 51; bits above
     * the low 24 are dropped.
     */
    public static int smoothColor(int color, int target) {
        return ((((target >> 16) & 0xFF) + ((color >> 16) & 0xFF) * 4) / 5) << 16
                | ((((target >> 8) & 0xFF) + ((color >> 8) & 0xFF) * 4) / 5) << 8
                | (((target & 0xFF) + (color & 0xFF) * 4) / 5);
    }
}
