// Stand-in for the game's vanilla particle types: the ones the mod names, registered under their ids.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the particle types the mod names are registered; the game registers many more.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = simple("ash");
    /**
     * This type carries no codec; the game's block and dust types also define how their settings
     * are written and sent.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>() {
    });
    public static final SimpleParticleType CRIMSON_SPORE = simple("crimson_spore");
    public static final SimpleParticleType DRAGON_BREATH = simple("dragon_breath");
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>() {
    });
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType FLASH = simple("flash");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    public static final SimpleParticleType WITCH = simple("witch");

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        return register(name, new SimpleParticleType());
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
