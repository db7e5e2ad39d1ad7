/*
 * Hooks the start of Player.dropEquipment and cancels it whenever RealmEvents reports the player's
 * inventory as protected, so none of the equipment-dropping body runs for that player.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm.mixin;

import com.github.prinevo.wrathofpaimon.paimon.realm.RealmEvents;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class RealmInventoryMixin {
    @Inject(method = "dropEquipment", at = @At("HEAD"), cancellable = true)
    private void wop$retainInventory(CallbackInfo ci) {
        // When the check is false, vanilla dropping proceeds as usual.
        if (RealmEvents.protectedInventory((Player) (Object) this)) ci.cancel();
    }
}
