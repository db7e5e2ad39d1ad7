// Stand-in for the game's entity type: a factory, a category and a size (written from the mod's calls).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<Monster> PIGLIN = vanillaMonster("piglin", 0.6F, 1.95F);
    /**
     * Zombified piglins, ghasts and magma cubes are not fire immune here, since vanillaMonster
     * never calls fireImmune; in the game all three are.
     */
    public static final EntityType<Monster> ZOMBIFIED_PIGLIN = vanillaMonster("zombified_piglin", 0.6F, 1.95F);
    public static final EntityType<Monster> GHAST = vanillaMonster("ghast", 4.0F, 4.0F);
    public static final EntityType<Monster> MAGMA_CUBE = vanillaMonster("magma_cube", 0.52F, 0.52F);
    public static final EntityType<Monster> SKELETON = vanillaMonster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> ENDERMAN = vanillaMonster("enderman", 0.6F, 2.9F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    /** Vanilla monsters exist as types the mod names; each is a plain monster here. */
    private static EntityType<Monster> vanillaMonster(String name, float width, float height) {
        return register(name, Builder.<Monster>of((type, level) -> new Monster(type, level) {
        }, MobCategory.MONSTER).sized(width, height));
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unknown" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        /** How far clients track the entity; the stand-in's one client tracks everything in its level. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        /** How often position updates are sent; the stand-in's client mirrors every tick. */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune);
        }
    }
}
