// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A named render state with its vertex format. The factories keep one instance per argument, as the game's memoized
 * ones do, so equal requests give the same type. {@code create} and the shards are public (protected in the game).
 */
public abstract class RenderType extends RenderStateShard {
    public final VertexFormat format;
    public final VertexFormat.Mode mode;
    public final int bufferSize;
    public final boolean affectsCrumbling;
    public final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public boolean isOutline() {
        return false;
    }

    /**
     * Always empty in this stub, composite types included; in Minecraft, a composite type whose
     * state affects outlines returns its outline render type here.
     */
    public Optional<RenderType> outline() {
        return Optional.empty();
    }

    public Optional<RenderType> asOptional() {
        return Optional.of(this);
    }

    /**
     * Only LINE_STRIP is excluded here; Minecraft excludes every mode whose primitives connect,
     * which also covers the triangle strip and fan modes.
     */
    public boolean canConsolidateConsecutiveGeometry() {
        return !mode.equals(VertexFormat.Mode.LINE_STRIP);
    }

    /**
     * Sets the state up, "draws" the mesh and clears the state; nothing is drawn. A state shard that calls OpenGL itself
     * (LWJGL) ends the state work here: the stand-in has no GL library or context.
     */
    public void draw(MeshData mesh) {
        try {
            setupRenderState();
            mesh.close();
            clearRenderState();
        } catch (LinkageError noGl) {
            mesh.close();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private static RenderType cached(String key, java.util.function.Supplier<RenderType> make) {
        synchronized (CACHE) {
            RenderType type = CACHE.get(key);
            if (type == null) {
                type = make.get();
                CACHE.put(key, type);
            }
            return type;
        }
    }

    private static RenderType entity(String name, ShaderStateShard shader, TransparencyStateShard transparency,
            ResourceLocation texture, boolean cull, boolean outline) {
        return cached(name + "/" + texture + "/" + outline, () -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, transparency != NO_TRANSPARENCY, CompositeState.builder()
                        .setShaderState(shader)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency)
                        .setCullState(cull ? CULL : NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(outline)));
    }

    private static RenderType block(String name, ShaderStateShard shader, TransparencyStateShard transparency) {
        return cached(name, () -> create(name, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true,
                transparency != NO_TRANSPARENCY, CompositeState.builder()
                        .setLightmapState(LIGHTMAP)
                        .setShaderState(shader)
                        .setTextureState(BLOCK_SHEET_MIPPED)
                        .setTransparencyState(transparency)
                        .createCompositeState(true)));
    }

    public static RenderType solid() {
        return block("solid", RENDERTYPE_SOLID_SHADER, NO_TRANSPARENCY);
    }

    public static RenderType cutoutMipped() {
        return block("cutout_mipped", RENDERTYPE_CUTOUT_SHADER, NO_TRANSPARENCY);
    }

    public static RenderType cutout() {
        return block("cutout", RENDERTYPE_CUTOUT_SHADER, NO_TRANSPARENCY);
    }

    /**
     * This stub keeps the builder's default main target; Minecraft's translucent layer writes to
     * its translucent target.
     */
    public static RenderType translucent() {
        return block("translucent", RENDERTYPE_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY);
    }

    public static List<RenderType> chunkBufferLayers() {
        return ImmutableList.of(solid(), cutoutMipped(), cutout(), translucent());
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        // This stub uses the entity cutout shader, while Minecraft's entitySolid uses its own
        // entity solid shader.
        return entity("entity_solid", RENDERTYPE_ENTITY_CUTOUT_SHADER, NO_TRANSPARENCY, texture, true, true);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", RENDERTYPE_ENTITY_CUTOUT_SHADER, NO_TRANSPARENCY, texture, true, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull", RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, NO_TRANSPARENCY, texture, false, outline);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityCutoutNoCull(texture, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent", RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY, texture, false, outline);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entityTranslucent(texture, true);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        // This stub uses the plain entity translucent shader and the main target, while
        // Minecraft's version has its own item-entity shader and draws to the item-entity target.
        return entity("item_entity_translucent_cull", RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY, texture, true, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return cached("eyes/" + texture, () -> create("eyes", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                false, true, CompositeState.builder()
                        .setShaderState(RENDERTYPE_EYES_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(ADDITIVE_TRANSPARENCY)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    public static RenderType gui() {
        return cached("gui", () -> create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_GUI_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false)));
    }

    public static RenderType lines() {
        // No layering or output shard is set, so the builder defaults stay; Minecraft's lines type
        // also uses view-offset layering and draws to the item-entity target.
        return cached("lines", () -> create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(DEFAULT_LINE)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .createCompositeState(false)));
    }

    public static RenderType lineStrip() {
        return cached("line_strip", () -> create("line_strip", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINE_STRIP, 1536, CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(DEFAULT_LINE)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .createCompositeState(false)));
    }

    /** A render type made of a composite state (a nested class of the game's RenderType). */
    public static class CompositeRenderType extends RenderType {
        public final CompositeState state;

        public CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public boolean isOutline() {
            return state.outlineProperty == OutlineProperty.IS_OUTLINE;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static class CompositeState {
        public final EmptyTextureStateShard textureState;
        public final ShaderStateShard shaderState;
        public final TransparencyStateShard transparencyState;
        public final DepthTestStateShard depthTestState;
        public final CullStateShard cullState;
        public final LightmapStateShard lightmapState;
        public final OverlayStateShard overlayState;
        public final LayeringStateShard layeringState;
        public final OutputStateShard outputState;
        public final TexturingStateShard texturingState;
        public final WriteMaskStateShard writeMaskState;
        public final LineStateShard lineState;
        public final OutlineProperty outlineProperty;
        public final ImmutableList<RenderStateShard> states;

        public CompositeState(EmptyTextureStateShard textureState, ShaderStateShard shaderState,
                TransparencyStateShard transparencyState, DepthTestStateShard depthTestState, CullStateShard cullState,
                LightmapStateShard lightmapState, OverlayStateShard overlayState, LayeringStateShard layeringState,
                OutputStateShard outputState, TexturingStateShard texturingState, WriteMaskStateShard writeMaskState,
                LineStateShard lineState, OutlineProperty outlineProperty) {
            this.textureState = textureState;
            this.shaderState = shaderState;
            this.transparencyState = transparencyState;
            this.depthTestState = depthTestState;
            this.cullState = cullState;
            this.lightmapState = lightmapState;
            this.overlayState = overlayState;
            this.layeringState = layeringState;
            this.outputState = outputState;
            this.texturingState = texturingState;
            this.writeMaskState = writeMaskState;
            this.lineState = lineState;
            this.outlineProperty = outlineProperty;
            this.states = ImmutableList.of(textureState, shaderState, transparencyState, depthTestState, cullState,
                    lightmapState, overlayState, layeringState, outputState, texturingState, writeMaskState, lineState);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CompositeState other && states.equals(other.states) && outlineProperty == other.outlineProperty;
        }

        @Override
        public int hashCode() {
            return states.hashCode();
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + ", outlineProperty=" + outlineProperty + "]";
        }

        public static class CompositeStateBuilder {
            public EmptyTextureStateShard textureState = NO_TEXTURE;
            public ShaderStateShard shaderState = NO_SHADER;
            public TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            public DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            public CullStateShard cullState = CULL;
            public LightmapStateShard lightmapState = NO_LIGHTMAP;
            public OverlayStateShard overlayState = NO_OVERLAY;
            public LayeringStateShard layeringState = NO_LAYERING;
            public OutputStateShard outputState = MAIN_TARGET;
            public TexturingStateShard texturingState = DEFAULT_TEXTURING;
            public WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            public LineStateShard lineState = DEFAULT_LINE;

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard textureState) {
                this.textureState = textureState;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shaderState) {
                this.shaderState = shaderState;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparencyState) {
                this.transparencyState = transparencyState;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard depthTestState) {
                this.depthTestState = depthTestState;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cullState) {
                this.cullState = cullState;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmapState) {
                this.lightmapState = lightmapState;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard overlayState) {
                this.overlayState = overlayState;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard layeringState) {
                this.layeringState = layeringState;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard outputState) {
                this.outputState = outputState;
                return this;
            }

            public CompositeStateBuilder setTexturingState(TexturingStateShard texturingState) {
                this.texturingState = texturingState;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMaskState) {
                this.writeMaskState = writeMaskState;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard lineState) {
                this.lineState = lineState;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return createCompositeState(outline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }

            public CompositeState createCompositeState(OutlineProperty outlineProperty) {
                return new CompositeState(textureState, shaderState, transparencyState, depthTestState, cullState,
                        lightmapState, overlayState, layeringState, outputState, texturingState, writeMaskState,
                        lineState, outlineProperty);
            }
        }
    }

    public static enum OutlineProperty {
        NONE("none"),
        IS_OUTLINE("is_outline"),
        AFFECTS_OUTLINE("affects_outline");

        public final String name;

        OutlineProperty(String name) {
            this.name = name;
        }
    }
}
