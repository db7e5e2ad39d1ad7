/*
 * Changes vanilla structure block behavior only for blocks whose size and offset
 * StructureLimits.expanded accepts. After an NBT load it reapplies the stored size and offset, and
 * it replaces corner detection with a scan of already loaded chunks within 512 blocks. Saving and
 * placing first ask StructureLimits.checkArea about the target region, and a refusal cancels the
 * vanilla method and logs a rate-limited warning. Every other block falls through to vanilla
 * behavior.
 */
package com.github.prinevo.wrathofpaimon.finish.mixin;

import com.github.prinevo.wrathofpaimon.finish.StructureLimits;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureBlockEntity.class)
public abstract class LargeStructureEntityMixin {
    /**
     * The last logged message and the game time before which that same message stays silent; both
     * are kept in memory per block entity.
     */
    @Unique
    private String wop$lastWarning = "";

    @Unique
    private long wop$nextWarning;

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void wop$restoreExpandedDimensions(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Reads the raw tag values again, independent of whatever the vanilla load put into the
        // fields.
        Vec3i size = new Vec3i(tag.getInt("sizeX"), tag.getInt("sizeY"), tag.getInt("sizeZ"));
        BlockPos offset = new BlockPos(tag.getInt("posX"), tag.getInt("posY"), tag.getInt("posZ"));
        if (!StructureLimits.expanded(size, offset)) {
            return;
        }

        // The cast through Object is how a mixin reaches the target instance it is merged into.
        StructureBlockEntity self = (StructureBlockEntity) (Object) this;
        self.setStructureSize(size);
        self.setStructurePos(offset);
    }

    @Inject(method = "getRelatedCorners", at = @At("HEAD"), cancellable = true)
    private void wop$findLoadedCorners(BlockPos min, BlockPos max, CallbackInfoReturnable<Stream<BlockPos>> ci) {
        StructureBlockEntity self = (StructureBlockEntity) (Object) this;
        // Non-expanded blocks, and any block outside a server level, keep the vanilla corner
        // search.
        if (!StructureLimits.expanded(self.getStructureSize(), self.getStructurePos())
                || !(self.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos center = self.getBlockPos();
        // The incoming bounds are replaced by a box 1025 blocks square around this block that
        // spans the level's whole build height.
        min = new BlockPos(center.getX() - 512, level.getMinBuildHeight(), center.getZ() - 512);
        max = new BlockPos(center.getX() + 512, level.getMaxBuildHeight() - 1, center.getZ() + 512);

        // Only scan chunks that are already fully loaded.
        List<BlockPos> corners = new ArrayList<>();
        // An arithmetic shift floors negatives, so for a center x=100 the range is -412>>4 = -26
        // to 612>>4 = 38, which is 65 chunks per axis.
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                // With load set to false this neither loads nor generates chunks; a chunk that is
                // not fully loaded gives no LevelChunk and is skipped.
                ChunkAccess chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (!(chunk instanceof LevelChunk full)) {
                    continue;
                }

                for (BlockEntity entity : full.getBlockEntities().values()) {
                    // Only CORNER-mode structure blocks with the same structure name count as
                    // corners.
                    if (!(entity instanceof StructureBlockEntity corner)
                            || corner.getMode() != StructureMode.CORNER
                            || !self.getStructureName().equals(corner.getStructureName())) {
                        continue;
                    }

                    BlockPos p = corner.getBlockPos();
                    // Edge chunks reach past the box, so each position is still checked against
                    // it.
                    if (p.getX() >= min.getX() && p.getX() <= max.getX()
                            && p.getY() >= min.getY() && p.getY() <= max.getY()
                            && p.getZ() >= min.getZ() && p.getZ() <= max.getZ()) {
                        corners.add(p.immutable());
                    }
                }
            }
        }
        // Setting a return value cancels the vanilla search, so the caller receives only corners
        // from chunks that were already loaded.
        ci.setReturnValue(corners.stream());
    }

    @Inject(method = "saveStructure(Z)Z", at = @At("HEAD"), cancellable = true)
    private void wop$guardSave(boolean writeToDisk, CallbackInfoReturnable<Boolean> ci) {
        StructureBlockEntity self = (StructureBlockEntity) (Object) this;
        // Applies only to SAVE-mode blocks in a server level with expanded dimensions; everything
        // else saves normally.
        if (!(self.getLevel() instanceof ServerLevel level)
                || self.getMode() != StructureMode.SAVE
                || !StructureLimits.expanded(self.getStructureSize(), self.getStructurePos())) {
            return;
        }

        // The area starts at the block position plus the structure offset, and a non-empty answer
        // is the refusal reason.
        String problem = StructureLimits.checkArea(level,
                self.getBlockPos().offset(self.getStructurePos()), self.getStructureSize());
        if (!problem.isEmpty()) {
            wop$warn(level, "Structure save refused: " + problem);
            // Returning false reports the save as failed, and the vanilla save body does not run.
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "placeStructure(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;)V",
            at = @At("HEAD"), cancellable = true)
    private void wop$guardPlacement(ServerLevel level, StructureTemplate template, CallbackInfo ci) {
        StructureBlockEntity self = (StructureBlockEntity) (Object) this;
        if (!StructureLimits.expanded(self.getStructureSize(), self.getStructurePos())) {
            return;
        }

        Vec3i size = template.getSize();
        // A template with any zero dimension is refused before placement, as is one whose size
        // validSize rejects.
        if (!StructureLimits.validSize(size) || size.getX() == 0 || size.getY() == 0 || size.getZ() == 0) {
            wop$warn(level, "Structure placement refused: invalid or excessive template size " + size);
            ci.cancel();
            return;
        }

        BlockPos origin = self.getBlockPos().offset(self.getStructurePos());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(self.getMirror())
                .setRotation(self.getRotation());
        // The bounds come from the template transformed by this block's mirror and rotation at the
        // origin, so the checked region is where blocks would actually land.
        BoundingBox bounds = template.getBoundingBox(settings, origin);
        BlockPos min = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        // The spans are inclusive block counts, so the extent measured from the min corner covers
        // the whole box.
        Vec3i extent = new Vec3i(bounds.getXSpan(), bounds.getYSpan(), bounds.getZSpan());
        String problem = StructureLimits.checkArea(level, min, extent);
        if (!problem.isEmpty()) {
            wop$warn(level, "Structure placement refused: " + problem);
            // Cancelling skips the vanilla placement entirely.
            ci.cancel();
        }
    }

    // Log a warning, suppressing repeats of the same message for 200 ticks.
    @Unique
    private void wop$warn(ServerLevel level, String problem) {
        // Example: the same message at tick 1000 logs and silences repeats until tick 1200, while
        // a different message logs at once and restarts the window.
        long now = level.getGameTime();
        if (!problem.equals(wop$lastWarning) || now >= wop$nextWarning) {
            LogUtils.getLogger().warn("{}", problem);
            wop$lastWarning = problem;
            wop$nextWarning = now + 200L;
        }
    }
}
