package dev.dalmetec.tc4modern;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Client-side rune effects: the glyphs that rise from whatever the thaumometer is scanning, and
 * the runes a ward shows over its block. Runes are sheet particles drawn through FociFx, tinted
 * and faded like the other spell effects.
 */
final class ScanRunes {
    /** First cell of the rune glyph row on the particle sheet, and how many glyphs it holds. */
    private static final int RUNE_CELL = 224;
    private static final int RUNE_COUNT = 16;

    private ScanRunes() {
    }

    /**
     * One tick of a scan in progress: every other tick a rune rises from a random point of the
     * scanned block or entity, in the scan's violet. Items in the hand have no place in the world
     * and show no runes.
     */
    static void scanTick(Player player, ScanTarget target, int remaining) {
        if (!(player.level() instanceof ClientLevel level) || remaining % 2 != 0) return;
        AABB box = box(level, target.identity());
        if (box == null) return;
        RandomSource random = level.random;
        double x = box.minX + random.nextDouble() * (box.maxX - box.minX);
        double y = box.minY + random.nextDouble() * (box.maxY - box.minY);
        double z = box.minZ + random.nextDouble() * (box.maxZ - box.minZ);
        spawn(x, y, z, 0.6F + random.nextFloat() * 0.2F, 0.2F, 0.8F + random.nextFloat() * 0.2F, 20, 0.02F, random);
    }

    /** The space the scan target takes up, or null when it has none in the level. */
    private static AABB box(ClientLevel level, String identity) {
        BlockPos pos = ScanTarget.blockPos(identity);
        if (pos != null) return new AABB(pos);
        if (identity.startsWith("entity:")) {
            try {
                Entity entity = level.getEntity(Integer.parseInt(identity.substring(7)));
                return entity == null ? null : entity.getBoundingBox();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * One rune over the block whose corner is x, z (it lands somewhere across the block's width)
     * at height y, tinted red/green/blue, living the given ticks and moving up by drift per tick.
     */
    static void blockRunes(ClientLevel level, double x, double y, double z, float red, float green, float blue,
            int duration, float drift) {
        RandomSource random = level.random;
        spawn(x + random.nextDouble(), y, z + random.nextDouble(), red, green, blue, duration, drift, random);
    }

    private static void spawn(double x, double y, double z, float red, float green, float blue, int duration,
            float drift, RandomSource random) {
        FociFx.generic(x, y, z, 0, drift, 0, red, green, blue, 0.8F, false,
                RUNE_CELL + random.nextInt(RUNE_COUNT), 1, 1, duration, 0, 0.3F);
    }
}
