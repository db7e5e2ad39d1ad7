// Stand-in for the game's frame timer: how far the drawn frame lies between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's own timer: the launcher sets the partial tick before each drawn frame. */
    final class Timer implements DeltaTracker {
        private float partialTick;

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
