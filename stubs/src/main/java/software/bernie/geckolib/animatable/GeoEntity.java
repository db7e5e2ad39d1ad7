// Stand-in for GeckoLib's animatable entity: its animation manager is keyed by the entity's id.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    /** Starts a triggerable animation registered on the named controller (null: any controller that has it). */
    default void triggerAnim(String controllerName, String animationName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).getId())
            .tryTriggerAnimation(controllerName, animationName);
    }
}
