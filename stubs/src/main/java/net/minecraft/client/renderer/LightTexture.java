// Stand-in for the game's light map: only the packing of block and sky light into one int.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Block light 15 and sky light 15. */
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
