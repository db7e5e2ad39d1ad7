/*
 * Runs a boss encounter that moves the boss and nearby players into a separate realm dimension,
 * runs a timed arena fight there, and brings everyone back. Per-boss state lives in a RealmLedger
 * entry keyed by the boss UUID, and each player gets a "WopFallenReturn" anchor in its persistent
 * data. begin creates the entry, tick advances it once per server tick through transfer, readiness
 * wait, combat and return, and finish closes it. Every phase change is pushed to members through
 * broadcast.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.combat.PaimonHitboxes;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

/** Authoritative transfer, combat, and return transaction. */
public final class RealmController {
  /**
   * Tick on which the boss and members are moved into the realm.
   */
  public static final int SNAP = 40;
  /**
   * Tick on which combat starts; before it the boss is held still.
   */
  public static final int ARRIVAL = 64;
  /**
   * Start of the return timeline; broadcast mode 2 reports END + returnTicks, and finish runs
   * after EXIT - END = 24 return ticks.
   */
  public static final int END = 704;
  public static final int EXIT = 728;

  private RealmController() {}

  /**
   * Server-side only; true while an entry exists and the encounter is still arriving, returning or
   * defeated.
   */
  public static boolean locked(PaimonEntity boss) {
    if (boss.level().isClientSide) return false;
    RealmLedger.Entry e = RealmLedger.get(boss.server().getServer()).entries.get(boss.getUUID());
    return e != null && (e.age < ARRIVAL || e.returning || e.defeated);
  }

  /**
   * Only triggers once per boss, in second phase, outside sparring, and not for kill or void
   * damage, which must stay lethal; if begin succeeds the boss is set to half health instead of
   * dying.
   */
  public static boolean preventPrematureDeath(PaimonEntity boss, DamageSource source) {
    if (!boss.secondPhase()
        || boss.realmSparring()
        || boss.getPersistentData().getBoolean("WopFallenSnapUsed")
        || source.is(DamageTypes.GENERIC_KILL)
        || source.is(DamageTypes.FELL_OUT_OF_WORLD)
        || !begin(boss)) return false;
    boss.setHealth(boss.getMaxHealth() * 0.5F);
    return true;
  }

  /**
   * Returns true also when an entry already exists, so repeated calls don't start a second
   * session.
   */
  public static boolean begin(PaimonEntity boss) {
    MinecraftServer server = boss.server().getServer();
    RealmLedger ledger = RealmLedger.get(server);
    if (ledger.entries.containsKey(boss.getUUID())) return true;
    if (server.getLevel(FallenRealm.KEY) == null) return false;
    RealmLedger.Entry e = new RealmLedger.Entry();
    e.boss = boss.getUUID(); e.origin = boss.level().dimension();
    e.home = boss.arenaCenter(); e.yaw = boss.getYRot(); e.cell = ledger.allocate();
    // A player joins if it counts as an enemy, is a participant or within 32 blocks (1024 is 32
    // squared), is within 170 blocks, and holds no anchor from another encounter.
    for (ServerPlayer p : boss.server().players())
      if (PaimonHitboxes.enemy(p)
          && (boss.isParticipant(p.getUUID()) || p.distanceToSqr(boss) < 1024.0)
          && p.distanceToSqr(boss) < 170.0 * 170.0
          && !p.getPersistentData().contains("WopFallenReturn")) {
        e.members.add(p.getUUID());
        // The anchor records where the player stood and which boss and session it belongs to, so
        // failPlayer can ignore anchors from older sessions.
        CompoundTag anchor = new CompoundTag();
        anchor.putString("Dimension", p.level().dimension().location().toString());
        anchor.putDouble("X", p.getX()); anchor.putDouble("Y", p.getY()); anchor.putDouble("Z", p.getZ());
        anchor.putFloat("Yaw", p.getYRot()); anchor.putFloat("Pitch", p.getXRot());
        anchor.putUUID("Boss", e.boss); anchor.putUUID("Session", e.session);
        p.getPersistentData().put("WopFallenReturn", anchor);
      }
    // With no members no anchors were written, so nothing needs undoing.
    if (e.members.isEmpty()) return false;
    boss.getPersistentData().remove("WopFallenVictor");
    // Keys are copied first because removing from the tag while iterating its live key set could
    // fail.
    for (String key : new HashSet<>(boss.getPersistentData().getAllKeys()))
      if (key.startsWith("WopVent")) boss.getPersistentData().remove(key);
    // Marking the snap used blocks both tick and preventPrematureDeath from starting it again.
    boss.getPersistentData().putBoolean("WopFallenSnapUsed", true);
    boss.getPersistentData().putUUID("WopFallenSession", e.session);
    ledger.entries.put(e.boss, e); ledger.setDirty();
    // Keeps the destination chunk loaded before the transfer at SNAP.
    ticket(server.getLevel(FallenRealm.KEY), e.center());
    boss.realmPause(); boss.animate(27);
    RealmAudio.play(boss.server(), boss.blockPosition(), RealmAudio.VEIL, 1.0F);
    broadcast(server, e, 0);
    boss.server().playSound(null, boss.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.0F, .45F);
    return true;
  }

