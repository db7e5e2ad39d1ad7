// Stand-in for the game's synched entity data: values the server sets and the client mirror copies.
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** Ids only need to be unique among one entity's values; a shared counter makes them so. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity.getType());
        }
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        get(key);
        if (!Objects.equals(values.put(key, value), value)) {
            entity.onSyncedDataUpdated(key);
        }
    }

    /** What the client's mirror receives: every value, applied as the game's data packet would. */
    public void copyFrom(SynchedEntityData other) {
        other.values.forEach((key, value) -> {
            if (values.containsKey(key) && !Objects.equals(values.put(key, value), value)) {
                entity.onSyncedDataUpdated(key);
            }
        });
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id());
            }
            values.put(key, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
