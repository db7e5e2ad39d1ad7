/*
 * Runs the boss arena each server tick: it derives a stage from the debug override, the domain
 * flag or the encounter state. It broadcasts arena snapshots to tracking clients when the stage
 * changes and every 20 ticks, and triggers compat effects every 7 ticks. While the boss is
 * fighting, it pulls participants who stray past the radius back in and hurts those far outside.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.compat.AzazelCompat;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonArenaS2C;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PaimonArenaController {
    private final PaimonEntity boss;
    /**
     * sentStage is the last broadcast stage, debugStage of -1 means no override, and domain forces
     * stage 5 while fighting.
     */
    private int sentStage; private int debugStage=-1; private boolean domain;
    public PaimonArenaController(PaimonEntity boss){this.boss=boss;}
    public void tick(){
        // Stage 0 ends the arena once, only if a nonzero stage was sent before.
        int s=stage(); if(s==0){ if(sentStage!=0) end(); return; }
        if(s!=sentStage||boss.tickCount%20==0) sync();
        if(boss.tickCount%7==0) AzazelCompat.arena(boss.server(),center(),radius(),s,boss.getRandom());
        if(boss.state().fighting()&&boss.tickCount%2==0){
            Vec3 c=center(); double r=radius();
            // Participants outside the arena are pulled back in and periodically hurt.
            for(Player p:boss.level().getEntitiesOfClass(Player.class,new AABB(c,c).inflate(r+9,8,r+9),
                    pl->PaimonHitboxes.enemy(pl)&&boss.isParticipant(pl.getUUID()))){
                // Only horizontal distance counts, so height never puts a player outside.
                Vec3 horizontal=p.position().subtract(c); double d=horizontal.horizontalDistance();
                if(d<=r) continue;
                // The pull grows 0.025 per block past the edge from 0.08, so 2 blocks out gives
                // 0.13, capped at 0.24 from 6.4 blocks out.
                Vec3 pull=PaimonHitboxes.flat(c.subtract(p.position()))
                        .scale(Math.min(0.24,0.08+(d-r)*0.025));
                p.push(pull.x,0.018,pull.z); p.hurtMarked=true;
                // Once every 20 ticks, players more than 2.5 past the edge take 4 damage from
                // stage 4 up, otherwise 2.
                if(boss.tickCount%20==0&&d>r+2.5){
                    p.hurt(boss.damageSources().mobAttack(boss),s>=4?4:2);
                    AzazelCompat.boundary(boss.server(),p.position().add(0,0.8,0),s>=4);
                }
            }
        }
    }
    public void sync(){ sentStage=stage(); PaimonNetwork.tracking(boss,snapshot(sentStage!=0)); }
    public void sync(ServerPlayer p){PaimonNetwork.send(p,snapshot(stage()!=0));}
    public void end(){sentStage=0;domain=false;PaimonNetwork.tracking(boss,snapshot(false));}
    public void domain(boolean value){domain=value;sync();}
    public boolean domain(){return domain;}
    /**
     * Clamps to -1 through 5, where -1 clears the override.
     */
    public void debug(int stage){debugStage=Math.max(-1,Math.min(5,stage));sync();}
    private PaimonArenaS2C snapshot(boolean active){return new PaimonArenaS2C(boss.level().dimension().location(),boss.getId(),boss.getUUID(),center(),(float)radius(),stage(),active);}
    public Vec3 center(){ return boss.arenaCenter(); }
    public double radius(){ return 150.0; }
    /**
     * Priority runs debug override, then domain while fighting, then the state mapping, with 0 for
     * waiting, sparing and friendly.
     */
    public int stage(){
        if(debugStage>=0) return debugStage;
        if(domain&&boss.state().fighting()) return 5;
        return switch(boss.state()){
            case PHASE_ONE->1; case FALLING,MERCY,ABANDONED->2; case REVIVING->3;
            case PHASE_TWO->4; default->0; };
    }
}
