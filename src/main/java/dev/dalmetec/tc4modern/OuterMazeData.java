/*
 * Keeps, for each running server, a persisted map from packed chunk coordinates to labyrinth cell
 * values, plus a counter used to pick boss variants. The server-start handler calls get on the
 * server thread, which loads the data from overworld storage and caches it per server; the stop
 * handler drops the cache entry. create generates a maze, lays it out around a chunk and swaps in
 * a new immutable map, while cell and mazesInRange read whichever map is current without locking.
 * save and load round-trip the cells as a list of x/z/cell compounds.
 */
package dev.dalmetec.tc4modern;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import thaumcraft.common.lib.world.dim.Cell;
import thaumcraft.common.lib.world.dim.MazeGenerator;

@EventBusSubscriber(modid = "tc4modern")
public final class OuterMazeData extends SavedData {
    /**
     * Fresh worlds use the no-argument constructor; existing saves go through load.
     */
    private static final Factory<OuterMazeData> FACTORY =
            new Factory<>(OuterMazeData::new, OuterMazeData::load, null);
    // Keyed by packed chunk position; replaced wholesale so readers never see a partial update.
    private volatile Map<Long, Short> cells = Map.of();
    /**
     * Filled at server start on the server thread, so later lookups from other threads find the
     * cached entry instead of reaching the throwing branch in get.
     */
    private static final Map<MinecraftServer, OuterMazeData> SERVERS = new ConcurrentHashMap<>();

    /**
     * Persisted, so the boss rotation continues across restarts.
     */
    private int bossCount;

    @SubscribeEvent
    static void starting(ServerStartingEvent e) { get(e.getServer().overworld()); }
    @SubscribeEvent
    static void stopped(ServerStoppedEvent e) { SERVERS.remove(e.getServer()); }
    /**
     * The level argument only selects the server; the data always lives in that server's overworld
     * storage.
     */
    public static OuterMazeData get(ServerLevel level) {
        return SERVERS.computeIfAbsent(level.getServer(), server -> {
            if (!server.isSameThread()) {
                throw new IllegalStateException("Maze data must load before terrain workers start");
            }
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "tc4modern_labyrinth");
        });
    }

    public Cell cell(int x, int z) {
        Short value = cells.get(ChunkPos.asLong(x, z));
        return value == null ? null : new Cell(value);
    }
    /**
     * Advances by 1, or by 2 with 25% chance, so the result usually steps to the next of four
     * values but sometimes skips one: a count of 3 becomes 4 (returns 0) or 5 (returns 1).
     */
    public int nextBoss(RandomSource random) {
        bossCount++;
        if (random.nextFloat() < .25F) bossCount++;
        setDirty();
        return bossCount % 4;
    }

    public int size() { return cells.size(); }

    /**
     * Checks (2w+1)·(2h+1) chunks centred on (x, z); for 15×15 that is 31×31 = 961 lookups, twice
     * the maze extent so neighbouring mazes cannot overlap.
     */
    public boolean mazesInRange(int x, int z, int width, int height) {
        for (int i = -width; i <= width; i++)
            for (int j = -height; j <= height; j++)
                if (cells.containsKey(ChunkPos.asLong(x + i, z + j))) return true;
        return false;
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the range check and then lose one maze
     * when each copies and replaces the map.
     */
    public synchronized boolean create(int x, int z, int width, int height, long seed) {
        if (width < 15 || width > 29 || height < 15 || height > 29 || (width & 1) == 0 || (height & 1) == 0)
            throw new IllegalArgumentException("Original labyrinth dimensions must be odd, 15..29");
        // An overlapping request changes nothing and reports false.
        if (mazesInRange(x, z, width, height)) return false;

        // Retry with successive seeds until the generator yields a valid maze.
        MazeGenerator generator = new MazeGenerator(width, height, seed++);
        // Each failed attempt moves to the next seed; after 10,000 failures the call throws
        // without touching the map.
        for (int attempts = 0; !generator.generate(); )
            if (++attempts >= 10_000) throw new IllegalStateException("Unable to generate labyrinth");
            else generator = new MazeGenerator(width, height, seed++);

        // Origin of the grid; for width 15, width/2 is 7, so columns run from x-8 to x+6 and the
        // middle column lands on x-1.
        int cx = x - (1 + width / 2), cz = z - (1 + height / 2);
        Map<Long, Short> next = new LinkedHashMap<>(cells);
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) {
                // The grid is indexed row (z) first; non-positive entries are left out, so cell
                // returns null there.
                if (generator.grid[j][i] > 0)
                    next.put(ChunkPos.asLong(cx + i, cz + j), (short)generator.grid[j][i]);
            }
        cells = Map.copyOf(next);
        setDirty();
        return true;
    }

    static OuterMazeData load(CompoundTag tag, HolderLookup.Provider lookup) {
        OuterMazeData data = new OuterMazeData();
        Map<Long, Short> loaded = new LinkedHashMap<>();
        ListTag list = tag.getList("cells", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag cell = list.getCompound(i);
            short value = cell.getShort("cell");
            if (value > 0) loaded.put(ChunkPos.asLong(cell.getInt("x"), cell.getInt("z")), value);
        }
        // Cells with non-positive values are dropped, matching what create stores; absent keys
        // read as an empty list and a zero boss count.
        data.cells = Map.copyOf(loaded);
        data.bossCount = tag.getInt("bossCount");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        // The packed key is split back into x and z so the saved form does not depend on the
        // packing.
        cells.forEach((key, value) -> {
            CompoundTag cell = new CompoundTag();
            ChunkPos pos = new ChunkPos(key);
            cell.putInt("x", pos.x);
            cell.putInt("z", pos.z);
            cell.putShort("cell", value);
            list.add(cell);
        });
        tag.put("cells", list);
        tag.putInt("bossCount", bossCount);
        return tag;
    }
}
