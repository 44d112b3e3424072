/*
 * Builds and hands out the RenderTypes for aura-node sprites, beams, wisps, the energy ring,
 * per-texture additive or translucent quads, and a depth-only prepass. Every textured type draws
 * POSITION_TEX_COLOR quads with no face culling and color writes only, using a shader read from
 * the static shader field when the type is set up, so that field must hold a usable ShaderInstance
 * before any of them is drawn. Blending comes from the custom additive shard or the built-in
 * translucent one. Depth comes from LEQUAL testing or from a custom shard that switches depth
 * testing off. Per-texture types are built on first request and cached.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Render types for aura-node sprites: normal (alpha-blend) and additive (glow),
 * each depth-tested or see-through.
 */
public abstract class NodeRenderTypes extends RenderType {
    /**
     * Each ShaderStateShard supplier below reads this lazily, so a value assigned later still
     * reaches types already built.
     */
    public static ShaderInstance shader;

    /**
     * The class extends RenderType so its static code can use the protected shard classes and
     * constants of RenderStateShard. The constructor is private and the class abstract, so it is
     * not instantiated.
     */
    private NodeRenderTypes() {
        super("node", DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {
                }, () -> {
                });
    }

    /**
     * Sprite sheet shared by the four node types built by make.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("tc4modern", "textures/misc/nodes.png");

    /**
     * Additive blending adds each fragment's color, scaled by its alpha, to the framebuffer, so
     * overlapping glows brighten and zero-alpha texels change nothing. The clear action turns
     * blending off and restores the default blend function, so the next type starts from the usual
     * state.
     */
    private static final TransparencyStateShard ADD = new TransparencyStateShard(
            "tc4_node_add",
            () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE);
            }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });

    /** See-through variant: draw over everything as if depth testing were off. */
    static final DepthTestStateShard SEE_THROUGH = new DepthTestStateShard(
            "tc4_see_through", GL11.GL_ALWAYS) {
        // Every type using this shard shares this one field, so each setup must be followed by its
        // clear before the next setup, or the earlier value is overwritten.
        private boolean was;

        @Override
        public void setupRenderState() {
            // Reads the live GL state so that clear can put back what it found.
            was = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            RenderSystem.disableDepthTest();
        }

        @Override
        public void clearRenderState() {
            // If depth testing was already off, it is left off.
            if (was) {
                RenderSystem.enableDepthTest();
            }
        }
    };

    // index: +1 = additive, +2 = see-through
    private static final RenderType[] TYPES = {
            make(false, false), make(true, false),
            make(false, true), make(true, true)};

    /**
     * The index follows the TYPES order: additive adds 1 and see-through adds 2. For example,
     * get(true, false) gives index 1, the make(true, false) type, and get(true, true) gives 3.
     */
    public static RenderType get(boolean additive, boolean seeThrough) {
        return TYPES[(additive ? 1 : 0) + (seeThrough ? 2 : 0)];
    }

    /**
     * The name encodes both flags, for example "tc4_node_false_true", so the four types stay
     * distinct. These pass false for sort-on-upload, unlike the other textured types. make runs
     * from the TYPES initializer, which sits after ADD and SEE_THROUGH; static fields initialize
     * in text order, so moving TYPES above them would build types with null shards.
     */
    private static RenderType make(boolean additive, boolean seeThrough) {
        return RenderType.create("tc4_node_" + additive + "_" + seeThrough,
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(
                                new ShaderStateShard(() -> shader))
                        .setTextureState(new TextureStateShard(TEXTURE,
                                false, false))
                        .setTransparencyState(
                                additive ? ADD
                                        : TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(seeThrough ? SEE_THROUGH
                                : LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));
    }

    // ---- beam & wisps -------------------------------------------------------

    private static final RenderType BEAM = makeBeam();
    /**
     * Particle-sheet texture with additive glow, depth-tested against the world but writing no
     * depth, so wisps never hide one another.
     */
    private static final RenderType WISP = RenderType.create("tc4_wisp",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            256, false, true, RenderType.CompositeState.builder()
                    .setShaderState(new ShaderStateShard(() -> shader))
                    .setTextureState(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "tc4modern",
                                    "textures/misc/particles.png"),
                            false, false))
                    .setTransparencyState(ADD)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));
    /**
     * Same additive, depth-tested setup as WISP, differing only in texture and name.
     */
    private static final RenderType ENERGY_RING = RenderType.create("tc4_energy_ring",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            256, false, true, RenderType.CompositeState.builder()
                    .setShaderState(new ShaderStateShard(() -> shader))
                    .setTextureState(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "tc4modern",
                                    "textures/items/lightningringv.png"),
                            false, false))
                    .setTransparencyState(ADD)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /**
     * Cache keyed by texture. computeIfAbsent builds a type on the first request and returns that
     * same instance afterwards.
     */
    private static final Map<ResourceLocation, RenderType> ADDITIVE = new HashMap<>();

    /**
     * The name is the texture id with ':' replaced by '_', so "tc4modern:textures/a.png" becomes
     * "tc4_additive_tc4modern_textures/a.png", one distinct name per texture.
     */
    public static RenderType additive(ResourceLocation texture) {
        return ADDITIVE.computeIfAbsent(texture, t -> RenderType.create(
                "tc4_additive_" + t.toString().replace(':', '_'),
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                256, false, true, RenderType.CompositeState.builder()
                        .setShaderState(
                                new ShaderStateShard(() -> shader))
                        .setTextureState(new TextureStateShard(t,
                                false, false))
                        .setTransparencyState(ADD)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false)));
    }

    /**
     * Kept apart from ADDITIVE, so one texture can have both an additive and a translucent type.
     */
    private static final Map<ResourceLocation, RenderType> TRANSLUCENT = new HashMap<>();

    /** Alpha-blended (not additive) draw of {@code texture}, honoring the texture's own alpha. */
    public static RenderType translucent(ResourceLocation texture) {
        // Identical to additive apart from TRANSLUCENT_TRANSPARENCY and the name prefix.
        return TRANSLUCENT.computeIfAbsent(texture, t -> RenderType.create(
                "tc4_translucent_" + t.toString().replace(':', '_'),
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                256, false, true, RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> shader))
                        .setTextureState(new TextureStateShard(t, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false)));
    }

    private static final Map<ResourceLocation, RenderType> ADDITIVE_THROUGH = new HashMap<>();

    /**
     * Additive, see-through draw of {@code texture} — drawn over everything as
     * if depth testing were off.
     */
    public static RenderType additiveThrough(ResourceLocation texture) {
        // Differs from additive only in using SEE_THROUGH, so these quads show through walls and
        // ignore any depth written by depthOnly.
        return ADDITIVE_THROUGH.computeIfAbsent(texture, t -> RenderType.create(
                "tc4_additive_through_" + t.toString().replace(':', '_'),
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                256, false, true, RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> shader))
                        .setTextureState(new TextureStateShard(t,
                                false, false))
                        .setTransparencyState(ADD)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(SEE_THROUGH)
                        .createCompositeState(false)));
    }

    // ---- depth-only prepass -------------------------------------------------
    // Writes depth only, no color.
    private static final RenderType DEPTH_ONLY = RenderType.create("tc4_depth_only",
            DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_SHADER)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(DEPTH_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /**
     * Depth written through this type makes later LEQUAL-tested draws behind those quads fail,
     * while see-through types are unaffected. Its format is POSITION only, so callers supply
     * positions and nothing else.
     */
    public static RenderType depthOnly() {
        return DEPTH_ONLY;
    }

    public static RenderType energyRing() {
        return ENERGY_RING;
    }

    public static RenderType wisp() {
        return WISP;
    }

    public static RenderType beam() {
        return BEAM;
    }

    /**
     * Wispy texture, additive blend, depth-tested with no depth writes.
     */
    private static RenderType makeBeam() {
        return RenderType.create("tc4_node_beam",
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                256, false, true, RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> shader))
                        .setTextureState(new TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath(
                                        "tc4modern",
                                        "textures/misc/wispy.png"),
                                false, false))
                        .setTransparencyState(ADD)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));
    }
}
