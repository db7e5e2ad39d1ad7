package com.github.prinevo.wrathofpaimon.smith;

import java.util.List;
import java.util.UUID;

import com.github.prinevo.wrathofpaimon.Session;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.AffixData;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.Affixes;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeRarity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** What the smith's tests share: the player, the smith, talking, and gear with a chosen affix. */
final class Smith {
    private Smith() {
    }

    static ServerPlayer player(Session s) {
        return s.game.server().getPlayerList().getPlayers().get(0);
    }

    static <T extends Entity> List<T> near(Session s, Class<T> type) {
        return player(s).serverLevel().getEntitiesOfClass(type, player(s).getBoundingBox().inflate(40));
    }

    static CastleBlacksmithEntity smith(Session s) {
        return near(s, CastleBlacksmithEntity.class).get(0);
    }

    static ForgeSavedData ledger(Session s) {
        return ForgeSavedData.get(player(s));
    }

    /** Right-clicks the smith and shows its first node. */
    static String talk(Session s) {
        return s.run("interact " + smith(s).getId(), "key space", "tick 10", "screen");
    }

    /** Clicks one of the shown choices and shows the next node. */
    static String say(Session s, String... labels) {
        String out = "";
        for (String label : labels) {
            out = s.run("click " + label, "tick 2", "key space", "tick 10", "screen");
        }
        return out;
    }

    /** Gives the item and writes the affix on it, as a forge roll would. */
    static ItemStack gear(Session s, String item, String affix, double power) {
        s.run("give " + item);
        ItemStack stack = player(s).getInventory().items.stream().filter(i -> i.getItem().toString().equals(item) && AffixData.read(i) == null).findFirst().orElseThrow();
        new AffixData(Affixes.byId(affix), ForgeRarity.COMMON, power, UUID.randomUUID()).write(stack);
        return stack;
    }

    /** Hits the entity every 11 ticks until it dies. */
    static void kill(Session s, LivingEntity target) {
        for (int i = 0; i < 100 && target.isAlive(); i++) {
            s.run("attack " + target.getId(), "tick 11");
        }
    }
}
