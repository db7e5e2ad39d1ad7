// Stand-in for the game's plain sound instance; forUI makes one heard at the listener, not at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * Takes no position, unlike the game's constructors, which place the sound at a point.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 1.0F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, RandomSource.create());
        instance.relative = true;
        instance.attenuation = SoundInstance.Attenuation.NONE;
        return instance;
    }
}
