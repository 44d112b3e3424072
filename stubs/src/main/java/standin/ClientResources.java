// Part of the stand-in host (not Minecraft or NeoForge code): the client's resource manager over the mod's assets.
package standin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Resources of one pack type read from the classpath: {@code <ns>:<path>} is {@code <root>/<ns>/<path>}, with root
 * {@code assets} for the client and {@code data} for the server.
 */
public class ClientResources implements ResourceManager {
    public final String root;

    public ClientResources(String root) {
        this.root = root;
    }

    public String pathOf(ResourceLocation location) {
        return root + "/" + location.getNamespace() + "/" + location.getPath();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = pathOf(location);
        if (Resources.loader.getResource(path) == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource("mod_resources", () -> {
            InputStream in = Resources.open(path);
            if (in == null) {
                throw new java.io.FileNotFoundException(location.toString());
            }
            return in;
        }));
    }

    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        getResource(location).ifPresent(stack::add);
        return stack;
    }

    /** The namespaces that have a folder under the root. */
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        for (String path : Resources.list(root + "/", "").keySet()) {
            String rest = path.substring(root.length() + 1);
            int slash = rest.indexOf('/');
            if (slash > 0) {
                namespaces.add(rest.substring(0, slash));
            }
        }
        return namespaces;
    }

    /** Every resource under {@code <ns>/<folder>} in every namespace whose location passes the filter. */
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Map.Entry<String, URL> e : Resources.list(root + "/", "").entrySet()) {
            String rest = e.getKey().substring(root.length() + 1);
            int slash = rest.indexOf('/');
            if (slash <= 0) {
                continue;
            }
            String path = rest.substring(slash + 1);
            if (!path.startsWith(folder + "/")) {
                continue;
            }
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(rest.substring(0, slash), path);
            if (filter.test(location)) {
                URL url = e.getValue();
                found.put(location, new Resource("mod_resources", url::openStream));
            }
        }
        return found;
    }
}
