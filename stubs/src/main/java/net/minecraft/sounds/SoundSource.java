// Stand-in for the game's sound categories (written from the mod's calls and the host's UI sounds).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    MUSIC,
    HOSTILE,
    NEUTRAL,
    PLAYERS
}
