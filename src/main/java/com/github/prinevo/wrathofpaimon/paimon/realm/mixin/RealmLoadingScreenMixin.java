/*
 * Takes over rendering of the level-loading screen. On every frame where
 * RealmClient.replaceLoading() is true, FallenVeilScreen paints the frame; otherwise the vanilla
 * render runs untouched.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm.mixin;

import com.github.prinevo.wrathofpaimon.paimon.realm.client.FallenVeilScreen;
import com.github.prinevo.wrathofpaimon.paimon.realm.client.RealmClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReceivingLevelScreen.class)
public abstract class RealmLoadingScreenMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void wop$fallenVeil(GuiGraphics graphics, int x, int y, float partial, CallbackInfo ci) {
        if (RealmClient.replaceLoading()) {
            FallenVeilScreen.paint(graphics);
            // Cancelling after painting stops the vanilla render body for this frame only. The
            // check repeats each frame, so the veil can start or stop during a single load.
            ci.cancel();
        }
    }
}
