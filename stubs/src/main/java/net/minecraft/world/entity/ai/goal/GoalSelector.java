// Stand-in for the game's goal selector: each tick it keeps running goals that may continue and starts usable ones,
// lower priority numbers first, no two running goals sharing a flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void removeGoal(Goal goal) {
        entries.removeIf(e -> {
            if (e.goal == goal && e.running) {
                goal.stop();
            }
            return e.goal == goal;
        });
    }

    public void tick() {
        for (Entry entry : entries) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                entry.running = false;
                entry.goal.stop();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        for (Entry entry : entries) {
            if (entry.running) {
                taken.addAll(entry.goal.getFlags());
            }
        }
        for (Entry entry : entries) {
            // Only free flags allow a start: unlike the game's selector, a lower priority number
            // never interrupts a running goal holding a needed flag.
            if (!entry.running && entry.goal.getFlags().stream().noneMatch(taken::contains) && entry.goal.canUse()) {
                entry.running = true;
                entry.goal.start();
                taken.addAll(entry.goal.getFlags());
            }
        }
        for (Entry entry : entries) {
            if (entry.running) {
                entry.goal.tick();
            }
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
