// Part of the stand-in host (not Minecraft or NeoForge code): reads the mod's data and assets from the classpath,
// as the game reads them from the mod's jar and its datapack.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Lists and opens classpath resources, the way the game's resource and datapack loaders see the mod's files. */
public final class Resources {
    private Resources() {
    }

    /** The class loader that holds the mod's files: the launcher's, once it has set one. */
    public static ClassLoader loader = Resources.class.getClassLoader();

    /** Opens one resource by its path inside the jar (for example {@code data/tc4modern/damage_type/taint.json}), or null. */
    public static InputStream open(String path) {
        return loader.getResourceAsStream(path);
    }

    /** Reads one JSON resource, or null when it does not exist. */
    public static JsonElement json(String path) {
        try (InputStream in = open(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every resource whose path starts with {@code prefix} (a folder such as {@code data/}) and ends with {@code suffix},
     * from every classpath root, sorted by path. The first root that holds a path wins.
     */
    public static Map<String, URL> list(String prefix, String suffix) {
        Map<String, URL> found = new TreeMap<>();
        try {
            String root = prefix.endsWith("/") ? prefix : prefix + "/";
            Enumeration<URL> roots = loader.getResources(root);
            for (URL url : Collections.list(roots)) {
                Path dir;
                FileSystem zip = null;
                if ("jar".equals(url.getProtocol())) {
                    String spec = url.toString();
                    zip = FileSystems.newFileSystem(java.net.URI.create(spec.substring(0, spec.indexOf("!/"))), Map.of());
                    dir = zip.getPath(root);
                } else {
                    dir = Path.of(url.toURI());
                }
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        String rel = root + dir.relativize(p).toString().replace('\\', '/');
                        if (Files.isRegularFile(p) && rel.endsWith(suffix) && !found.containsKey(rel)) {
                            found.put(rel, loader.getResource(rel));
                        }
                    }
                } finally {
                    if (zip != null) {
                        zip.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
