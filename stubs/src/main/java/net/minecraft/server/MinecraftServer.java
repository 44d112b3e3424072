// Stand-in for net.minecraft.server.MinecraftServer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The game server, in process: its levels by dimension key, the player list, the command tree and the registries.
 * {@link #tickServer} runs one game tick. Work handed to {@link #execute} from outside a server tick waits in a queue
 * that the next tick (or {@link #runAllTasks}) drains; from inside a tick it runs at once, as on the server thread.
 * The launcher adds the levels, sets {@link #registryAccess} (built-in registries until then) and drives the ticks;
 * recipes and structure templates are read on first use.
 */
public class MinecraftServer implements CommandSource, AutoCloseable {
    public Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    public PlayerList playerList;
    public ServerTickRateManager tickRateManager = new ServerTickRateManager(this);
    public Commands commands;
    public RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    public ReloadableServerRegistries.Holder reloadableRegistries;
    public RecipeManager recipeManager;
    public StructureTemplateManager structureManager;
    public GameRules gameRules = new GameRules();
    public Difficulty difficulty = Difficulty.NORMAL;
    public boolean difficultyLocked;
    public boolean pvp = true;
    /** Names of the operators, and the level they get. */
    public Set<String> operators = new java.util.HashSet<>();
    public int operatorUserPermissionLevel = 4;
    public GameProfile singleplayerProfile;
    public boolean running = true;
    public boolean stopped;
    public int tickCount;
    /** The thread that runs the server (the one that made it). */
    public Thread serverThread = Thread.currentThread();
    /** How deep that thread is in server work (a tick, or draining tasks); only then does it count as the server thread. */
    public int serverThreadDepth;

    public MinecraftServer() {
        this.playerList = new PlayerList(this);
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(this);
        ServerLifecycleHooks.currentServer = this;
    }

    /** Creates the command tree, which posts RegisterCommandsEvent; the launcher calls it once the mod is set up. */
    public Commands createCommands() {
        commands = new Commands();
        return commands;
    }

    /** Adds a level under its dimension key. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        if (commands == null) {
            createCommands();
        }
        return commands;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    /** The recipes, read from the datapack the first time they are asked for (unless the launcher set them). */
    public RecipeManager getRecipeManager() {
        if (recipeManager == null) {
            recipeManager = new RecipeManager(registryAccess());
            recipeManager.standinLoad();
        }
        return recipeManager;
    }

    public StructureTemplateManager getStructureManager() {
        if (structureManager == null) {
            structureManager = new StructureTemplateManager();
        }
        return structureManager;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        if (forced || !difficultyLocked) {
            this.difficulty = difficulty;
        }
    }

    /**
     * The permission level of a player: the operator level for operators, 4 for the owner of this single-player game
     * (the launcher sets {@link #singleplayerProfile}), else 0.
     */
    public int getProfilePermissions(GameProfile profile) {
        if (operators.contains(profile.getName())) {
            return operatorUserPermissionLevel;
        }
        if (singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName())) {
            return 4;
        }
        return 0;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread && serverThreadDepth > 0;
    }

    /** A source with permission level 4 at the overworld spawn whose feedback goes to {@link #sendSystemMessage}. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        Vec3 position = overworld == null ? new Vec3(0.0, 0.0, 0.0) : Vec3.atLowerCornerOf(overworld.getSharedSpawnPos());
        return new CommandSourceStack(this, position, Vec2.ZERO, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    /** Runs the task now when called from server work, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread() || stopped) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /** Runs the queued tasks, including the ones they queue. */
    public void runAllTasks() {
        serverThreadDepth++;
        try {
            Runnable task;
            while ((task = pendingTasks.poll()) != null) {
                task.run();
            }
        } finally {
            serverThreadDepth--;
        }
    }

    /**
     * One game tick: queued tasks, then every level (LevelTickEvent.Pre, {@code ServerLevel.tick}, LevelTickEvent.Post),
     * then the player connections, between ServerTickEvent.Pre and Post.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        if (stopped) {
            return;
        }
        serverThreadDepth++;
        try {
            tickCount++;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
            runAllTasks();
            tickChildren(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        } finally {
            serverThreadDepth--;
        }
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        playerList.tick();
    }

    /** Stops the game: the launcher sees {@link #isRunning()} turn false and calls {@link #stopServer()}. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown) {
            stopServer();
        }
    }

    /** Posts ServerStoppingEvent, saves, unloads the levels (LevelEvent.Unload) and posts ServerStoppedEvent. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        runAllTasks();
        playerList.removeAll();
        saveAllChunks(true, true, true);
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.currentServer == this) {
            ServerLifecycleHooks.currentServer = null;
        }
    }

    /** Saves every loaded chunk of every level (ChunkDataEvent.Save is posted per chunk). */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) {
            level.getChunkSource().save(flush);
        }
        return true;
    }

    @Override
    public void close() {
        stopServer();
    }

    /** Server console output. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }
}
