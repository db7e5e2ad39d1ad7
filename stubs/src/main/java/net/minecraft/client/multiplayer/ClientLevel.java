// Stand-in for Minecraft's client level: a mirror of the server level's blocks and block entities.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** What the game's block update and block entity data packets carry, applied at once. */
    public void mirror(Level server) {
        gameTime = server.getGameTime();
        for (BlockPos pos : server.takeChanges()) {
            BlockState state = server.getBlockState(pos);
            setBlock(pos, state, 3);
            BlockEntity source = server.getBlockEntity(pos);
            BlockEntity mirror = getBlockEntity(pos);
            if (source != null && mirror != null) {
                mirror.loadWithComponents(source.saveWithFullMetadata(HolderLookup.Provider.EMPTY), HolderLookup.Provider.EMPTY);
            }
        }
    }
}
