// Stand-in for GeckoLib's animation controller: a name, transition ticks and a handler that picks what plays.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final int transitionLength;
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    private final List<String> triggered = new ArrayList<>();
    private RawAnimation triggeredAnimation;
    private RawAnimation currentAnimation;
    private PlayState lastPlayState;
    private boolean needsReset;
    private int starts;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public int getTransitionLength() {
        return transitionLength;
    }

    public AnimationStateHandler<T> getStateHandler() {
        return stateHandler;
    }

    /** Registers an animation that {@link #tryTriggerAnimation} can start by name. */
    public AnimationController<T> triggerableAnim(String animationName, RawAnimation animation) {
        triggerableAnimations.put(animationName, animation);
        return this;
    }

    public Map<String, RawAnimation> getTriggerableAnimations() {
        return Map.copyOf(triggerableAnimations);
    }

    /** Starts a registered triggerable animation; false if this controller has none by that name. */
    public boolean tryTriggerAnimation(String animationName) {
        RawAnimation animation = triggerableAnimations.get(animationName);
        if (animation == null) {
            return false;
        }
        triggered.add(animationName);
        triggeredAnimation = animation;
        return true;
    }

    /** Names of the animations triggered on this controller, oldest first. */
    public List<String> getTriggeredNames() {
        return List.copyOf(triggered);
    }

    /** The next animation set, even the one already playing, starts again from its first stage. */
    public void forceAnimationReset() {
        needsReset = true;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsReset || !animation.equals(currentAnimation)) {
            currentAnimation = animation;
            starts++;
            needsReset = false;
        }
    }

    public void stop() {
        currentAnimation = null;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    /** The first stage of what is playing: the stand-in loads no animation files, so it never knows a stage's length. */
    public RawAnimation.Stage getCurrentAnimation() {
        return currentAnimation == null ? null : currentAnimation.getAnimationStages().getFirst();
    }

    /** How many times an animation was (re)started on this controller. */
    public int getStarts() {
        return starts;
    }

    public PlayState getLastPlayState() {
        return lastPlayState;
    }

    /**
     * Runs once per draw. A triggered animation plays instead of the handler's choice; as no animation
     * file gives its length, it counts as finished after the draw it started in.
     */
    public void process(AnimationState<T> state) {
        state.withController(this);
        if (triggeredAnimation != null) {
            needsReset = true;
            setAnimation(triggeredAnimation);
            triggeredAnimation = null;
            lastPlayState = PlayState.CONTINUE;
            return;
        }
        lastPlayState = stateHandler.handle(state);
        if (lastPlayState == PlayState.STOP) {
            stop();
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
