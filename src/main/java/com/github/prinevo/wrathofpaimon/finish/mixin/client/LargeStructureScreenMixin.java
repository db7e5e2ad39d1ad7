/*
 * Intercepts the structure block edit screen's send step. It parses the offset and size from the
 * screen's text boxes. When StructureLimits.expanded accepts them, it sends the full settings
 * through FinishStructureNetwork, reports success, and the vanilla send never runs. Values that
 * expanded rejects fall through to the vanilla path unchanged.
 */
package com.github.prinevo.wrathofpaimon.finish.mixin.client;

import com.github.prinevo.wrathofpaimon.finish.FinishStructureNetwork;
import com.github.prinevo.wrathofpaimon.finish.StructureLimits;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureBlockEditScreen.class)
public abstract class LargeStructureScreenMixin {
    /**
     * Shadowed screen state: the text boxes hold the player's current, unsaved input, and the
     * block entity supplies the remaining settings.
     */
    @Shadow @Final private StructureBlockEntity structure;
    @Shadow private EditBox nameEdit, posXEdit, posYEdit, posZEdit, sizeXEdit, sizeYEdit, sizeZEdit;
    @Shadow private EditBox integrityEdit, seedEdit, dataEdit;
    /**
     * Shadowed parsers resolve to the screen's own methods at runtime; these bodies never run.
     */
    @Shadow private int parseCoordinate(String value) { throw new AssertionError(); }
    @Shadow private float parseIntegrity(String value) { throw new AssertionError(); }
    @Shadow private long parseSeed(String value) { throw new AssertionError(); }

    @Inject(method = "sendToServer", at = @At("HEAD"), cancellable = true)
    private void wop$sendFullDimensions(StructureBlockEntity.UpdateType update, CallbackInfoReturnable<Boolean> ci) {
        // Reading from the text boxes rather than the block entity means the player's pending
        // edits are what get checked and sent.
        BlockPos offset = new BlockPos(parseCoordinate(posXEdit.getValue()), parseCoordinate(posYEdit.getValue()), parseCoordinate(posZEdit.getValue()));
        Vec3i size = new Vec3i(parseCoordinate(sizeXEdit.getValue()), parseCoordinate(sizeYEdit.getValue()), parseCoordinate(sizeZEdit.getValue()));
        if (!StructureLimits.expanded(size, offset)) return;
        // Settings that have no text box here, such as mode, mirror, rotation, ignore-entities and
        // the show flags, are taken from the block entity as they stand.
        FinishStructureNetwork.send(new FinishStructureNetwork.Settings(structure.getBlockPos(), update,
                structure.getMode(), nameEdit.getValue(), offset, size, structure.getMirror(),
                structure.getRotation(), dataEdit.getValue(), structure.isIgnoreEntities(),
                structure.getShowAir(), structure.getShowBoundingBox(), parseIntegrity(integrityEdit.getValue()),
                parseSeed(seedEdit.getValue())));
        // Setting a return value cancels the rest of sendToServer and tells the caller the send
        // succeeded.
        ci.setReturnValue(true);
    }
}
