// Stand-in for the game's data slot: one int of a menu that is synced to the client when it changes.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    /** Reads one element of an array the menu keeps. */
    public static DataSlot shared(int[] data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data[index];
            }

            @Override
            public void set(int value) {
                data[index] = value;
            }
        };
    }

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }
}
