// Stand-in for com.mojang.blaze3d.shaders.FogShape (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
