// Stand-in for the game's background music player: the stand-in plays no vanilla music, so there is none to stop.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
