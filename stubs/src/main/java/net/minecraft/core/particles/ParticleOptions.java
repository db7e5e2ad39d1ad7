// Stand-in for the game's particle options: what a particle is, with its settings (written from the mod's calls).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
