// Stand-in for the game's structure block modes (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

public enum StructureMode {
    SAVE,
    LOAD,
    CORNER,
    DATA;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
