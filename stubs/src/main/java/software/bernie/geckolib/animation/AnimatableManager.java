// Stand-in for GeckoLib's animation manager; its registrar takes an object's animation controllers.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    public static class ControllerRegistrar {
    }
}
