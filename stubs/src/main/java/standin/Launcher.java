// Part of the stand-in host (not Minecraft or NeoForge code): starts the mod as NeoForge would and runs a single-player game
// in this process, for tests and for commands typed on standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The host's part of starting the mod, and no more. {@link #start} loads the mod once per process (as FML does: find
 * the {@code @Mod} class and the {@code @EventBusSubscriber} classes by scanning the mod's files, construct the mod with
 * its event bus and container, register the subscribers, load the configs, post the registry and setup events; with a
 * client also the client's registration events, client setup and the JEI plugins), then starts a new in-memory
 * single-player world: a server with the overworld, the nether, the end and the datapack's own dimensions, one player
 * with permission level 4, and the client side in the same process. {@link #tick} runs game ticks; {@link #stop} ends
 * the world, after which {@link #start} makes a new one.
 * <p>
 * {@link #main} reads commands from standard input, one a line, runs each as the player, prints what comes back to the
 * player, and ticks between lines at the server's tick rate; at the end of the input it ticks until nothing more is
 * printed, then stops. {@link #tick} runs its ticks at once.
 * <p>
 * The classes must come through {@link MixinLoader} so that the mods' mixins apply: {@code main} sees to it, tests run
 * with {@code -Djava.system.class.loader=standin.MixinLoader}. System properties: {@code standin.gameDir} (default a new
 * temporary folder; configs are read from its {@code config} folder), {@code standin.seed}, {@code standin.ticks} (ticks
 * after each input line, default 20), {@code standin.frames} (draw a client frame each tick, default true).
 */
public final class Launcher {
    private Launcher() {
    }

    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    public static final long DEFAULT_SEED = 20240613L;

    /**
     * The game's own holder classes whose class init registers the vanilla entries, initialised before the mod loads as
     * the game's bootstrap does (so that data naming vanilla entries by id finds them). Missing ones are skipped.
     */
    public static final List<String> VANILLA = List.of("net.minecraft.sounds.SoundEvents", "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.EntityType", "net.minecraft.core.component.DataComponents", "net.minecraft.world.item.Items",
            "net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.item.ArmorMaterials",
            "net.minecraft.world.item.crafting.RecipeType", "net.minecraft.world.item.crafting.RecipeSerializer",
            "net.minecraft.world.inventory.MenuType", "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.entity.ai.village.poi.PoiTypes", "net.minecraft.world.entity.npc.VillagerProfession",
            "net.minecraft.world.item.enchantment.EnchantmentEffectComponents", "net.minecraft.world.level.levelgen.feature.Feature",
            "net.minecraft.world.level.levelgen.placement.PlacementModifierType",
            "net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType",
            "net.minecraft.world.level.levelgen.structure.templatesystem.RuleTestType",
            "net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType",
            "net.minecraft.world.level.storage.loot.functions.LootItemFunctions");

    static {
        // Quiet libraries the host brings: log4j without an implementation, and JOML's use of sun.misc.Unsafe.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        if (System.getProperty("joml.nounsafe") == null) {
            System.setProperty("joml.nounsafe", "true");
        }
    }

    /** What the scan of the mod's files found. */
    public record ModFiles(List<String> modClasses, List<String> subscribers, List<String> jeiPlugins) {
    }

    /** Whether the mod was loaded with a client (null before loading); {@link #loaded} once loading has finished. */
    public static Boolean withClient;
    public static boolean loaded;
    public static Path gameDirectory;
    public static ModFiles files;
    public static IEventBus modBus;
    public static ModContainer container;
    public static Minecraft minecraft;
    public static MinecraftServer server;
    public static ServerLevel clientLinked;

    /**
     * Loads the mod (once) and starts a new world with one player (stopping a running one); with a client, the client
     * is first on the title screen ({@link #titleScreen}), then joins it.
     */
    public static synchronized void start(boolean client) {
        stop();
        if (minecraft != null) {
            minecraft.running = true;
            // A new game's client begins on the title screen, even where an audit's screen was left when it stopped.
            minecraft.setScreen(new TitleScreen());
        }
        if (withClient == null) {
            loadMod(client);
        } else if (!loaded) {
            throw new IllegalStateException("Loading the mod failed earlier in this process");
        } else if (withClient != client) {
            throw new IllegalStateException("The mod was loaded " + (withClient ? "with" : "without") + " a client in this process");
        }
        if (minecraft != null && !titleScreen()) {
            return;
        }
        try {
            startWorld();
        } catch (RuntimeException | Error e) {
            try {
                stop();
            } catch (RuntimeException | Error suppressed) {
                e.addSuppressed(suppressed);
            }
            server = null;
            throw e;
        }
    }

    public static MinecraftServer server() {
        return server;
    }

    /** The player's level (the overworld before a player exists). */
    public static ServerLevel level() {
        ServerPlayer player = player();
        return player != null ? player.serverLevel() : server == null ? null : server.overworld();
    }

    /** The player (a new object after a respawn). */
    public static ServerPlayer player() {
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) {
            return null;
        }
        return server.getPlayerList().getPlayers().get(0);
    }

    public static Minecraft client() {
        return minecraft;
    }

    /**
     * Runs n game ticks: the server's, then (with a client) the client's and a frame. When the game asked to end (the
     * server halted, or the client told to stop), the world ends as the game's loops would end it ({@link #stop}).
     */
    public static void tick(int n) {
        for (int i = 0; i < n && server != null && !server.isStopped(); i++) {
            server.tickServer();
            if (minecraft != null && server.isRunning()) {
                follow(player());
                clientTick();
            }
            if (!server.isRunning() || minecraft != null && !minecraft.isRunning()) {
                stop();
            }
        }
    }

    /** One client tick, and its frame unless {@code standin.frames} is false. */
    private static void clientTick() {
        minecraft.tick();
        if (!"false".equals(System.getProperty("standin.frames"))) {
            Client.frame(minecraft, 1.0F);
        }
    }

    /**
     * The client on the title screen, as the game's client ticks and draws there until the player picks a world: one
     * tick and frame, after which the world may open. A screen put in the title screen's place (an audit's) keeps the
     * client running on it, without a world, until the client stops; then this is false and no world opens.
     */
    public static boolean titleScreen() {
        do {
            clientTick();
        } while (minecraft.isRunning() && !(minecraft.screen instanceof TitleScreen));
        return minecraft.isRunning();
    }

    /** Runs one command line as the player, as the server runs a chat command. */
    public static void command(String line) {
        ServerPlayer player = player();
        String text = line.startsWith("/") ? line.substring(1) : line;
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text));
        server.runAllTasks();
    }

    /** Ends the world: the client leaves, the server stops. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            if (minecraft != null && minecraft.player != null) {
                Client.leave(minecraft);
            }
        } finally {
            try {
                onServerThread(server::stopServer);
            } finally {
                server = null;
                clientLinked = null;
            }
        }
    }

    // ---- loading the mod, as FML does ---------------------------------------------------------------------------------

    public static void loadMod(boolean client) {
        if (!MixinLoader.owns(Launcher.class)) {
            throw new IllegalStateException("The game classes must come through standin.MixinLoader, so that the mixins apply: "
                    + "run with -Djava.system.class.loader=standin.MixinLoader, or through standin.Launcher.main");
        }
        withClient = client;
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        try {
            String dir = System.getProperty("standin.gameDir");
            gameDirectory = dir != null ? Files.createDirectories(Path.of(dir)) : Files.createTempDirectory("tc4modern-run");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the game folder", e);
        }
        bootstrap();
        if (client) {
            minecraft = Client.create(gameDirectory.toFile());
        }
        files = scan();
        if (files.modClasses().size() != 1) {
            throw new IllegalStateException("Expected one @Mod class in the mod's files, found " + files.modClasses());
        }
        ClassLoader loader = Launcher.class.getClassLoader();
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        try {
            Class<?> modClass = Class.forName(files.modClasses().get(0), true, loader);
            container = Fml.constructMod(modClass, modBus);
            List<Class<?>> subscribers = new ArrayList<>();
            for (String name : files.subscribers()) {
                subscribers.add(Class.forName(name, false, loader));
            }
            Fml.registerSubscribers(subscribers, container.getModId(), modBus, FMLEnvironment.dist);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing the mod failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the mod", e);
        }
        Fml.loadConfigs(container, gameDirectory.resolve("config"));
        Fml.postRegisterEvents(modBus);
        postAttributeEvents();
        modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        Fml.postSetup(modBus, new FMLCommonSetupEvent());
        if (client) {
            Client.load(modBus, minecraft);
            Fml.postSetup(modBus, new FMLClientSetupEvent());
        }
        modBus.post(new BlockEntityTypeAddBlocksEvent());
        loaded = true;
    }

    /** Initialises the {@link #VANILLA} classes. */
    public static void bootstrap() {
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, Launcher.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // not in this stand-in
            }
        }
    }

    /** Attribute sets: created for the mod's types, then every living type's set offered for modification. */
    @SuppressWarnings("unchecked")
    public static void postAttributeEvents() {
        modBus.post(new EntityAttributeCreationEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new LinkedHashMap<>();
        for (EntityType<?> type : VanillaEntities.builders().keySet()) {
            builders.put((EntityType<? extends LivingEntity>) type, new AttributeSupplier.Builder(VanillaEntities.attributes(type)));
        }
        DefaultAttributes.SUPPLIERS.forEach((type, supplier) ->
                builders.put((EntityType<? extends LivingEntity>) type, new AttributeSupplier.Builder(supplier)));
        EntityAttributeModificationEvent modification = modBus.post(new EntityAttributeModificationEvent(builders));
        modification.entityAttributes.forEach((type, builder) -> DefaultAttributes.put(type, builder.build()));
    }

    /**
     * Finds the mod's classes as FML does: every class file in the roots that hold a {@code META-INF/neoforge.mods.toml}
     * (or, when none does, in the class path folders other than the stand-in's), read for its annotations.
     */
    public static ModFiles scan() {
        ClassLoader loader = Launcher.class.getClassLoader();
        Set<String> roots = new LinkedHashSet<>();
        try {
            String toml = "META-INF/neoforge.mods.toml";
            for (URL url : Collections.list(loader.getResources(toml))) {
                String spec = url.toString();
                roots.add(spec.substring(0, spec.length() - toml.length()));
            }
            if (roots.isEmpty()) {
                URL self = loader.getResource(Launcher.class.getName().replace('.', '/') + ".class");
                for (URL url : Collections.list(loader.getResources(""))) {
                    if (self == null || !self.toString().startsWith(url.toString())) {
                        roots.add(url.toString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the mod's files", e);
        }
        ModFiles found = new ModFiles(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (String root : roots) {
            scanRoot(root, found);
        }
        return found;
    }

    public static void scanRoot(String root, ModFiles found) {
        FileSystem zip = null;
        try {
            Path dir;
            if (root.startsWith("jar:")) {
                zip = FileSystems.newFileSystem(Path.of(URI.create(root.substring(4, root.indexOf("!/")))));
                dir = zip.getPath("/");
            } else {
                dir = Path.of(URI.create(root));
            }
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(dir)) {
                classes = walk.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("-info")).sorted().toList();
            }
            for (Path file : classes) {
                try (InputStream in = Files.newInputStream(file)) {
                    scanClass(in.readAllBytes(), found);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mod's files in " + root, e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                    // read only
                }
            }
        }
    }

    public static void scanClass(byte[] bytes, ModFiles found) {
        String[] name = new String[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String internalName, String signature, String superName, String[] interfaces) {
                name[0] = internalName.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                switch (descriptor) {
                    case "Lnet/neoforged/fml/common/Mod;" -> found.modClasses().add(name[0]);
                    case "Lnet/neoforged/fml/common/EventBusSubscriber;" -> found.subscribers().add(name[0]);
                    case "Lmezz/jei/api/JeiPlugin;" -> found.jeiPlugins().add(name[0]);
                    default -> {
                    }
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    // ---- the world ------------------------------------------------------------------------------------------------------

    /** A new single-player world, as the game makes one when a world is created and the player joins it. */
    public static void startWorld() {
        long seed = Long.getLong("standin.seed", DEFAULT_SEED);
        GameProfile profile = new GameProfile(PLAYER_UUID, PLAYER_NAME);
        server = minecraft != null ? new IntegratedServer(minecraft) : new MinecraftServer() {
            @Override
            public boolean isDedicatedServer() {
                return true;
            }

            @Override
            public boolean isSingleplayer() {
                return false;
            }
        };
        if (minecraft != null) {
            server.singleplayerProfile = profile;
        } else {
            server.operators.add(PLAYER_NAME);
        }
        ServerPlayer player = onServerThread(() -> {
            // The launcher makes the levels from the datapack's dimension files itself (see dimensions()).
            DataRegistries.SPECS.removeIf(spec -> spec.id().equals(ResourceLocation.withDefaultNamespace("dimension")));
            RegistryAccess.Frozen access = DataRegistries.load();
            server.registryAccess = access;
            Worldgen.applyBiomeModifiers(access);
            server.getRecipeManager();
            loadLootTables();
            server.createCommands();
            ServerLifecycleHooks.handleServerAboutToStart(server);
            for (Map.Entry<ResourceKey<Level>, DimensionSetup> e : dimensions(access).entrySet()) {
                ServerLevel level = new ServerLevel(server, e.getKey(), e.getValue().type(), e.getValue().generator(), seed);
                server.addLevel(level);
                NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            }
            ServerLifecycleHooks.handleServerStarting(server);
            ServerLifecycleHooks.handleServerStarted(server);
            ServerLevel overworld = server.overworld();
            ServerPlayer joining = new ServerPlayer(server, overworld, profile);
            BlockPos spawn = overworld.getSharedSpawnPos();
            joining.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
            return joining;
        });
        if (minecraft == null) {
            onServerThread(() -> server.getPlayerList().placeNewPlayer(player));
            return;
        }
        ClientLevel level = linkClient(player.serverLevel());
        LocalPlayer local = new LocalPlayer(minecraft, level, null, profile);
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        player.standinClientPlayer = local;
        ServerPlayer.standinOnDimensionChange = Launcher::follow;
        // The client has its player before the login event, as the game's client has it from the login packet that comes
        // first, so that what the server sends while the player joins reaches it.
        Client.join(minecraft, (IntegratedServer) server, level, local);
        level.addEntity(local);
        onServerThread(() -> server.getPlayerList().placeNewPlayer(player));
        PlayerSync.sync(player);
        if (Jei.instance == null) {
            List<Class<?>> plugins = new ArrayList<>();
            for (String name : files.jeiPlugins()) {
                try {
                    plugins.add(Class.forName(name, false, Launcher.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Jei.start(plugins);
        }
    }

    /** Runs work as the server thread does it (the stand-in server counts the depth of its own work). */
    public static <T> T onServerThread(Supplier<T> work) {
        server.serverThreadDepth++;
        try {
            return work.get();
        } finally {
            server.serverThreadDepth--;
        }
    }

    public static void onServerThread(Runnable work) {
        onServerThread(() -> {
            work.run();
            return null;
        });
    }

    /** A dimension's type and generator. */
    public record DimensionSetup(DimensionType type, ChunkGenerator generator) {
    }

    /**
     * The dimensions of a new world: overworld, nether and end with the game's generators, then each
     * {@code data/<ns>/dimension/<id>.json} of the datapack ({@code type}: a dimension type id, {@code generator}: a chunk
     * generator by its registered type).
     */
    public static Map<ResourceKey<Level>, DimensionSetup> dimensions(RegistryAccess access) {
        var types = access.registryOrThrow(Registries.DIMENSION_TYPE);
        Map<ResourceKey<Level>, DimensionSetup> dimensions = new LinkedHashMap<>();
        dimensions.put(Level.OVERWORLD, new DimensionSetup(types.getOrThrow(BuiltinDimensionTypes.OVERWORLD),
                Worldgen.generator(Level.OVERWORLD, access)));
        dimensions.put(Level.NETHER, new DimensionSetup(types.getOrThrow(BuiltinDimensionTypes.NETHER), Worldgen.generator(Level.NETHER, access)));
        dimensions.put(Level.END, new DimensionSetup(types.getOrThrow(BuiltinDimensionTypes.END), Worldgen.generator(Level.END, access)));
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        for (String path : Resources.list("data/", ".json").keySet()) {
            String[] parts = path.split("/", 4);
            if (parts.length < 4 || !parts[2].equals("dimension")) {
                continue;
            }
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - ".json".length())));
            if (dimensions.containsKey(key)) {
                continue;
            }
            JsonObject json = Resources.json(path).getAsJsonObject();
            ResourceKey<DimensionType> typeKey = ResourceKey.create(Registries.DIMENSION_TYPE,
                    ResourceLocation.parse(json.get("type").getAsString()));
            ChunkGenerator generator = ChunkGenerator.CODEC.parse(ops, json.get("generator"))
                    .getOrThrow(message -> new IllegalStateException("Bad dimension " + path + ": " + message));
            dimensions.put(key, new DimensionSetup(types.getOrThrow(typeKey), generator));
        }
        return dimensions;
    }

    /** Every loot table of the datapack, loaded as the server loads them (a bad one is reported and left empty). */
    public static void loadLootTables() {
        for (String path : Resources.list("data/", ".json").keySet()) {
            String[] parts = path.split("/", 4);
            if (parts.length < 4 || !parts[2].equals("loot_table")) {
                continue;
            }
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - ".json".length()));
            try {
                server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
            } catch (RuntimeException e) {
                System.err.println("standin: loot table " + id + ": " + e.getMessage());
                server.reloadableRegistries().lootTables.put(id, LootTable.EMPTY);
            }
        }
    }

    /** A new client level for a server level, linked both ways; the previously linked server level loses its client. */
    public static ClientLevel linkClient(ServerLevel serverLevel) {
        if (clientLinked != null) {
            clientLinked.standinClient = null;
        }
        ClientLevel level = new ClientLevel(serverLevel.dimension(), serverLevel.dimensionType(), serverLevel.registryAccess());
        level.standinServer = serverLevel;
        serverLevel.standinClient = level;
        clientLinked = serverLevel;
        return level;
    }

    /** Moves the client to the player's level when the player has changed dimension (or respawned elsewhere). */
    public static void follow(ServerPlayer player) {
        if (minecraft == null || player == null || player.serverLevel() == clientLinked) {
            return;
        }
        LocalPlayer local = player.standinClientPlayer;
        ClientLevel old = minecraft.level;
        ClientLevel level = linkClient(player.serverLevel());
        if (local != null) {
            if (old != null) {
                old.removeEntity(local.getId(), Entity.RemovalReason.CHANGED_DIMENSION);
                local.unsetRemoved();
            }
            local.setLevel(level);
            local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
        minecraft.setLevel(level);
        if (local != null) {
            level.addEntity(local);
        }
    }

    // ---- commands from standard input ---------------------------------------------------------------------------------

    public static ServerPlayer printedFor;
    public static int printed;
    public static Component printedActionBar;

    /** Prints what reached the player since the last call: chat lines, and the action bar when it changed. */
    public static boolean printNew(PrintStream out) {
        ServerPlayer player = player();
        if (player == null) {
            return false;
        }
        if (player != printedFor) {
            printedFor = player;
            printed = 0;
        }
        boolean any = false;
        while (printed < player.standinChat.size()) {
            out.println(player.standinChat.get(printed++).getString());
            any = true;
        }
        if (player.standinActionBar != null && player.standinActionBar != printedActionBar) {
            printedActionBar = player.standinActionBar;
            out.println("[action bar] " + printedActionBar.getString());
            any = true;
        }
        return any;
    }

    /** When the next tick of {@link #main}'s loop is due, in {@link System#nanoTime} units. */
    private static long due;

    /**
     * One tick of {@link #main}'s loop, kept to the server's tick rate as the host's server loop keeps it (20 a second
     * unless changed), so that code which measures real time sees as much of it pass as in the game. A loop more than
     * two seconds behind goes on from now instead of catching up, as the host's does.
     */
    static void pacedTick() throws InterruptedException {
        if (server == null) {
            return;
        }
        long wait = due - System.nanoTime();
        if (wait > 0) {
            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        } else if (wait < -2_000_000_000L) {
            due = System.nanoTime();
        }
        due += (long) (1_000_000_000L / server.tickRateManager().tickrate());
        tick(1);
    }

    /**
     * Starts the game (with a client, or {@code --server} without), then runs the commands of standard input. Starts
     * itself through a {@link MixinLoader} when the JVM did not.
     */
    public static void main(String[] args) throws Throwable {
        if (!MixinLoader.owns(Launcher.class)) {
            if (List.of(args).contains("--server") && System.getProperty("standin.side") == null) {
                System.setProperty("standin.side", "SERVER");
            }
            MixinLoader loader = new MixinLoader(Launcher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            try {
                Class.forName(Launcher.class.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return;
        }
        PrintStream out = System.out;
        start(!List.of(args).contains("--server"));
        int ticks = Integer.getInteger("standin.ticks", 20);
        printNew(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        due = System.nanoTime();
        for (String line; server != null && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            command(line);
            printNew(out);
            for (int i = 0; i < ticks; i++) {
                pacedTick();
                printNew(out);
            }
        }
        // Work that commands started over ticks (searches, rituals) may still report: tick until 200 quiet ticks.
        for (int quiet = 0, total = 0; server != null && quiet < 200 && total < 12000; total++) {
            pacedTick();
            quiet = printNew(out) ? 0 : quiet + 1;
        }
        stop();
        out.flush();
    }
}
