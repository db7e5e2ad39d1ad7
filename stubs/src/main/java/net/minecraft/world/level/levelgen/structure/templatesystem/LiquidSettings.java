// Stand-in for the game's choice whether template blocks take on water already in the world (the stand-in has no fluids, so it is only carried).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    APPLY_WATERLOGGING,
    IGNORE_WATERLOGGING
}
