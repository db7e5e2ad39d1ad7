// Stand-in for the game's sound instance: which sound, in which category, how loud, and whether it loops.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
