// Stand-in for the game's map colours the mod names.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
    public static final MapColor COLOR_GREEN = new MapColor(0x667F33);
    public static final MapColor COLOR_YELLOW = new MapColor(0xE5E533);

    /**
     * Only the colour is kept here; the game's MapColor also has an index id.
     */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
