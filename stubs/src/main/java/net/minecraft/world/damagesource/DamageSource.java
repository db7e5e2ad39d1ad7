// Stand-in for the game's damage source: a damage type plus the entity that dealt the hit and the one behind it (written from the mod's calls).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    /** directEntity dealt the hit (an arrow, say); causingEntity is behind it (who shot). */
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** The entity behind the hit, or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that dealt the hit, or null. */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    public Vec3 getSourcePosition() {
        return directEntity != null ? directEntity.position() : null;
    }

    public DamageType type() {
        return type.value();
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    /** Whether the type is a member of the tag, as the tag files on the class path say. */
    public boolean is(TagKey<DamageType> tag) {
        return type.unwrapKey().map(key -> TagLoader.contains(tag, key.location())).orElse(false);
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.unwrapKey().map(k -> k.location().toString()).orElse(getMsgId()) + ")";
    }
}
