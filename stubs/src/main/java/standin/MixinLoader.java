// Part of the stand-in host (not Minecraft or NeoForge code): the class loader that applies the mods' mixins, as the
// game's transforming class loader does.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines every class of the class path itself (so that the mixin transformer sees each one before it is defined), except
 * the JDK, the mixin library with its ASM, and this loader's own classes, which come from the parent. The mixin configs are
 * those that the mods' {@code META-INF/neoforge.mods.toml} files name under {@code [[mixins]]} (plus any in the system
 * property {@code standin.mixins}, comma-separated); they are applied from the first class this loader defines.
 * <p>
 * Use it as the JVM's class loader ({@code -Djava.system.class.loader=standin.MixinLoader}), or let
 * {@link Launcher#main} start itself through a new one. Code that the parent has loaded must not name game classes,
 * since it would get unmixed copies of its own.
 */
public class MixinLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Classes that the parent loads; the rest of the class path is defined here. */
    public static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "standin.MixinLoader");

    /** The loader of this process (the last one made). */
    public static volatile MixinLoader instance;

    public final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    public final List<String> configs = new ArrayList<>();
    public volatile IMixinTransformer transformer;
    /** 0 before the mixins are set up, 1 while, 2 after. */
    public volatile int mixinState;

    public MixinLoader(ClassLoader parent) {
        super("standin", parent);
        instance = this;
    }

    /** True when the given class was defined by a mixin loader, so that mixins apply to the classes it names. */
    public static boolean owns(Class<?> type) {
        return type.getClassLoader() instanceof MixinLoader;
    }

    public static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = parentFirst(name) ? null : getParent().getResource(name.replace('.', '/') + ".class");
                if (url != null && !"jrt".equals(url.getProtocol())) {
                    c = define(name, url);
                } else {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        c = generate(name, e);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** True if this loader has defined the class already (the mixin service asks, to warn about late targets). */
    public boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** The class file of a class on the class path as it is, or null. */
    public byte[] originalBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transform(name, bytes);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException raced) {
                // defined by another thread meanwhile
            }
        }
        return defineClass(name, bytes, 0, bytes.length, domain(url, name));
    }

    /** A class that only the mixin transformer can make (synthetic helpers), or the original error. */
    private Class<?> generate(String name, ClassNotFoundException notFound) throws ClassNotFoundException {
        IMixinTransformer t = transformer;
        byte[] bytes = t == null || parentFirst(name) ? null : t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        if (bytes == null) {
            throw notFound;
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The protection domain of the class path root (folder or jar) that holds the class. */
    private ProtectionDomain domain(URL url, String name) {
        String spec = url.toString();
        String root;
        if (spec.startsWith("jar:") && spec.contains("!/")) {
            root = spec.substring(4, spec.indexOf("!/"));
        } else {
            String path = name.replace('.', '/') + ".class";
            root = spec.endsWith(path) ? spec.substring(0, spec.length() - path.length()) : spec;
        }
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(r), (Certificate[]) null), null, this, null);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** The class file after the mixins for it are applied (set up first if this is the first class). */
    public byte[] transform(String name, byte[] bytes) {
        if (mixinState == 0) {
            startMixins();
        }
        IMixinTransformer t = transformer;
        return t == null || mixinState != 2 ? bytes : t.transformClassBytes(name, name, bytes);
    }

    /** Boots sponge-mixin with {@link MixinLoaderService} and selects the mods' configs, as the game's loader does. */
    public synchronized void startMixins() {
        if (mixinState != 0) {
            return;
        }
        mixinState = 1;
        try {
            configs.addAll(findConfigs());
            if (System.getProperty("mixin.service") == null) {
                System.setProperty("mixin.service", MixinLoaderService.class.getName());
            }
            if (System.getProperty("mixin.bootstrapService") == null) {
                System.setProperty("mixin.bootstrapService", MixinLoaderService.class.getName());
            }
            MixinBootstrap.init();
            for (String config : configs) {
                Mixins.addConfiguration(config);
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            if (configs.isEmpty()) {
                System.err.println("standin: no mixin config found ([[mixins]] in META-INF/neoforge.mods.toml, or -Dstandin.mixins)");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start the mixin environment", e);
        } finally {
            mixinState = 2;
        }
    }

    /** The mixin configs named by every {@code META-INF/neoforge.mods.toml} on the class path, then by {@code standin.mixins}. */
    public List<String> findConfigs() {
        Set<String> found = new LinkedHashSet<>();
        try {
            for (URL toml : Collections.list(getParent().getResources("META-INF/neoforge.mods.toml"))) {
                found.addAll(tomlMixins(toml));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods' neoforge.mods.toml", e);
        }
        String extra = System.getProperty("standin.mixins", "");
        for (String config : extra.split(",")) {
            if (!config.isBlank()) {
                found.add(config.strip());
            }
        }
        return new ArrayList<>(found);
    }

    /** The {@code config} values of the {@code [[mixins]]} tables of one mods.toml. */
    public static List<String> tomlMixins(URL toml) throws IOException {
        List<String> configs = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            boolean inMixins = false;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.startsWith("[")) {
                    inMixins = line.replace(" ", "").equals("[[mixins]]");
                } else if (inMixins && line.startsWith("config")) {
                    int eq = line.indexOf('=');
                    String value = eq < 0 ? "" : line.substring(eq + 1).strip();
                    int hash = value.indexOf('#');
                    if (hash >= 0 && !value.startsWith("\"") && !value.startsWith("'")) {
                        value = value.substring(0, hash).strip();
                    }
                    if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
                        value = value.substring(1, value.indexOf(value.charAt(0), 1));
                    }
                    if (!value.isEmpty()) {
                        configs.add(value);
                    }
                }
            }
        }
        return configs;
    }
}
