// Stand-in for the game's client-to-server structure block update: the screen's values and the button pressed (written from the mod's calls).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;

/**
 * Unlike the game's class, this one implements no Packet interface and has no stream codec, so it
 * is never written to or read from a buffer.
 */
public class ServerboundSetStructureBlockPacket {
    private final BlockPos pos;
    private final StructureBlockEntity.UpdateType updateType;
    private final StructureMode mode;
    private final String name;
    private final BlockPos offset;
    private final Vec3i size;
    private final Mirror mirror;
    private final Rotation rotation;
    private final String data;
    private final boolean ignoreEntities;
    private final boolean showAir;
    private final boolean showBoundingBox;
    private final float integrity;
    private final long seed;

    public ServerboundSetStructureBlockPacket(BlockPos pos, StructureBlockEntity.UpdateType updateType, StructureMode mode,
            String name, BlockPos offset, Vec3i size, Mirror mirror, Rotation rotation, String data,
            boolean ignoreEntities, boolean showAir, boolean showBoundingBox, float integrity, long seed) {
        this.pos = pos;
        this.updateType = updateType;
        this.mode = mode;
        this.name = name;
        this.offset = offset;
        this.size = size;
        this.mirror = mirror;
        this.rotation = rotation;
        this.data = data;
        this.ignoreEntities = ignoreEntities;
        this.showAir = showAir;
        this.showBoundingBox = showBoundingBox;
        this.integrity = integrity;
        this.seed = seed;
    }

    public BlockPos getPos() {
        return pos;
    }

    public StructureBlockEntity.UpdateType getUpdateType() {
        return updateType;
    }

    public StructureMode getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public BlockPos getOffset() {
        return offset;
    }

    public Vec3i getSize() {
        return size;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public String getData() {
        return data;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public boolean isShowAir() {
        return showAir;
    }

    public boolean isShowBoundingBox() {
        return showBoundingBox;
    }

    public float getIntegrity() {
        return integrity;
    }

    public long getSeed() {
        return seed;
    }

    // What the server does with the packet (its game listener's handler calls this): an operator's values go
    // into the structure block as sent, then the button's action runs and its outcome is shown to the player.
    public void applyTo(ServerPlayer player) {
        if (!player.canUseGameMasterBlocks()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof StructureBlockEntity block)) {
            return;
        }
        block.setMode(mode);
        block.setStructureName(name);
        block.setStructurePos(offset);
        block.setStructureSize(size);
        block.setMirror(mirror);
        block.setRotation(rotation);
        block.setMetaData(data);
        block.setIgnoreEntities(ignoreEntities);
        block.setShowAir(showAir);
        block.setShowBoundingBox(showBoundingBox);
        block.setIntegrity(integrity);
        block.setSeed(seed);
        String shown = block.getStructureName();
        // The game first checks that the block has a structure name and answers with an
        // invalid-name message when it has none, and all its replies are translatable. This stub
        // runs the action whatever the name and shows literal English text.
        switch (updateType) {
            case SAVE_AREA -> player.displayClientMessage(Component.literal(block.saveStructure()
                    ? "Structure saved as '" + shown + "'."
                    : "Could not save structure '" + shown + "'."), false);
            case LOAD_AREA -> player.displayClientMessage(Component.literal(switch (block.loadStructure(level)) {
                case PLACED -> "Structure '" + shown + "' loaded.";
                case SIZE_SET -> "Size set from structure '" + shown + "'; load again to place it.";
                case NOT_FOUND -> "Structure '" + shown + "' is not available.";
                case NOT_LOAD_MODE -> "Set a name and LOAD mode first.";
            }), false);
            case SCAN_AREA -> player.displayClientMessage(Component.literal(block.detectSize()
                    ? "Size detected for '" + shown + "'."
                    : "Could not detect a size: place two CORNER blocks named '" + shown + "' around the area."), false);
            case UPDATE_DATA -> {
            }
        }
        block.setChanged();
        BlockState state = level.getBlockState(pos);
        level.sendBlockUpdated(pos, state, state, 3);
    }
}
