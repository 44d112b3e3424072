// Stand-in for net.minecraft.world.level.biome.Climate (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.List;

import com.mojang.datafixers.util.Pair;

/**
 * Biome placement by climate: six parameters (temperature, humidity, continentalness, erosion, depth, weirdness),
 * stored as longs scaled by 10000. A biome's parameter point holds a range for each; a position's target point is the
 * sampled value of each, and the biome whose ranges are nearest wins.
 */
public class Climate {
    public static final float QUANTIZATION_FACTOR = 10000.0F;

    public static long quantizeCoord(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(long value) {
        return (float) value / QUANTIZATION_FACTOR;
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion, float depth,
            float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public static ParameterPoint parameters(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, quantizeCoord(offset));
    }

    public static ParameterPoint parameters(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness, float offset) {
        return parameters(Parameter.point(temperature), Parameter.point(humidity), Parameter.point(continentalness),
                Parameter.point(erosion), Parameter.point(depth), Parameter.point(weirdness), offset);
    }

    /** A range of one climate parameter. */
    public static class Parameter {
        public final long min;
        public final long max;

        public Parameter(long min, long max) {
            if (min > max) throw new IllegalArgumentException("min > max: " + min + " " + max);
            this.min = min;
            this.max = max;
        }

        public long min() {
            return min;
        }

        public long max() {
            return max;
        }

        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        public static Parameter span(Parameter min, Parameter max) {
            return new Parameter(min.min, max.max);
        }

        /** How far a value lies outside this range (0 inside it). */
        public long distance(long value) {
            long above = value - max;
            long below = min - value;
            return above > 0 ? above : Math.max(below, 0);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Parameter p && p.min == min && p.max == max;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(min) * 31 + Long.hashCode(max);
        }

        @Override
        public String toString() {
            return min == max ? String.format("%d", min) : String.format("[%d-%d]", min, max);
        }
    }

    /** The climate ranges of one biome placement. */
    public static class ParameterPoint {
        public final Parameter temperature;
        public final Parameter humidity;
        public final Parameter continentalness;
        public final Parameter erosion;
        public final Parameter depth;
        public final Parameter weirdness;
        public final long offset;

        public ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
                Parameter depth, Parameter weirdness, long offset) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.continentalness = continentalness;
            this.erosion = erosion;
            this.depth = depth;
            this.weirdness = weirdness;
            this.offset = offset;
        }

        public Parameter temperature() {
            return temperature;
        }

        public Parameter humidity() {
            return humidity;
        }

        public Parameter continentalness() {
            return continentalness;
        }

        public Parameter erosion() {
            return erosion;
        }

        public Parameter depth() {
            return depth;
        }

        public Parameter weirdness() {
            return weirdness;
        }

        public long offset() {
            return offset;
        }

        /** The squared distance from a target point: the sum of each parameter's squared distance, plus the offset squared. */
        public long fitness(TargetPoint target) {
            long t = temperature.distance(target.temperature), h = humidity.distance(target.humidity);
            long c = continentalness.distance(target.continentalness), e = erosion.distance(target.erosion);
            long d = depth.distance(target.depth), w = weirdness.distance(target.weirdness);
            return t * t + h * h + c * c + e * e + d * d + w * w + offset * offset;
        }

        public List<Parameter> parameterSpace() {
            return List.of(temperature, humidity, continentalness, erosion, depth, weirdness, new Parameter(offset, offset));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ParameterPoint p && p.temperature.equals(temperature) && p.humidity.equals(humidity)
                    && p.continentalness.equals(continentalness) && p.erosion.equals(erosion) && p.depth.equals(depth)
                    && p.weirdness.equals(weirdness) && p.offset == offset;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(temperature, humidity, continentalness, erosion, depth, weirdness, offset);
        }

