// Stand-in for Minecraft 1.21.1's GoalSelector, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each tick: running goals that may no longer continue stop, then each idle goal whose flags no
 * running goal holds starts if it can, lower priority numbers first; running goals then tick.
 */
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void tick() {
        for (Entry entry : entries) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                entry.running = false;
                entry.goal.stop();
            }
        }
        for (Entry entry : entries) {
            // Unlike Minecraft, a running goal is never interrupted here: an idle goal sharing one
            // of its flags waits, even with a lower priority number.
            if (!entry.running && entries.stream().noneMatch(other -> other.running
                    && !Collections.disjoint(other.goal.getFlags(), entry.goal.getFlags()))
                    && entry.goal.canUse()) {
                entry.running = true;
                entry.goal.start();
            }
        }
        for (Entry entry : entries) {
            if (entry.running) entry.goal.tick();
        }
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
