// Stand-in for the game's access to a level's build height.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();

    int getMaxBuildHeight();

    default int getHeight() {
        return getMaxBuildHeight() - getMinBuildHeight();
    }
}
