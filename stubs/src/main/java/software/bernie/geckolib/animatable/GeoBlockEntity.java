// Stand-in for GeckoLib's animatable block entity: its animation manager is keyed by the block position.
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface GeoBlockEntity extends GeoAnimatable {
    /** Starts a triggerable animation registered on the named controller (null: any controller that has it). */
    default void triggerAnim(String controllerName, String animationName) {
        getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).getBlockPos().asLong())
            .tryTriggerAnimation(controllerName, animationName);
    }
}