  /**
   * Returns true on ticks the controller handles fully, and false once combat is running or when
   * no encounter exists after the start check.
   */
  public static boolean tick(PaimonEntity boss) {
    if (boss.level().isClientSide) return false;
    MinecraftServer server = boss.server().getServer();
    RealmLedger ledger = RealmLedger.get(server);
    RealmLedger.Entry e = ledger.entries.get(boss.getUUID());
    if (e == null) {
      if (boss.secondPhase() && !boss.deathCutscene()
          && !FallenRealm.contains(boss.level())
          && boss.getHealth() <= boss.getMaxHealth() * 0.5F
          && !boss.getPersistentData().getBoolean("WopFallenSnapUsed")
          && !boss.realmSparring()) begin(boss);
      // Reports whether begin created an entry this tick.
      return ledger.entries.containsKey(boss.getUUID());
    }
    boss.setPersistenceRequired(); boss.fallDistance = 0;
    // Every 20 ticks the ledger is saved and the chunk under the boss is kept loaded.
    if (e.age % 20 == 0) { ledger.setDirty(); ticket(boss.server(), boss.position()); }
    boolean alive = false;
    for (UUID id : e.members) {
      ServerPlayer p = server.getPlayerList().getPlayer(id);
      // Before SNAP members still stand in the origin dimension, so any online enemy counts;
      // afterwards only those sharing the boss's level do.
      if (p != null && PaimonHitboxes.enemy(p) && (p.level() == boss.level() || e.age < SNAP)) alive = true;
    }
    if (!alive && !e.returning) startReturn(server, e, true);
    if (e.defeated && !boss.deathCutscene() && !e.returning) startReturn(server, e, false);
    if (e.returning) {
      if (e.returnTicks == 0) boss.realmPause();
      boss.getNavigation().stop(); boss.setDeltaMovement(Vec3.ZERO); boss.setNoGravity(true);
      // If finish returns early the entry stays, returnTicks keeps rising past 24, and finish is
      // retried every tick.
      if (++e.returnTicks >= EXIT - END) finish(boss, e);
      return true;
    }
    // Holds the boss in place until combat starts.
    if (e.age < ARRIVAL) { boss.getNavigation().stop(); boss.setNoGravity(true); boss.setDeltaMovement(Vec3.ZERO); }
    if (e.age == SNAP) {
      ServerLevel target = server.getLevel(FallenRealm.KEY);
      if (target == null) { startReturn(server, e, true); return true; }
      ticket(target, e.center());
      // changeDimension yields a new entity; the old reference is not used afterwards.
      Entity moved = boss.changeDimension(transition(target, e.center().add(0, 0, 0), e.yaw));
      if (moved instanceof PaimonEntity next) {
        int index = 0;
        for (UUID id : e.members) { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null && p.isAlive()) {
          // The golden angle spreads players around a 15-block ring without overlap: index 0 at
          // angle 0 lands at center+(15,0,0) facing yaw 90, index 1 at about 2.4 rad.
          double angle = index++ * 2.3999632297;
          Vec3 spawn = e.center().add(Math.cos(angle) * 15.0, 0.0, Math.sin(angle) * 15.0);
          p.teleportTo(target, spawn.x, spawn.y, spawn.z, (float)Math.toDegrees(angle) + 90.0F, 0.0F);
          p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0;
          RealmNetwork.send(p, new RealmNetwork.State(e.boss, 1, SNAP, e.center().x, e.center().z, e.session));
        }}
        // Advancing age here keeps the SNAP branch from running again; on failure the encounter
        // returns instead.
        next.animate(24); next.effects().clear(); e.age++; ledger.setDirty();
      } else startReturn(server, e, true);
      return true;
    }
    // If the boss has left the realm after the snap, the encounter fails.
    if (e.age >= SNAP && !FallenRealm.contains(boss.level())) { startReturn(server, e, true); return true; }
    // Age stops at ARRIVAL - 1 until every online living member is in e.ready; after 240 waiting
    // ticks it fails, and meanwhile it rebroadcasts every 10 ticks.
    if (e.age == ARRIVAL - 1) {
      boolean ready = true;
      for (UUID id : e.members) { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null && p.isAlive() && !e.ready.contains(id)) ready = false; }
      if (!ready)
      { if (++e.readyWait > 240) startReturn(server, e, true); else if (e.readyWait % 10 == 0) broadcast(server, e, 1); return true; }
    }
    if (e.age >= ARRIVAL) {
      if (e.age == ARRIVAL) {
        boss.realmResume();
        boss.server().playSound(null, boss.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 0.85F, 0.65F);
      }
      if (!boss.deathCutscene()) combat(boss, e);
      if (e.age % 10 == 0) broadcast(server, e, 1);
      e.age++; return false;
    }
    // Mode 0 before the snap, 1 after it.
    if (e.age % 10 == 0) broadcast(server, e, e.age < SNAP ? 0 : 1);
    e.age++; return true;
  }

  /**
   * Picks the nearest member in the boss's level that counts as an enemy, or null.
   */
  public static ServerPlayer combatTarget(PaimonEntity boss) {
    RealmLedger.Entry e = RealmLedger.get(boss.server().getServer()).entries.get(boss.getUUID());
    if (e == null) return null; ServerPlayer nearest = null;
    for (UUID id : e.members) { ServerPlayer p = boss.server().getServer().getPlayerList().getPlayer(id);
      if (p != null && p.level() == boss.level() && PaimonHitboxes.enemy(p) && (nearest == null || boss.distanceToSqr(p) < boss.distanceToSqr(nearest))) nearest = p; }
    return nearest;
  }

  private static void combat(PaimonEntity boss, RealmLedger.Entry e) {
    // time counts ticks since combat began.
    Vec3 center = e.center(); int time = e.age - ARRIVAL;
    for (UUID id : e.members) {
      ServerPlayer p = boss.server().getServer().getPlayerList().getPlayer(id);
      if (p == null || p.level() != boss.level() || !p.isAlive() || p.isSpectator()) continue;
      double d = p.position().subtract(center).horizontalDistance();
      // Beyond 64 blocks horizontally a member is pulled inward 0.22 per tick, and hurtMarked
      // sends the velocity change to the client.
      if (d > 64.0) { Vec3 inward = center.subtract(p.position()).normalize().scale(.22); p.setDeltaMovement(p.getDeltaMovement().add(inward.x,0,inward.z)); p.hurtMarked = true; }
      // Beyond 96 blocks or below y 58 the member is teleported back to 18 blocks east of the
      // center at y 64.
      if (d > 96.0 || p.getY() < 58.0) { p.teleportTo(boss.server(), center.x + 18.0, 64.0, center.z, p.getYRot(), p.getXRot()); p.fallDistance = 0; }
    }
    // Attacks repeat on a 180-tick cycle; round counts completed cycles.
    int beat = time % 180; int round = time / 180;
    // Beat 80 shows a 26-tick warning and beat 106, 26 ticks later, strikes along the same lines.
    if (beat == 80 || beat == 106) {
      double turn = round * .73;
      for (int i = 0; i < 3; i++) {
        double angle = turn + i * Math.PI / 3.0;
        Vec3 d = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        Vec3 from = center.subtract(d.scale(51.0)).add(0,1,0), to = center.add(d.scale(51.0)).add(0,1,0);
        if (beat == 80) fx(boss, 0, from, to, 1.45F, 26, 9600);
        else { fx(boss, 1, from, to, 1.45F, 10, 9601); PaimonHitboxes.capsule(boss, from, to, 1.45, 9.0F, new HashSet<>(), false); }
      }
    }
  }

  /**
   * Handles death only inside the realm with a live entry and returns true to claim it; each call
   * records the killing player and counts toward a 42-call hold before a successful return.
   */
  public static boolean completeDeath(PaimonEntity boss, DamageSource source) {
    if (!FallenRealm.contains(boss.level())) return false;
    RealmLedger.Entry e = RealmLedger.get(boss.server().getServer()).entries.get(boss.getUUID());
    if (e == null) return false;
    if (!e.returning) {
      if (source != null && source.getEntity() instanceof ServerPlayer p) boss.getPersistentData().putUUID("WopFallenVictor", p.getUUID());
      e.defeated = true;
      if (++e.deathHold >= 42) startReturn(boss.server().getServer(), e, false);
    }
    return true;
  }

  /**
   * Resetting returnTicks restarts the 24-tick exit; failed decides how finish treats the boss.
   */
  private static void startReturn(MinecraftServer server, RealmLedger.Entry e, boolean failed) {
    e.returning = true; e.failed = failed; e.returnTicks = 0; RealmLedger.get(server).setDirty(); broadcast(server, e, 2);
  }
  /**
   * Hurts each member in the boss's level that counts as an enemy and passes the test.
   */
  private static void strike(PaimonEntity boss, RealmLedger.Entry e, Predicate<ServerPlayer> test, float damage) {
    for (UUID id : e.members) { ServerPlayer p = boss.server().getServer().getPlayerList().getPlayer(id); if (p != null && p.level() == boss.level() && PaimonHitboxes.enemy(p) && test.test(p)) p.hurt(boss.damageSources().mobAttack(boss), damage); }
  }
  private static void fx(PaimonEntity boss, int cue, Vec3 from, Vec3 to, float radius, int life, int seed) {
    boss.effects().add(MoveId.PHANTOM_PROCESSION, cue, from, to, radius, life, seed);
  }

  /** Aborts the encounter that this player's return anchor belongs to. */
  public static void failPlayer(ServerPlayer p) {
    // An absent compound yields one without UUIDs, so players without an anchor return here.
    CompoundTag t = p.getPersistentData().getCompound("WopFallenReturn");
    if (!t.hasUUID("Boss") || !t.hasUUID("Session")) return;
    RealmLedger.Entry e = RealmLedger.get(p.server).entries.get(t.getUUID("Boss"));
    if (e != null && e.session.equals(t.getUUID("Session")) && e.members.contains(p.getUUID()))
      fail(p.server, e.boss);
  }

  /** Abort an unconcluded encounter and return it to its origin dimension. */
  public static void fail(MinecraftServer server, UUID boss) {
    RealmLedger ledger = RealmLedger.get(server); RealmLedger.Entry e = ledger.entries.get(boss);
    // An encounter already returning keeps its outcome.
    if (e != null && !e.returning) startReturn(server, e, true);
  }

  public static void finish(PaimonEntity boss, RealmLedger.Entry e) {
    MinecraftServer server = boss.server().getServer();
    ServerLevel origin = server.getLevel(e.origin);
    // The entry is kept so a later tick can retry once the dimension is loaded.
    if (origin == null) { LogUtils.getLogger().error("Paimon return dimension {} is unavailable; encounter kept for recovery", e.origin.location()); return; }
    ticket(origin, e.home);
    for (UUID id : e.members) { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null && p.isAlive()) RealmEvents.returnPlayer(p); }
    // The boss is only moved after no online living member still has an anchor; otherwise finish
    // stops and is retried next tick.
    for (UUID id : e.members) { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null && p.isAlive() && p.getPersistentData().contains("WopFallenReturn")) return; }
    PaimonEntity returned = boss;
    if (boss.level() != origin) {
      Entity moved = boss.changeDimension(transition(origin, e.home, e.yaw));
      if (!(moved instanceof PaimonEntity next)) return;
      returned = next;
    } else returned.setPos(e.home);
    // The entry is removed only after the boss has reached its origin.
    RealmLedger ledger = RealmLedger.get(server); ledger.entries.remove(e.boss); ledger.setDirty();
    returned.getPersistentData().remove("WopFallenSession");
    returned.setNoGravity(false); returned.setNoAi(false); returned.setDeltaMovement(Vec3.ZERO); returned.realmPause(); returned.animate(25);
    // A failed run resets the boss; a defeat completes its death using the recorded victor if
    // online, else a generic source.
    if (e.failed) { returned.getPersistentData().remove("WopFallenVictor"); returned.debugReset(); }
    else if (e.defeated) { ServerPlayer victor = returned.getPersistentData().hasUUID("WopFallenVictor") ? server.getPlayerList().getPlayer(returned.getPersistentData().getUUID("WopFallenVictor")) : null; returned.getPersistentData().remove("WopFallenVictor"); returned.realmCompleteDeath(victor == null ? returned.damageSources().generic() : returned.damageSources().playerAttack(victor)); }
    else returned.realmResume();
  }

  public static void broadcast(MinecraftServer server, RealmLedger.Entry e, int mode) {
    // Members that are offline get no update.
    for (UUID id : e.members) { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null) RealmNetwork.send(p, new RealmNetwork.State(e.boss, mode, mode == 2 ? END + e.returnTicks : e.age, e.center().x, e.center().z, e.session)); }
  }
  /**
   * A POST_TELEPORT ticket at radius 2 keeps the chunks around the point loaded for a short time.
   */
  public static void ticket(ServerLevel level, Vec3 at) { level.getChunkSource().addRegionTicket(TicketType.POST_TELEPORT, new ChunkPos(BlockPos.containing(at)), 2, 0); }
  private static DimensionTransition transition(ServerLevel destination, Vec3 point, float yaw) {
    // Arrives with zero velocity and level pitch, with no follow-up action.
    return new DimensionTransition(destination, point, Vec3.ZERO, yaw, 0.0F, DimensionTransition.DO_NOTHING);
  }
}
