/*
 * Tracks the boss's visual effects on the server and sends each change out through PaimonNetwork
 * packets. add gives every effect a new id, stores it in insertion order and sends operation 0.
 * tick ages each effect, sends operation 1 and drops it once its age passes its duration, and
 * otherwise resends it on every fourth tick, or on every tick for FOLLOW cues. clear sends
 * operation 2, and sync replays the live effects to one player.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonFxS2C;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonNetwork;
import com.github.prinevo.wrathofpaimon.paimon.realm.PersistentPaimonCombat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PaimonEffects
{
    /**
     * Cue codes go in add's cue argument. Only FOLLOW changes server behaviour, making tick resend
     * the effect on every tick.
     */
    public static final int TELL = 0;
    public static final int ACTIVE = 1;
    public static final int IMPACT = 2;
    public static final int FOLLOW = 3;
    public static final int SPECIAL = 4;
    public static final int WAVE = 5;

    private final PaimonEntity boss;
    private final Map<Integer, Effect> effects = new LinkedHashMap<>();
    /**
     * The counter is pre-incremented, so the first id is 1 and id 0 stays free for the placeholder
     * that clear sends.
     */
    private int serial;

    public PaimonEffects(PaimonEntity boss) { this.boss = boss; }

    public int add(MoveId move, int cue, Vec3 from, Vec3 to, float radius, int duration,
                   int seed)
    {
        // Duration is clamped to at least 1, so an effect lives one tick at minimum: with duration
        // 0 or 1, age 1 is not greater than 1, and it is removed at age 2.
        Effect effect = new Effect(++serial, move.ordinal(), cue, from, to, radius,
                Math.max(1, duration), seed);
        effects.put(effect.id, effect);
        PaimonNetwork.tracking(boss, packet(effect, 0));
        return effect.id;
    }

    /**
     * Only the server copy changes and nothing is sent here, so clients see the new endpoints with
     * the next update tick sends. Unknown ids are ignored.
     */
    public void move(int id, Vec3 from, Vec3 to)
    {
        Effect effect = effects.get(id);
        if (effect != null) { effect.from = from; effect.to = to; }
    }

    public void remove(int id)
    {
        Effect effect = effects.remove(id);
        if (effect != null) PaimonNetwork.tracking(boss, packet(effect, 1));
    }

    public void tick()
    {
        Iterator<Effect> it = effects.values().iterator();
        while (it.hasNext())
        {
            Effect e = it.next();
            e.age++;
            // Example with duration 10: updates go out at ages 4 and 8, and the removal packet
            // goes out at age 11.
            if (e.age > e.duration)
            {
                PaimonNetwork.tracking(boss, packet(e, 1));
                // Removing through the iterator keeps the loop over the map valid.
                it.remove();
                continue;
            }
            if (e.cue == FOLLOW || e.age % 4 == 0)
                PaimonNetwork.tracking(boss, packet(e, 0));
        }
    }

    public void clear()
    {
        PersistentPaimonCombat.clear(boss);
        effects.clear();
        // The placeholder uses id 0, which add never hands out, and the boss position. It exists
        // only to carry operation 2.
        Effect empty = new Effect(0, 0, 0, boss.position(), boss.position(), 0f, 1, 0);
        PaimonNetwork.tracking(boss, packet(empty, 2));
    }

    public void sync(ServerPlayer player)
    {
        for (Effect e : effects.values()) PaimonNetwork.send(player, packet(e, 0));
    }

    /**
     * Operation 0 adds or updates, 1 removes, and 2 clears all. Every packet also names the boss's
     * dimension, entity id and UUID.
     */
    private PaimonFxS2C packet(Effect e, int operation)
    {
        return new PaimonFxS2C(boss.level().dimension().location(), boss.getId(),
                boss.getUUID(), e.id, operation, e.move, e.cue, e.from, e.to, e.radius,
                e.age, e.duration, e.seed);
    }

    private static final class Effect
    {
        final int id;
        final int move;
        final int cue;
        final int duration;
        final int seed;
        final float radius;
        Vec3 from;
        Vec3 to;
        int age;

        Effect(int id, int move, int cue, Vec3 from, Vec3 to, float radius, int duration,
               int seed)
        {
            this.id = id;
            this.move = move;
            this.cue = cue;
            this.from = from;
            this.to = to;
            this.radius = radius;
            this.duration = duration;
            this.seed = seed;
        }
    }
}
