/*
 * Runs the shared lifecycle and helpers of one timed boss attack. start() records the boss's
 * position, aims flat toward the target, rolls a seed, halts pathing and motion, then calls
 * begin(). Each advance() call runs the subclass's update() and then counts one tick; finish() or
 * cancel() restores gravity and motion, turns the fireball off and resets the animation. The hit
 * set is shared by the damage helpers and is emptied only by clearHit(), so its contents carry
 * across ticks of one move. The seed is passed to every effect, so a single move's visuals share
 * one random base.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.compat.AzazelCompat;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class PaimonMove {
   /**
    * tick counts finished advance() calls. duration starts from the MoveId's value but is not
    * final, so a subclass may change it.
    */
   protected final PaimonEntity boss; protected final MoveId id; protected int tick; protected int duration; protected int seed;
   protected Vec3 origin=Vec3.ZERO; protected Vec3 direction=new Vec3(0,0,1); protected Vec3 aim=Vec3.ZERO;
   /**
    * UUIDs of entities already struck, handed to each PaimonHitboxes call below. They stay
    * recorded across ticks until clearHit() runs.
    */
   protected final Set<UUID> hit=new HashSet<>();

   protected PaimonMove(PaimonEntity b, MoveId d){boss=b;id=d;duration=d.duration;}

   /**
    * origin is taken before aim, so direction runs from where the move began. Stopping navigation
    * and zeroing velocity keeps pathing from sliding the boss during the move.
    */
   public final void start(){
      origin=boss.position();
      aim=targetPosition();
      direction=PaimonHitboxes.flat(aim.subtract(origin));
      seed=boss.getRandom().nextInt();
      boss.face(direction);
      boss.getNavigation().stop();
      boss.setDeltaMovement(Vec3.ZERO);
      begin();
   }

   protected void begin(){ boss.animate(5); }
   protected abstract void update();

   /**
    * update() sees the tick before the increment, so the first call sees 0. With duration 40, the
    * last update sees 39 and this returns true.
    */
   public final boolean advance(){
      update();
      ++tick;
      return tick>=duration;
   }

   public void finish(){
      boss.setFireball(false);
      boss.setNoGravity(false);
      boss.setDeltaMovement(Vec3.ZERO);
      boss.animate(0);
   }
   public void cancel(){ finish(); }
   /**
    * True for the final 18 ticks: with duration 40 that is tick 22 onward. Any duration of 18 or
    * less counts as recovering from tick 0.
    */
   public boolean recovering() { return tick>=Math.max(0,duration-18); }
   public boolean intercept(LivingEntity attacker, float amount){ return false; }
   public MoveId id(){ return id; }

   protected LivingEntity target(){ return boss.getTarget(); }
   protected Vec3 targetPosition(){
      LivingEntity t=target();
      // With no target, the aim falls 8 blocks ahead along the boss's look direction.
      return t==null?boss.position().add(boss.getLookAngle().scale(8)):t.position();
   }
   protected Vec3 targetCenter(){ LivingEntity t=target(); return t==null?targetPosition().add(0,1,0):t.position().add(0,t.getBbHeight()*0.5,0); }
   /**
    * Leads the target by its current velocity over at most 12 ticks. The vertical lead is damped
    * to 0.32 and capped at ±2, so falling at -0.5 per tick over 10 ticks adds -1.6.
    */
   protected Vec3 predictedTarget(double ticks){
      LivingEntity t=target();
      if(t==null) return targetPosition();
      Vec3 v=t.getDeltaMovement();
      double n=Mth.clamp(ticks,0,12);
      return t.position().add(v.x*n,Mth.clamp(v.y*n*0.32,-2,2),v.z*n);
   }
   protected void lockAim(){ aim=targetPosition(); direction=PaimonHitboxes.flat(aim.subtract(boss.position())); boss.face(direction); }
   protected void lockPredictiveAim(double ticks){ aim=predictedTarget(ticks); direction=PaimonHitboxes.flat(aim.subtract(boss.position())); boss.face(direction); }
   protected Vec3 ground(Vec3 p){ return PaimonHitboxes.ground(boss,p); }
   protected Vec3 right(){ return PaimonHitboxes.rotate(direction,Math.PI/2); }
   protected Vec3 pointAround(Vec3 c, double r, double a){ return ground(c.add(Math.cos(a)*r,0,Math.sin(a)*r)); }
   protected Vec3 pointAroundTarget(double r,double a){ return pointAround(targetPosition(),r,a); }

   /**
    * Steps at most `horizontal` blocks on the flat plane and at most `vertical` up or down; a
    * target 10 blocks off with horizontal 2 moves the boss 2. The 1.0E-8 check avoids dividing by
    * a zero length. It returns the position before the step.
    */
   protected Vec3 commitToward(Vec3 target, double horizontal, double vertical){
      Vec3 old=boss.position();
      Vec3 d=target.subtract(old);
      Vec3 h=new Vec3(d.x,0,d.z);
      double len=h.length();
      if(len>horizontal && len>1.0E-8) h=h.scale(horizontal/len);
      double y=Mth.clamp(d.y,-vertical,vertical);
      boss.move(MoverType.SELF,new Vec3(h.x,y,h.z));
      return old;
   }
   protected Vec3 commitDirection(Vec3 wanted, double horizontal, double y){
      Vec3 d=PaimonHitboxes.flat(wanted); Vec3 old=boss.position();
      boss.move(MoverType.SELF,new Vec3(d.x*horizontal,y,d.z*horizontal));
      return old;
   }

   protected int fx(int type, Vec3 origin, Vec3 target, float scale, int ticks){
      if(type==5) WopAudio.at(boss,"rush",origin,0.55F,1.0F,8);
      if(type==2) WopAudio.at(boss,"impact",origin,0.55F,1.0F,3);
      return boss.effects().add(id,type,origin,target,scale,ticks,seed);
   }
   protected int fx(int type, Vec3 origin, Vec3 target, float scale, int ticks, int salt){
      if(type==5) WopAudio.at(boss,"rush",origin,0.55F,1.0F,8);
      if(type==2) WopAudio.at(boss,"impact",origin,0.55F,1.0F,3);
      // XORing in salt*73244475 gives several effects from one move distinct seeds; a salt of 0
      // reproduces the other overload's seed.
      return boss.effects().add(id,type,origin,target,scale,ticks,seed^salt*73244475);
   }
   protected void impact(Vec3 at,float radius,boolean heavy){
      WopAudio.impact(boss,at); fx(2,at,at,radius,14);
      AzazelCompat.impact(boss.server(),at,heavy);
      AzazelCompat.play(boss.server(),at,"stomp", SoundEvents.GENERIC_EXPLODE.value(),heavy?1.25F:0.72F,heavy?0.68F:1.08F);
   }
   protected void swipeSound(){ AzazelCompat.play(boss.server(),boss.position(),"swing1", SoundEvents.PLAYER_ATTACK_SWEEP,1.0F,0.84F); }
   protected void castSound(float pitch){ WopAudio.cast(boss,pitch); AzazelCompat.play(boss.server(),boss.position(),"fire_charge", SoundEvents.BEACON_POWER_SELECT,0.82F,pitch); }

   protected void clearHit(){ hit.clear(); }
   protected void arc(double r,double halfAngle,float damage){ PaimonHitboxes.arc(boss,boss.position(),direction,r,halfAngle,damage,hit); }
   protected void burst(Vec3 c,double r,float damage){ PaimonHitboxes.burst(boss,c,r,damage,hit); }
   protected void capsule(Vec3 a,Vec3 b,double radius,float damage){ PaimonHitboxes.capsule(boss,a,b,radius,damage,hit,true); }
   /**
    * Clears the hit set first so this beam can strike targets already hit by earlier strikes of
    * the move.
    */
   protected void beamStrike(Vec3 a,Vec3 b,double radius,float damage){ clearHit(); capsule(a,b,radius,damage); }
   protected List<Player> players(double r){ return new ArrayList<>(boss.level().getEntitiesOfClass(Player.class,boss.getBoundingBox().inflate(r),com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes::enemy)); }

   protected void pull(Vec3 c,double r,double s,double lift){
      AABB box=new AABB(c,c).inflate(r);
      for(Player p:boss.level().getEntitiesOfClass(Player.class,box,com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes::enemy)){
         // The distance floor of 0.8 keeps the falloff below 1 for players at the centre. With r
         // 8, a player at the centre gets falloff 0.9 and a pull of 0.935·s.
         Vec3 d=c.subtract(p.position()); double len=Math.max(0.8,d.length()); if(len>r) continue;
         double falloff=1-len/r;
         Vec3 m=d.normalize().scale(s*(0.35+falloff*0.65));
         // Existing velocity is damped to 72% before the pull is added. Setting hurtMarked makes
         // the server send the new velocity to the client.
         p.setDeltaMovement(p.getDeltaMovement().scale(0.72).add(m.x,lift*(0.25+falloff*0.75),m.z));
         p.hurtMarked=true;
      }
   }

   protected void launch(Vec3 c,double r,double upward){
      AABB box=new AABB(c,c).inflate(r);
      for(Player p:boss.level().getEntitiesOfClass(Player.class,box,com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes::enemy)){
         // Only raises vertical speed: a player already rising faster keeps their speed, and
         // horizontal motion is untouched.
         p.setDeltaMovement(p.getDeltaMovement().x,Math.max(p.getDeltaMovement().y,upward),p.getDeltaMovement().z);
         p.hurtMarked=true;
      }
   }

   protected void ringDamage(Vec3 c,double radius,double thickness,float damage){
      com.github.prinevo.wrathofpaimon.paimon.combat.PaimonBlockBreaking.ring(boss,c,radius,thickness);
      // The damaged band runs from radius-thickness to radius+thickness, e.g. 5 to 7 for radius 6
      // and thickness 1. The outer edge is widened by half the player's width, and a line of sight
      // from one block above the centre is required.
      double max=radius+thickness; double min=Math.max(0,radius-thickness);
      PaimonHitboxes.strike(boss,new AABB(c,c).inflate(max+1,3.2,max+1),p->{
         Vec3 d=p.position().subtract(c);
         double h=Math.sqrt(d.x*d.x+d.z*d.z);
         return h>=min && h<=max+p.getBbWidth()*0.5 && PaimonHitboxes.visible(boss,c.add(0,1,0),p.getBoundingBox().getCenter());
      },damage,hit,true);
   }

   protected void pushOut(Vec3 c,double r,double s,double y){
      AABB box=new AABB(c,c).inflate(r);
      for(Player p:boss.level().getEntitiesOfClass(Player.class,box,com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes::enemy)){
         // A player exactly at the centre has no outward vector, so they are pushed along the
         // move's direction instead.
         Vec3 d=p.position().subtract(c); d=new Vec3(d.x,0,d.z); if(d.lengthSqr()<1.0E-6) d=direction;
         double len=Math.max(0.1,d.length()); if(len>r) continue;
         // Strength drops from s at the centre to 0.65·s at the edge, on top of the current
         // velocity damped to 75%.
         Vec3 m=d.normalize().scale(s*(1-len/r*0.35));
         p.setDeltaMovement(p.getDeltaMovement().scale(0.75).add(m.x,y,m.z));
         p.hurtMarked=true;
      }
   }

   protected void standingJudgment(Vec3 c,double r,float ratio,float floor){
      AABB box=new AABB(c,c).inflate(r,6,r);
      for(Player p:boss.level().getEntitiesOfClass(Player.class,box,com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes::enemy)){
         Vec3 flat=new Vec3(p.getX()-c.x,0,p.getZ()-c.z);
         // Sneaking players are spared. Damage is the larger of floor and ratio of max health: 20
         // HP at ratio 0.5 with floor 12 takes 12.
         if(flat.lengthSqr()>r*r || p.isShiftKeyDown()) continue;
         float damage=Math.max(floor,p.getMaxHealth()*ratio);
         p.hurt(boss.damageSources().mobAttack(boss),damage);
      }
   }
}
