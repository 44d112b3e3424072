// Part of the stand-in host (not Minecraft or NeoForge code): the mixin service of the stand-in's class loader, which tells
// sponge-mixin where class files come from and which classes are loaded.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The mixin service for {@link MixinLoader}: class files are read from the class path as they are, classes are found
 * through the loader, and the transformer that the mixin environment offers goes to the loader. Mixin's messages of level WARN and above go to standard error
 * ({@code -Dstandin.mixinDebug=true} shows all).
 */
public class MixinLoaderService implements IMixinService, IMixinServiceBootstrap, IClassProvider, IClassBytecodeProvider,
        ITransformerProvider, IClassTracker {
    public final ReEntranceLock lock = new ReEntranceLock(1);
    public static final Map<String, ILogger> LOGGERS = new ConcurrentHashMap<>();

    public MixinLoaderService() {
    }

    public static MixinLoader loader() {
        MixinLoader loader = MixinLoader.instance;
        if (loader == null) {
            throw new IllegalStateException("No standin.MixinLoader in this process");
        }
        return loader;
    }

    // ---- IMixinServiceBootstrap ----

    @Override
    public String getName() {
        return "standin";
    }

    @Override
    public String getServiceClassName() {
        return MixinLoaderService.class.getName();
    }

    @Override
    public void bootstrap() {
    }

    // ---- IMixinService ----

    @Override
    public boolean isValid() {
        return MixinLoader.instance != null;
    }

    @Override
    public void prepare() {
    }

    @Override
    public MixinEnvironment.Phase getInitialPhase() {
        return MixinEnvironment.Phase.PREINIT;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            loader().transformer = factory.createTransformer();
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void beginPhase() {
    }

    @Override
    public void checkEnv(Object bootSource) {
    }

    @Override
    public ReEntranceLock getReEntranceLock() {
        return lock;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return this;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    /** CLIENT (the process holds the client's classes), or SERVER with {@code -Dstandin.side=SERVER}: then the configs' client mixins stay out. */
    @Override
    public String getSideName() {
        return "SERVER".equalsIgnoreCase(System.getProperty("standin.side")) ? "SERVER" : "CLIENT";
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_8;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_22;
    }

    @Override
    public ILogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, Log::new);
    }

    // ---- IClassProvider ----

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return loader().loadClass(name);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, MixinLoaderService.class.getClassLoader());
    }

    // ---- IClassBytecodeProvider: the class files as they are on the class path ----

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // The runTransformers argument is ignored, and the reader flags are the only option used:
        // the node is always built from the class file as it lies on the class path, so a caller
        // that asks for transformed bytecode still gets the untransformed class.
        String binaryName = name.replace('/', '.');
        byte[] bytes = loader().originalBytes(binaryName);
        if (bytes == null) {
            throw new ClassNotFoundException(binaryName);
        }
        ClassNode node = new ClassNode();
        ClassReader reader;
        try {
            reader = new ClassReader(bytes);
        } catch (IllegalArgumentException newerThanAsm) {
            // A JDK class newer than this ASM reads (mixin only wants its members): read it as the newest version ASM knows.
            bytes = bytes.clone();
            // Bytes 6 and 7 of a class file hold its major version, big-endian, so clearing the
            // high byte and writing the low one sets the version to NEWEST_READABLE. The rest of
            // the file, including the minor version, is left as it was.
            bytes[6] = 0;
            bytes[7] = (byte) NEWEST_READABLE;
            reader = new ClassReader(bytes);
        }
        reader.accept(node, readerFlags);
        return node;
    }

    /** The newest class file major version the ASM on the class path reads (ASM 9.6: Java 22). */
    public static final int NEWEST_READABLE = 66;

    // ---- ITransformerProvider: no other transformers ----

    @Override
    public Collection<ITransformer> getTransformers() {
        return List.of();
    }

    @Override
    public Collection<ITransformer> getDelegatedTransformers() {
        return List.of();
    }

    @Override
    public void addTransformerExclusion(String name) {
    }

    // ---- IClassTracker ----

    @Override
    public void registerInvalidClass(String className) {
    }

    @Override
    public boolean isClassLoaded(String className) {
        return loader().isLoaded(className.replace('/', '.'));
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }

    /** Mixin's global properties: a plain map (registered in {@code META-INF/services}, as mixin finds them there). */
    public static class Properties implements IGlobalPropertyService {
        public static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
        public static final Map<Key, Object> VALUES = new ConcurrentHashMap<>();

        public Properties() {
        }

        public record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return KEYS.computeIfAbsent(name, Key::new);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) VALUES.get((Key) key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            if (value == null) {
                VALUES.remove((Key) key);
            } else {
                VALUES.put((Key) key, value);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) VALUES.getOrDefault((Key) key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = VALUES.get((Key) key);
            return value == null ? defaultValue : value.toString();
        }
    }

    /** Mixin's log: WARN and above to standard error, the rest only with {@code -Dstandin.mixinDebug=true}. */
    public static class Log extends LoggerAdapterAbstract {
        public Log(String id) {
            super(id);
        }

        @Override
        public String getType() {
            return "standin";
        }

        public static boolean shown(Level level) {
            return level.ordinal() <= Level.WARN.ordinal() || Boolean.getBoolean("standin.mixinDebug");
        }

        @Override
        public void catching(Level level, Throwable t) {
            log(level, "Catching " + t, t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            if (shown(level)) {
                FormattedMessage formatted = new FormattedMessage(message, params);
                log(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
            }
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            if (shown(level)) {
                PrintStream out = System.err;
                out.println("[mixin/" + level + "] " + message);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            log(Level.WARN, "Throwing " + t, t);
            return t;
        }
    }
}