        @Override
        public String toString() {
            return "ParameterPoint[temperature=" + temperature + ", humidity=" + humidity + ", continentalness="
                    + continentalness + ", erosion=" + erosion + ", depth=" + depth + ", weirdness=" + weirdness
                    + ", offset=" + offset + "]";
        }
    }

    /** The sampled climate at one position. */
    public static class TargetPoint {
        public final long temperature;
        public final long humidity;
        public final long continentalness;
        public final long erosion;
        public final long depth;
        public final long weirdness;

        public TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.continentalness = continentalness;
            this.erosion = erosion;
            this.depth = depth;
            this.weirdness = weirdness;
        }

        public long temperature() {
            return temperature;
        }

        public long humidity() {
            return humidity;
        }

        public long continentalness() {
            return continentalness;
        }

        public long erosion() {
            return erosion;
        }

        public long depth() {
            return depth;
        }

        public long weirdness() {
            return weirdness;
        }
    }

    /** Biome values by parameter point; finds the value whose point is nearest a target. */
    public static class ParameterList<T> {
        public final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) throw new IllegalArgumentException("Need at least one value");
            this.values = List.copyOf(values);
        }

        public List<Pair<ParameterPoint, T>> values() {
            return values;
        }

        /**
         * Scans every entry and keeps the first one with the lowest fitness, so on equal fitness
         * the earlier entry wins. The public class finds the nearest point through its R-tree
         * search instead of a linear scan.
         */
        public T findValue(TargetPoint target) {
            T best = values.get(0).getSecond();
            long bestFitness = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> entry : values) {
                long fitness = entry.getFirst().fitness(target);
                if (fitness < bestFitness) {
                    bestFitness = fitness;
                    best = entry.getSecond();
                }
            }
            return best;
        }
    }

    /**
     * The climate at any position. The stand-in's world has no noise terrain, so each parameter is a smooth seeded value
     * field over the quart grid (cells of 64 quarts, 256 blocks); depth is 0 at the surface and grows below y 64.
     */
    public static class Sampler {
        /**
         * Holds only a seed, unlike the public Sampler, which holds six density functions and
         * computes them at the quart's block position. Here each value comes from the seeded field
         * below instead.
         */
        public final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        /** Samples at quart coordinates (block coordinates divided by 4). */
        public TargetPoint sample(int x, int y, int z) {
            // Depth depends on height alone. Quart y 0 (block 0) gives (64 - 0) / 128 = 0.5, quart
            // y 16 (block 64) gives 0, and every higher quart clamps to 0. The other five
            // parameters vary only with x and z, never with y.
            float depth = Math.max(0.0F, (64 - (y << 2)) / 128.0F);
            return target(field(x, z, 1, 80), field(x, z, 2, 64), field(x, z, 3, 96), field(x, z, 4, 64), depth,
                    field(x, z, 5, 48));
        }

        /** A value in [-1, 1]: smooth interpolation between seeded random values at the corners of a square cell. */
        public float field(int x, int z, int salt, int cell) {
            // With cell 80 and x 40, cx is 0 and fx is 0.5. The smoothstep keeps fx at 0.5, so the
            // value lies halfway between the two corners along x.
            int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
            float fx = (float) (x - cx * cell) / cell, fz = (float) (z - cz * cell) / cell;
            fx = fx * fx * (3 - 2 * fx);
            fz = fz * fz * (3 - 2 * fz);
            float a = corner(cx, cz, salt), b = corner(cx + 1, cz, salt), c = corner(cx, cz + 1, salt), d = corner(cx + 1, cz + 1, salt);
            float top = a + (b - a) * fx, bottom = c + (d - c) * fx;
            return top + (bottom - top) * fz;
        }

        private float corner(int cx, int cz, int salt) {
            long h = seed ^ (cx * 0x9E3779B97F4A7C15L) ^ (cz * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
            h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
            h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
            h ^= h >>> 33;
            return ((h >>> 11) * 0x1.0p-53f) * 2.0F - 1.0F;
        }

    }
}
