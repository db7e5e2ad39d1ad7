// Stand-in for the game sound event (skeleton; its owner fills it).
package net.minecraft.sounds;

public class SoundEvent {
}
