/*
 * Hooks the end of Entity's collide step, after vanilla collision has produced the clipped
 * movement. When the entity's level is one FallenRealm contains, FallenRealm supplies the final
 * movement instead.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm.mixin;

import com.github.prinevo.wrathofpaimon.paimon.realm.FallenRealm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class RealmFloorMixin {
    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void wop$calderaCollision(Vec3 movement, CallbackInfoReturnable<Vec3> ci) {
        Entity self = (Entity) (Object) this;
        // FallenRealm.collide receives both the requested movement and vanilla's clipped result.
        // In any other level the vanilla result stands unchanged.
        if (FallenRealm.contains(self.level()))
            ci.setReturnValue(FallenRealm.collide(self, movement, ci.getReturnValue()));
    }
}
