// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out one vertex sink per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Keeps a builder per render type until {@link #endBatch}; the vertices are counted and dropped. The types asked
     * for since the last batch end can be read from {@link #startedBuffers}.
     */
    public static class BufferSource implements MultiBufferSource {
        public final Map<RenderType, BufferBuilder> startedBuffers = new LinkedHashMap<>();
        public int batches;

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return startedBuffers.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : java.util.List.copyOf(startedBuffers.keySet())) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuffers.remove(type);
            if (builder != null) {
                com.mojang.blaze3d.vertex.MeshData mesh = builder.build();
                if (mesh != null) {
                    type.draw(mesh);
                }
                batches++;
            }
        }

        public void endLastBatch() {
            endBatch();
        }
    }
}
