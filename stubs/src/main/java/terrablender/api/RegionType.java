// Stand-in for terrablender.api.RegionType (TerraBlender): not the real class; only what tc4modern calls.
package terrablender.api;

public enum RegionType {
    OVERWORLD, NETHER;
}
