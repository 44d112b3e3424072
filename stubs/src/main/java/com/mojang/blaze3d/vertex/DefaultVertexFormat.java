// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Formats here hold only element names, while the real formats hold element objects with types
     * and byte sizes.
     */
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", "Position", "Color", "UV0", "UV2", "Normal");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", "Position", "Color", "UV0", "UV1", "UV2", "Normal");
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", "Position", "UV0", "Color", "UV2");
    public static final VertexFormat POSITION = new VertexFormat("POSITION", "Position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", "Position", "Color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("POSITION_COLOR_NORMAL", "Position", "Color", "Normal");
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("POSITION_COLOR_LIGHTMAP", "Position", "Color", "UV2");
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", "Position", "UV0");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", "Position", "UV0", "Color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", "Position", "Color", "UV0", "UV2");
}
