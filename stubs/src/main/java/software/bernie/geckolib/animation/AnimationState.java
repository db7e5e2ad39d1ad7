// Stand-in for GeckoLib's per-draw animation state handed to a controller's handler.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float partialTick;
    private final boolean moving;
    private AnimationController<T> controller;

    /**
     * Takes no limb swing values, unlike GeckoLib's constructor, which also takes limbSwing and
     * limbSwingAmount.
     */
    public AnimationState(T animatable, float partialTick, boolean moving) {
        this.animatable = animatable;
        this.partialTick = partialTick;
        this.moving = moving;
    }

    public T getAnimatable() {
        return animatable;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** True when the animatable moved sideways since its last tick. */
    public boolean isMoving() {
        return moving;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
