package dev.dalmetec.tc4modern;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import net.minecraft.core.BlockPos;
class TickProbe {
    @Test
    void probe() {
        Launcher.start(false);
        BlockPos p = new BlockPos(-40,70,90);
        System.out.println("PROBE biome " + Play.level().getBiome(p).unwrapKey());
        InfusionJobsTest.clear(p, 7);
        var counts = new java.util.TreeMap<String,Integer>();
        for (var be : Play.level().blockEntities.values()) counts.merge(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())), 1, Integer::sum);
        System.out.println("PROBE be " + counts);
        var ticks = new java.util.TreeMap<String,Integer>();
        for (var t : Play.level().scheduledTicks) ticks.merge(String.valueOf(t.block), 1, Integer::sum);
        System.out.println("PROBE q " + ticks);
        long t0 = System.nanoTime();
        Play.tick(1);
        System.out.println("PROBE 1 tick ms=" + (System.nanoTime() - t0) / 1000000);
        ticks.clear();
        for (var t : Play.level().scheduledTicks) ticks.merge(String.valueOf(t.block), 1, Integer::sum);
        System.out.println("PROBE q " + ticks);
    }
}
