// Stand-in for terrablender.api.Regions (TerraBlender): not the real class; only what tc4modern calls.
package terrablender.api;

import java.util.ArrayList;
import java.util.List;

/** The registered regions, by type; the overworld biome source asks them for their biomes. */
public class Regions {
    /** The weight of the vanilla region that every world has. */
    public static final int VANILLA_WEIGHT = 10;
    public static final List<Region> REGIONS = new ArrayList<>();

    /** Records a region (a second one with the same name replaces the first). */
    public static void register(Region region) {
        REGIONS.removeIf(r -> r.getName().equals(region.getName()) && r.getType() == region.getType());
        REGIONS.add(region);
    }

    public static void remove(RegionType type, net.minecraft.resources.ResourceLocation name) {
        REGIONS.removeIf(r -> r.getType() == type && r.getName().equals(name));
    }

    public static List<Region> get(RegionType type) {
        return REGIONS.stream().filter(r -> r.getType() == type).toList();
    }

    public static int getCount(RegionType type) {
        return get(type).size() + 1;
    }
}
