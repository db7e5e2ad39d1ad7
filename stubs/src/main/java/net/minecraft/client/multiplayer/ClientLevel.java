// Stand-in for the game's client level: a mirror of the server level's blocks, block entities and entities.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return java.util.List.copyOf(entityList());
    }

    /** What the game's block update and block entity data packets carry, applied at once. */
    public void mirror(Level server) {
        gameTime = server.getGameTime();
        copyGround(server);
        for (BlockPos pos : server.takeChanges()) {
            BlockState state = server.getBlockState(pos);
            setBlock(pos, state, 3);
            BlockEntity source = server.getBlockEntity(pos);
            BlockEntity mirror = getBlockEntity(pos);
            if (source != null && mirror != null) {
                mirror.loadWithComponents(source.saveWithFullMetadata(HolderLookup.Provider.EMPTY), HolderLookup.Provider.EMPTY);
            }
        }
        mirrorEntities(server);
    }

    /**
     * What the game's entity packets carry: a client copy of each server entity (same id and UUID) is added,
     * moved, given the synched data and health, and removed; each add, hurt and removal prints a line.
     */
    private void mirrorEntities(Level server) {
        Set<Integer> present = new HashSet<>();
        for (Entity source : server.entityList()) {
            if (source instanceof Player) {
                continue;
            }
            present.add(source.getId());
            Entity copy = getEntity(source.getId());
            boolean seen = copy != null;
            if (copy == null) {
                copy = source.getType().create(this);
                if (copy == null) {
                    continue;
                }
                copy.setId(source.getId());
                copy.setUUID(source.getUUID());
                copy.moveTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), source.getXRot());
                entityList().add(copy);
                Minecraft.getInstance().gui.print("[entity] added " + source.getType() + " #" + source.getId());
            }
            copy.setPos(source.getX(), source.getY(), source.getZ());
            copy.setYRot(source.getYRot());
            copy.setXRot(source.getXRot());
            copy.setDeltaMovement(source.getDeltaMovement());
            copy.setOnGround(source.onGround());
            copy.setNoGravity(source.isNoGravity());
            copy.setInvisible(source.isInvisible());
            copy.setCustomName(source.getCustomName());
            copy.getEntityData().copyFrom(source.getEntityData());
            if (source instanceof LivingEntity living && copy instanceof LivingEntity mirror) {
                // The attribute packet: a changed max health reaches the client before the health.
                mirror.getAttribute(Attributes.MAX_HEALTH).setBaseValue(living.getAttribute(Attributes.MAX_HEALTH).getBaseValue());
                if (seen && living.getHealth() < Math.min(mirror.getHealth(), mirror.getMaxHealth())) {
                    Minecraft.getInstance().gui.print("[entity] hurt " + source.getType() + " #" + source.getId()
                        + " health " + String.format("%.1f", living.getHealth()));
                }
                mirror.getAttribute(Attributes.MAX_HEALTH).setBaseValue(living.getMaxHealth());
                mirror.setHealth(living.getHealth());
                mirror.yBodyRot = living.yBodyRot;
                mirror.yHeadRot = living.yHeadRot;
                mirror.hurtTime = living.hurtTime;
                mirror.deathTime = living.deathTime;
            }
        }
        for (Entity copy : List.copyOf(entityList())) {
            if (!(copy instanceof Player) && !present.contains(copy.getId())) {
                entityList().remove(copy);
                Minecraft.getInstance().gui.print("[entity] removed " + copy.getType() + " #" + copy.getId());
            }
        }
    }

    /** Client entities tick after each mirror: their client-side effects run here. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entityList())) {
            if (!(entity instanceof Player) && !entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
