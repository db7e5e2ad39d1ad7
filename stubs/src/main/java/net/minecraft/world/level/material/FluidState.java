// Stand-in for the game's fluid in a block: the stand-in's worlds hold no fluids.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
