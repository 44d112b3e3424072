// Part of the stand-in host (not Minecraft or NeoForge code): what FML does to start a mod (construct it, register its
// event subscribers, post the registry and setup events, load its configs).
package standin;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Fml {
    /** Registries whose RegisterEvent comes first, in this order (later ones use their entries); the rest follow. */
    public static final List<String> FIRST = List.of("minecraft:attribute", "minecraft:sound_event", "neoforge:fluid_type",
            "minecraft:fluid", "minecraft:mob_effect", "minecraft:block", "minecraft:data_component_type",
            "minecraft:armor_material", "minecraft:entity_type", "minecraft:item");

    public Fml() {
    }

    /**
     * Constructs the {@code @Mod} class with the constructor arguments FML offers (mod bus, container), and adds its
     * container to the ModList.
     */
    public static ModContainer constructMod(Class<?> modClass, IEventBus modBus) throws ReflectiveOperationException {
        Mod mod = modClass.getAnnotation(Mod.class);
        ModContainer container = new ModContainer(mod.value(), modBus);
        ModList.get().add(container);
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = modBus;
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = net.neoforged.fml.loading.FMLEnvironment.dist;
                } else {
                    ok = false;
                }
            }
            if (ok) {
                constructor.newInstance(args);
                return container;
            }
        }
        throw new IllegalStateException("No usable constructor on " + modClass);
    }

    /** The classes under a package (as found on the class path by {@link Resources#list}), loaded without initialising. */
    public static List<Class<?>> classes(String packagePrefix, ClassLoader loader) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        String folder = packagePrefix.replace('.', '/') + "/";
        for (String path : Resources.list(folder, ".class").keySet()) {
            String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
            if (!name.endsWith("package-info") && !name.endsWith("module-info")) {
                classes.add(Class.forName(name, false, loader));
            }
        }
        return classes;
    }

    /**
     * Registers every {@code @EventBusSubscriber} class of the mod on its bus (the mod bus or the game bus), leaving out
     * those not meant for this side.
     */
    public static int registerSubscribers(Iterable<Class<?>> classes, String modId, IEventBus modBus, Dist dist) {
        int count = 0;
        for (Class<?> clazz : classes) {
            EventBusSubscriber subscriber = clazz.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    || !Arrays.asList(subscriber.value()).contains(dist)) {
                continue;
            }
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(clazz);
            count++;
        }
        return count;
    }

    /** Posts RegisterEvent on the mod bus once per built-in registry (NeoForge's own included), in a safe order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void postRegisterEvents(IEventBus modBus) {
        NeoForgeRegistries.init();
        Set<ResourceLocation> order = new LinkedHashSet<>();
        FIRST.forEach(id -> order.add(ResourceLocation.parse(id)));
        order.addAll(BuiltInRegistries.REGISTRY.keySet());
        for (ResourceLocation id : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            if (registry != null) {
                modBus.post(new RegisterEvent((ResourceKey) registry.key(), registry));
            }
        }
    }

    /** Posts a setup event on the mod bus and then runs the work its listeners queued. */
    public static <E extends ParallelDispatchEvent> E postSetup(IEventBus modBus, E event) {
        modBus.post(event);
        event.runEnqueuedWork();
        return event;
    }

    /**
     * Loads the mod's configs: from {@code <configDir>/<file name>} when a folder is given (a missing file gives the
     * defaults), else the defaults. Either way the configs count as loaded afterwards.
     */
    public static void loadConfigs(ModContainer container, Path configDir) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getSpec() instanceof ModConfigSpec spec) {
                if (configDir == null) {
                    spec.load(Map.of());
                } else {
                    spec.loadFile(configDir.resolve(config.getFileName()));
                }
            } else {
                config.getSpec().load(Map.of());
            }
        }
    }
}
