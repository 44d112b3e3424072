// Stand-in for com.mojang.blaze3d.systems.RenderSystem (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The render state: nothing is drawn, but every setting is kept and reads back as set. */
public class RenderSystem {
    public static boolean blend;
    public static boolean depthTest;
    public static boolean cull = true;
    public static boolean depthMask = true;
    public static int depthFunc = 513;
    public static int blendSrc = 1;
    public static int blendDst = 0;
    public static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    public static final Map<Integer, ResourceLocation> shaderTextures = new HashMap<>();
    public static Supplier<ShaderInstance> shader;

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        blendFunc(src.value, dst.value);
    }

    public static void blendFunc(int src, int dst) {
        blendSrc = src;
        blendDst = dst;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader == null ? null : shader.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        shaderTextures.put(unit, texture);
    }

    /**
     * Drops the id, so getShaderTextureLocation keeps the last location set for that unit; the
     * real method records the GL id.
     */
    public static void setShaderTexture(int unit, int textureId) {
    }

    /** The texture last bound to a unit (the real method answers the GL id; here the location). */
    public static ResourceLocation getShaderTextureLocation(int unit) {
        return shaderTextures.get(unit);
    }

    public static float shaderFogStart;
    public static float shaderFogEnd = 1.0F;
    public static com.mojang.blaze3d.shaders.FogShape shaderFogShape = com.mojang.blaze3d.shaders.FogShape.SPHERE;

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogShape(com.mojang.blaze3d.shaders.FogShape shape) {
        shaderFogShape = shape;
    }

    public static com.mojang.blaze3d.shaders.FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    /**
     * Always true here; the real method checks whether the calling thread is the render thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * Never throws here, where the real method throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }
}
