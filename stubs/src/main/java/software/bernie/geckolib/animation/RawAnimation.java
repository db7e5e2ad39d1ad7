// Stand-in for GeckoLib's animation recipe: the list of named stages to play in order, each with how it ends.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /** Plays the animation once, then goes on to the next stage. */
    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    /** Plays the animation over and over. */
    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    /** Plays the animation once and stays on its last frame. */
    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, LoopType loopType) {
        stages.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return List.copyOf(stages);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && stages.equals(other.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Stage stage : stages) {
            if (!text.isEmpty()) {
                text.append(", then ");
            }
            text.append(stage.animationName()).append(" (").append(stage.loopType().name().toLowerCase()).append(')');
        }
        return text.toString();
    }

    public record Stage(String animationName, LoopType loopType) {
    }

    public enum LoopType {
        PLAY_ONCE,
        LOOP,
        HOLD_ON_LAST_FRAME
    }
}
