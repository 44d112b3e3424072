// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A core shader program. Nothing is compiled; like the game, the constructor reads the program's definition
 * {@code <namespace>:shaders/core/<path>.json} and fails with an IOException when it is missing.
 */
public class ShaderInstance implements AutoCloseable {
    public final String name;
    public final VertexFormat vertexFormat;
    public final String definition;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json");
        if (provider == null) {
            throw new FileNotFoundException(json.toString());
        }
        try (InputStream in = provider.open(json)) {
            this.definition = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this(provider, ResourceLocation.parse(name), format);
    }

    /** A built-in program that needs no file (the game's own shaders). */
    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
        this.definition = "";
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
