// Stand-in for GeckoLib's answer of an animation state handler: keep playing or stop.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
