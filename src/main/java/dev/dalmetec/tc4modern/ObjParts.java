/*
 * Loads a Wavefront OBJ model through the client resource manager into named groups of faces and
 * emits them as quads. Geometry loads lazily on render, and again whenever the resource manager
 * instance changes or invalidate bumps the shared generation counter. Each face corner is
 * flattened to eight floats: position, UV with V flipped, and normal. Faces with three or four
 * corners become one quad; larger faces become a fan of padded quads.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** OBJ model parts from the original TC4 assets. */
public final class ObjParts {
    /**
     * Faces by group name; each face holds its corners, each corner as x, y, z, u, v, nx, ny, nz.
     */
    private final Map<String, List<float[][]>> groups = new HashMap<>();
    /**
     * Compared by identity with the current resource manager to notice a resource reload.
     */
    private Object loadedResources;
    private static int generation;
    /**
     * Starts at -1 so it cannot match the counter before the first load.
     */
    private int loadedGeneration = -1;
    private final ResourceLocation model;

    /** Makes every instance reload its geometry on the next render. */
    public static void invalidate() {
        generation++;
    }

    public ObjParts(ResourceLocation model) {
        this.model = model;
    }

    private void load() {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (loadedResources == resources && loadedGeneration == generation) return;
        // Cleared before reading, so a failed read leaves the model empty rather than stale.
        groups.clear();
        try (BufferedReader reader = resources.openAsReader(model)) {
            List<float[]> positions = new ArrayList<>();
            List<float[]> uvs = new ArrayList<>();
            List<float[]> normals = new ArrayList<>();
            String group = "";
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.trim().split("\\s+");
                switch (fields[0]) {
                    case "v", "vt", "vn" -> {
                        float[] values = new float[fields.length - 1];
                        for (int i = 1; i < fields.length; i++) values[i - 1] = Float.parseFloat(fields[i]);
                        (fields[0].equals("v") ? positions : fields[0].equals("vt") ? uvs : normals).add(values);
                    }
                    case "g", "o" -> group = fields[1];
                    case "f" -> {
                        float[][] face = new float[fields.length - 1][];
                        for (int i = 1; i < fields.length; i++) {
                            String[] indices = fields[i].split("/");
                            // Each corner needs all three indices in p/t/n form, resolved against
                            // the vertices read so far in the file.
                            float[] p = positions.get(index(indices[0], positions.size()));
                            float[] uv = uvs.get(index(indices[1], uvs.size()));
                            float[] n = normals.get(index(indices[2], normals.size()));
                            // V is flipped because OBJ texture coordinates start at the bottom
                            // while texture UVs here start at the top.
                            face[i - 1] = new float[] { p[0], p[1], p[2], uv[0], 1f - uv[1], n[0], n[1], n[2] };
                        }
                        groups.computeIfAbsent(group, key -> new ArrayList<>()).add(face);
                    }
                }
            }
            loadedResources = resources;
            loadedGeneration = generation;
        } catch (IOException ex) {
            LogUtils.getLogger().warn("Missing original OBJ {} (re-run tools/import_tc4_resources.py): {}",
                    model, ex.toString());
            // Count the failure as loaded so it is not retried every frame; a new resource manager
            // or invalidate() triggers another attempt.
            loadedResources = resources;
            loadedGeneration = generation;
        }
    }

    private static int index(String value, int size) {
        int i = Integer.parseInt(value);
        // Turns 1-based or negative OBJ indices into list indices: with 10 entries, 3 gives 2 and
        // -1 gives 9.
        return i < 0 ? size + i : i - 1;
    }

    public void render(String group, ResourceLocation texture, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay, int color) {
        // This overload always draws as entity translucent for the given texture.
        render(group, RenderType.entityTranslucent(texture), poses, buffers, light, overlay, color);
    }

    public void render(String group, RenderType type, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay, int color) {
        load();
        VertexConsumer vertices = buffers.getBuffer(type);
        PoseStack.Pose pose = poses.last();
        for (float[][] face : groups.getOrDefault(group, List.of())) {
            // The buffer takes quads, so a triangle repeats its last corner: corners 0, 1, 2 are
            // sent as 0, 1, 2, 2.
            if (face.length == 3 || face.length == 4) {
                for (int i = 0; i < 4; i++)
                    vertex(vertices, pose, face[Math.min(i, face.length - 1)], light, overlay, color);
            } else for (int i = 1; i < face.length - 1; i++) {
                vertex(vertices, pose, face[0], light, overlay, color);
                vertex(vertices, pose, face[i], light, overlay, color);
                vertex(vertices, pose, face[i + 1], light, overlay, color);
                vertex(vertices, pose, face[i + 1], light, overlay, color);
            }
        }
    }

    public void renderAll(RenderType type, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay, int color) {
        load();
        // Loading first fills keySet; each inner render call checks again, which returns at once
        // when nothing changed.
        for (String group : groups.keySet()) render(group, type, poses, buffers, light, overlay, color);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float[] v, int light, int overlay, int color) {
        out.addVertex(pose, v[0], v[1], v[2]).setColor(color).setUv(v[3], v[4]).setOverlay(overlay)
                .setLight(light).setNormal(pose, v[5], v[6], v[7]);
    }
}
