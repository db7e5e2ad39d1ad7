// Stand-in for GeckoLib's animation manager; its registrar takes an object's animation controllers.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    /** Asks the animatable for its controllers once, when its manager is made. */
    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers) {
            controllers.put(controller.getName(), (AnimationController<T>) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    public AnimationController<T> getController(String name) {
        return controllers.get(name);
    }

    /** Triggers the named animation on the named controller, or on every controller that has it when the name is null. */
    public void tryTriggerAnimation(String controllerName, String animationName) {
        for (AnimationController<T> controller : controllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) {
                controller.tryTriggerAnimation(animationName);
            }
        }
    }

    /** Runs every controller's handler for one draw. */
    public void process(T animatable, float partialTick, boolean moving) {
        for (AnimationController<T> controller : controllers.values()) {
            controller.process(new AnimationState<>(animatable, partialTick, moving));
        }
    }

    public static class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();

        public ControllerRegistrar add(AnimationController<?>... added) {
            controllers.addAll(List.of(added));
            return this;
        }

        public ControllerRegistrar add(Collection<? extends AnimationController<?>> added) {
            controllers.addAll(added);
            return this;
        }
    }
}
