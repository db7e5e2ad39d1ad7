// Stand-in for the game's world-generation view of a level, handed to structure pieces (written from the mod's calls).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends ServerLevelAccessor {
    // The server level being generated.
    @Override
    ServerLevel getLevel();
}
