// Stand-in for net.neoforged.fml.loading.FMLEnvironment (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side this process runs as; the launcher sets DEDICATED_SERVER when it starts without a client. */
public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
