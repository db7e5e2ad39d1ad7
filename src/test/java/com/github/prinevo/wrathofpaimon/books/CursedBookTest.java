/*
 * A single game-session test of the book mob: it is summoned and left alone for 70 ticks, then the
 * player, given 20 armour, is moved next to it and ticks run until the first hit. It checks the
 * damage, the knockback direction, the gap before the second hit, and that ten attacks kill it
 * with nothing left behind.
 */
package com.github.prinevo.wrathofpaimon.books;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The book mob from the launcher: it hovers, hunts the player, lunges and hits through half the armour, drops nothing. */
class CursedBookTest {
    @TempDir
    Path world;

    @Test
    void bookHoversThenLungesAtThePlayerAndDiesWithoutDrops() {
        Session session = new Session(world);
        ServerPlayer player = session.game.server().getPlayers().get(0);
        // At 40 65 40 the book is far from the player, so after 70 ticks it has no target yet has
        // drifted from its spawn point and stays above y 64.1.
        String summoned = session.run("/summon wrathofpaimon:cursed_book 40 65 40", "tick 70");
        assertTrue(summoned.contains("[chat] Summoned new Cursed Book\n[entity] added wrathofpaimon:cursed_book #"), summoned);
        CursedBookEntity book = player.serverLevel().getEntitiesOfClass(CursedBookEntity.class, new AABB(0, 0, 0, 80, 100, 80)).get(0);
        assertNull(book.getTarget());
        assertTrue(book.position().distanceTo(new Vec3(40.5, 65, 40.5)) > 0.5 && book.getY() > 64.1, "hovers: " + book.position());

        player.getAttribute(Attributes.ARMOR).setBaseValue(20);
        session.run("/tp 38 64 38");
        int ticks = 0;
        Vec3 from = book.position();
        // The book's position is kept from before each tick so the knockback can be measured from
        // where it struck; the loop gives up after 400 ticks.
        while (player.getHealth() == 20 && ticks++ < 400) {
            from = book.position();
            session.run("tick 1");
        }
        assertSame(player, book.getTarget());
        // 2 damage through 10 armour (half of 20): 2 * (1 - 9 / 25)
        assertEquals(20 - 1.28F, player.getHealth(), 0.001F);
        Vec3 away = player.position().subtract(from);
        // A positive horizontal dot product of the player's velocity with the book-to-player
        // direction means the player was pushed away.
        assertTrue(player.getDeltaMovement().x * away.x + player.getDeltaMovement().z * away.z > 0, "knocked away from the book");
        int gap = 0;
        // Waits for the second hit, at most 200 ticks; the threshold sits just above two hits'
        // worth of damage.
        while (player.getHealth() > 20 - 2 * 1.28F + 0.001F && gap++ < 200) {
            session.run("tick 1");
        }
        assertTrue(gap >= 30, "the next hit comes with the next lunge, after the cooldown: " + gap);
        assertEquals(20 - 2 * 1.28F, player.getHealth(), 0.001F);

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Each attack is followed by 11 ticks, past the 10-tick window in which a hurt mob
            // ignores further hits, so every swing can land.
            out.append(session.run("attack " + book.getId(), "tick 11"));
        }
        // The last line printed must report health 0.0.
        assertTrue(out.toString().endsWith("health 0.0\n"), out.toString());
        // The only line after death is the book's removal, so no item entity was added.
        assertEquals("[entity] removed wrathofpaimon:cursed_book #" + book.getId() + "\n", session.run("tick 20", "entities"), "no drops");
    }
}
