/*
 * Turns a task's raw demand into the demand one bidder should see, given how many others already
 * hold that task. desiredHeadcount sizes the crew from the demand and the group size.
 * adjustedDemand passes the demand through unchanged until that crew is full, then decays it
 * geometrically, more gently for an incumbent. Reserve, and a breacher's own breaching, are exempt
 * from the decay.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmTaskType;

/**
 * Headcount targets per task, and the demand a bidder still sees once others already crowd the
 * task, so a group does not collapse onto its single best task.
 */
public final class SwarmTaskSaturationPolicy {
    /** At full demand at most half of a group is wanted on one engineering task. */
    private static final double MAX_TASK_SHARE = 0.5;
    /** Demand kept per member beyond the headcount, for a newcomer and for an incumbent. */
    private static final double NEWCOMER_DECAY = 0.5;
    private static final double INCUMBENT_DECAY = 0.75;

    /**
     * Members wanted on the task: at least 1 while there is demand, never more than the group.
     * RESERVE takes the whole group. For example, demand 1.0 in a group of 5 wants 3, demand 0.4
     * wants 1.
     */
    public static int desiredHeadcount(SwarmTaskType task, double demand, int groupSize) {
        if (task == null || groupSize <= 0 || !Double.isFinite(demand) || demand <= 0.0) return 0;
        if (task == SwarmTaskType.RESERVE) return groupSize;
        // Rounding up means any positive demand wants at least one member. For example, demand 0.1
        // in a group of 5 gives 0.25, which rounds up to 1.
        int wanted = (int) Math.ceil(Math.min(1.0, demand) * groupSize * MAX_TASK_SHARE);
        return Math.min(groupSize, Math.max(1, wanted));
    }

    /** A breacher's own trade is breaching; every other pairing is taken on as extra work. */
    public static boolean isNativeCoreTask(SwarmAgentArchetype archetype, SwarmTaskType task) {
        return archetype == SwarmAgentArchetype.BREACHER && task == SwarmTaskType.BREACH;
    }

    /**
     * Demand seen by one bidder, given how many other members already hold the task. Below the
     * desired headcount it is the full demand. Each member at or beyond it halves a newcomer's
     * demand, while an incumbent keeps three quarters per member, so a slight overshoot does not
     * flush the members already at work. RESERVE and native core tasks are never saturated.
     */
    public static double adjustedDemand(SwarmAgentArchetype archetype, SwarmTaskType task, double demand,
                                        int groupSize, int otherOccupancy, SwarmTaskType currentTask) {
        // A non-finite demand counts as no demand.
        double base = Double.isFinite(demand) ? Math.max(0.0, Math.min(1.0, demand)) : 0.0;
        if (task == null || base <= 0.0) return 0.0;
        if (task == SwarmTaskType.RESERVE || isNativeCoreTask(archetype, task)) return base;
        int desired = desiredHeadcount(task, base, groupSize);
        // Only reached with a non-positive group size, since any positive demand in a real group
        // wants at least 1.
        if (desired <= 0) return 0.0;
        int others = Math.max(0, otherOccupancy);
        if (others < desired) return base;
        // Example: desired 2 with 2 others gives a newcomer 0.5x and an incumbent 0.75x; with 3
        // others, 0.25x and 0.5625x.
        double decay = currentTask == task ? INCUMBENT_DECAY : NEWCOMER_DECAY;
        // The exponent starts at 1 once the others alone fill the headcount, so the first member
        // over it already pays one decay factor.
        return base * Math.pow(decay, others - desired + 1);
    }

    private SwarmTaskSaturationPolicy() {}
}
