// Stand-in for the game's sound manager: no sound card here, so playing a sound prints its id; it keeps which sounds still play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Mods may swap or mute the sound through PlaySoundEvent first; what is left is heard. */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        SoundInstance heard = event.getSound();
        if (heard == null) {
            return;
        }
        Minecraft.getInstance().gui.print("[sound] " + heard.getLocation());
        playing.add(heard);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /**
     * One client tick: tickable sounds update themselves. With no sound files to time them, a sound
     * that does not loop has ended by the next tick; a looping one plays until it is stopped.
     */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped()) {
                tickable.tick();
            }
            boolean stopped = sound instanceof TickableSoundInstance tickable && tickable.isStopped();
            if (stopped || !sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }
}
