package com.github.prinevo.wrathofpaimon.smith;

import static com.github.prinevo.wrathofpaimon.smith.Smith.gear;
import static com.github.prinevo.wrathofpaimon.smith.Smith.kill;
import static com.github.prinevo.wrathofpaimon.smith.Smith.near;
import static com.github.prinevo.wrathofpaimon.smith.Smith.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.github.prinevo.wrathofpaimon.Session;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The seven affixes in fights played from the console: each changes the hit it names, and only from the gear that counts. */
class AffixCombatTest {
    @TempDir
    Path world;

    static Monster skeleton(Session s, String at) {
        s.run("/summon minecraft:skeleton " + at, "tick 1");
        return near(s, Monster.class).stream().max(java.util.Comparator.comparingInt(Monster::getId)).orElseThrow();
    }

    static String hits(Session s, LivingEntity target, int count) {
        String out = "";
        for (int i = 0; i < count; i++) {
            out += s.run("attack " + target.getId(), "tick 11");
        }
        return out;
    }

    @Test
    void cadenceEchoStrikeAndRiposteAddToFullyChargedHitsFromTheMainHandOnly() {
        Session s = new Session(world);
        gear(s, "minecraft:iron_sword", "cadence", 0.2);
        gear(s, "minecraft:iron_sword", "aftershock", 0.2);
        gear(s, "minecraft:iron_sword", "riposte", 0.25);
        s.run("give minecraft:shield");
        // From the off hand, Cadence never counts: three plain 1-damage fist hits.
        s.run("hold 0", "offhand");
        Monster target = skeleton(s, "0 64 3");
        assertTrue(hits(s, target, 3).endsWith("health 17.0\n"));
        s.run("offhand");
        Monster other = target;
        target = skeleton(s, "3 64 0");
        // A swing with no time to charge (at another mob) counts for nothing: the streak on the target goes on.
        String out = s.run("attack " + target.getId(), "attack " + other.getId(), "tick 11") + hits(s, target, 2);
        assertTrue(out.contains("health 14.0\n[entity] hurt minecraft:skeleton #" + other.getId() + " health 11.0\n"), out);
        assertTrue(out.contains("#" + target.getId() + " health 8.0\n[entity] hurt minecraft:skeleton #" + target.getId() + " health 0.8\n"),
            "the third charged hit deals 6 * 1.2: " + out);

        s.run("hold 1");
        target = skeleton(s, "-3 64 0");
        s.run("attack " + target.getId(), "tick 13");
        assertEquals(14, target.getHealth());
        out = s.run("tick 1");
        assertEquals("[entity] hurt minecraft:skeleton #" + target.getId() + " health 12.8\n", out, "the echo: 6 * 0.2, 14 ticks on");
        s.run("tick 60");
        assertEquals(12.8F, target.getHealth(), 1e-4);

        // A sword in hand and a shield held up in the other: a mob's hit from in front is blocked and opens the riposte.
        // (The stand-in's vanilla mobs never swing, and a book's lunge goes through shields, so the hit is dealt here.)
        s.run("hold 2", "hold 3", "offhand", "hold 2", "look 0 0");
        target = skeleton(s, "0 64 3");
        List<Float> blocked = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(LivingShieldBlockEvent.class, e -> blocked.add(e.getBlockedDamage()));
        out = s.run("press right", "tick 5");
        assertTrue(out.contains("[use] minecraft:iron_sword: PASS\n[use] minecraft:shield: CONSUME"), out);
        player(s).hurt(player(s).damageSources().mobAttack(target), 4);
        assertEquals(List.of(4.0F), blocked);
        assertEquals(20, player(s).getHealth());
        out = s.run("release right", "attack " + target.getId(), "tick 1");
        assertEquals("[entity] hurt minecraft:skeleton #" + target.getId() + " health 12.5\n", out, "6 * 1.25");
    }

    /** Sprints on the ground for 41 ticks, stops, and drops from 10 blocks up. */
    static void sprintAndFall(Session s) {
        s.run("sprint on", "tick 41", "sprint off", "/tp 0 74 0", "tick 40");
    }

    @Test
    void braceSecondBreathSurefootAndSightlineGuardTheWearerOnlyWhenWorn() {
        Session s = new Session(world);
        ServerPlayer player = player(s);
        List<Float> taken = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingIncomingDamageEvent.class, e -> {
            if (e.getEntity() == player) {
                taken.add(e.getAmount());
            }
        });
        gear(s, "minecraft:iron_helmet", "brace", 0.3);
        gear(s, "minecraft:iron_chestplate", "watchful", 0.4);
        gear(s, "minecraft:iron_leggings", "second_wind", 0.25);
        gear(s, "minecraft:iron_boots", "grounded", 0.5);
        s.run("give minecraft:iron_sword");
        sprintAndFall(s);
        assertEquals(List.of(7.0F), taken, "boots in the pack do nothing");
        String out = s.run("hold 0", "use", "hold 1", "use", "hold 2", "use", "hold 3", "use", "inv");
        assertTrue(out.contains("[use] minecraft:iron_boots: SUCCESS\n[inv] 4: 1 minecraft:iron_sword\n[inv] feet: 1 minecraft:iron_boots\n"
            + "[inv] legs: 1 minecraft:iron_leggings\n[inv] chest: 1 minecraft:iron_chestplate\n[inv] head: 1 minecraft:iron_helmet\n"), out);
        sprintAndFall(s);
        assertEquals(7 * 0.5F, taken.get(1), "Surefoot after two seconds of sprinting");

        // Arrows from a shooter 14 blocks off: the first marks it, the next is cut by 40%.
        Monster shooter = skeleton(s, "0 64 14");
        player.hurt(player.damageSources().mobProjectile(shooter, shooter), 4);
        assertTrue(shooter.hasEffect(MobEffects.GLOWING));
        s.run("tick 11");
        player.hurt(player.damageSources().mobProjectile(shooter, shooter), 4);
        assertEquals(List.of(4.0F, 4 * 0.6F), taken.subList(2, 4));

        float health = player.getHealth();
        s.run("tick 119");
        assertEquals(health, player.getHealth());
        s.run("tick 2");
        assertEquals(health + 0.25F * 8, player.getHealth(), 1e-4, "Second Breath, 120 ticks after the last hit");

        // Six quiet seconds: the next hit, a book's lunge, is braced by 30% before half the armour (15 / 2) counts.
        s.run("look 0 0", "/summon wrathofpaimon:cursed_book 0 65 4");
        for (int i = 0; i < 300 && taken.size() < 5; i++) {
            s.run("tick 1");
        }
        assertEquals(CombatRules.getDamageAfterAbsorb(player, 2 * 0.7F, null, 7.5F, 0), taken.get(4), 1e-4);
    }
}
