// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    IGNORE_WATERLOGGING, APPLY_WATERLOGGING;
}
