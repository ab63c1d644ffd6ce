/*
 * Scores how strongly one member wants one task. The archetype's capability sets a per-member
 * response threshold. The task's demand is squashed through a saturating response and multiplied
 * by a skill that blends in experience. Engineering tasks are then discounted for distance and
 * combat, and the task already held gets a bonus. The threshold carries a deterministic per-member
 * spread from a hash of the id and task, so equal members answer at slightly different demands
 * while each member always bids the same way. Inputs outside [0, 1] are clamped, and non-finite
 * ones are replaced by fallbacks.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmTaskType;

import java.util.UUID;

/**
 * Response-threshold bids for swarm tasks. Every task, RESERVE included, is scored by the same
 * rule: the response to its demand, times capability weighted by experience. Travel and combat
 * only discount engineering tasks, and the task a member already holds gets a small bonus.
 */
public final class SwarmTaskBidPolicy {
    /**
     * Threshold of a member with zero capability, before the per-member spread.
     */
    private static final double BASE_THRESHOLD = 0.8;
    /** A fully capable member answers at a threshold this much lower. */
    private static final double CAPABILITY_THRESHOLD_DROP = 0.5;
    /** Per-member spread either side, so equal members do not all switch at the same demand. */
    private static final double THRESHOLD_SPREAD = 0.1;
    private static final double MIN_THRESHOLD = 0.05;
    /** Share of the skill that comes from experience rather than archetype alone. */
    private static final double EXPERIENCE_WEIGHT = 0.3;
    /** Utility lost at the greatest normalized distance. */
    private static final double DISTANCE_WEIGHT = 0.4;
    /** Utility kept by a member that is busy fighting. */
    private static final double COMBAT_BUSY_FACTOR = 0.35;
    /** Switching cost, paid as a bonus to the task a member already holds. */
    private static final double INCUMBENT_BONUS = 0.05;

    /** One member bidding; experience and normalizedDistance are read in [0, 1]. */
    public record Candidate(UUID entityId, SwarmAgentArchetype archetype, SwarmTaskType currentTask,
                            double experience, double normalizedDistance, boolean combatBusy) {
    }

    public record Bid(double utility) {
    }

    /**
     * Response is demand² / (demand² + threshold²), a half response where demand meets the
     * member's threshold. Example: capability 1 and threshold 0.3 at demand 0.6 respond 0.8; with
     * no experience that bids 0.8 * 0.7 = 0.56 before any discount.
     */
    public static Bid bid(Candidate candidate, SwarmTaskType task, double demand) {
        // A null candidate or task bids 0 instead of throwing.
        if (candidate == null || task == null) return new Bid(0.0);
        double capability = capability(candidate.archetype(), task);
        double threshold = responseThreshold(candidate.entityId(), task, capability);
        // Negative demand clamps to 0 and non-finite demand becomes 0. Either way the response is
        // 0, leaving only a possible incumbent bonus.
        double stimulus = unit(demand, 0.0);
        double stimulusSquared = stimulus * stimulus;
        double response = stimulusSquared <= 0.0 ? 0.0
                : stimulusSquared / (stimulusSquared + threshold * threshold);
        // Experience supplies 30% of skill, so skill ranges from 0.7 to 1.0 times capability. For
        // example, capability 0.5 with experience 1 gives 0.5, and with experience 0 gives 0.35.
        double skill = capability * (1.0 - EXPERIENCE_WEIGHT + EXPERIENCE_WEIGHT * unit(candidate.experience(), 0.0));
        double utility = response * skill;
        // RESERVE needs no walk to a work site and is what a fighting member is already doing. An
        // unknown distance counts as the farthest.
        if (task != SwarmTaskType.RESERVE) {
            // A normalised distance of 0.5 keeps 0.8 of the utility. An unknown (non-finite)
            // distance falls back to 1 and keeps 0.6.
            utility *= 1.0 - DISTANCE_WEIGHT * unit(candidate.normalizedDistance(), 1.0);
            // Continuing the class example: 0.56 at distance 0.5 becomes 0.448, and a busy member
            // then bids 0.448 * 0.35 = 0.1568.
            if (candidate.combatBusy()) utility *= COMBAT_BUSY_FACTOR;
        }
        // The bonus is added after all discounts, so it is a flat 0.05 at any demand and tips
        // near-ties toward staying on the current task.
        if (task == candidate.currentTask()) utility += INCUMBENT_BONUS;
        return new Bid(utility);
    }

    /**
     * How well an archetype does a task, in [0, 1]. Every archetype stands in reserve alike, at
     * 0.6, so a capable member with demand elsewhere can outbid it. Creepers blast through blocks;
     * zombies are the swarm's general workforce; skeletons and spiders help little, spiders least
     * since they climb what others must build.
     */
    public static double capability(SwarmAgentArchetype archetype, SwarmTaskType task) {
        if (archetype == null || task == null) return 0.0;
        // Both switches are switch expressions over enums and must be exhaustive, so adding an
        // archetype or task without a case here fails to compile.
        return switch (task) {
            case RESERVE -> 0.6;
            case BREACH -> switch (archetype) {
                case ASSAULT -> 0.5;
                case RANGED_SUPPORT -> 0.2;
                case FLANKER -> 0.2;
                case BREACHER -> 1.0;
            };
            case BUILD -> switch (archetype) {
                case ASSAULT -> 0.7;
                case RANGED_SUPPORT -> 0.5;
                case FLANKER -> 0.3;
                case BREACHER -> 0.1;
            };
        };
    }

    /**
     * The demand at which this member answers half-heartedly: 0.8 lowered by half the capability,
     * shifted by up to 0.1 per member and task, within [0.05, 1]. The shift depends only on the id
     * and the task, so it is the same on every call. A null id or task gets no shift.
     */
    public static double responseThreshold(UUID entityId, SwarmTaskType task, double capability) {
        // unitHash lies in [0, 1), which maps the spread to [-0.1, 0.1).
        double spread = entityId == null || task == null ? 0.0 : (unitHash(entityId, task) * 2.0 - 1.0) * THRESHOLD_SPREAD;
        double threshold = BASE_THRESHOLD - CAPABILITY_THRESHOLD_DROP * unit(capability, 0.0) + spread;
        // With the current constants the threshold spans 0.2 to 0.9, so neither bound of the clamp
        // actually binds.
        return Math.max(MIN_THRESHOLD, Math.min(1.0, threshold));
    }

    /** A value in [0, 1) mixed from both halves of the id and the task's ordinal. */
    private static double unitHash(UUID entityId, SwarmTaskType task) {
        // Both halves of the id and the task's ordinal feed the mix, so ids that differ in either
        // half, or the same id on different tasks, produce unrelated values.
        long mixed = entityId.getMostSignificantBits()
                ^ Long.rotateLeft(entityId.getLeastSignificantBits(), 23)
                ^ (task.ordinal() + 1L) * 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 33)) * 0xFF51AFD7ED558CCDL;
        mixed = (mixed ^ (mixed >>> 33)) * 0xC4CEB9FE1A85EC53L;
        mixed ^= mixed >>> 33;
        // The top 53 bits, scaled by 2^-53, give a double in [0, 1) in which every step is exactly
        // representable.
        return (mixed >>> 11) * 0x1.0p-53;
    }

    /** Clamps into [0, 1]; a non-finite value becomes fallback. */
    private static double unit(double value, double fallback) {
        // NaN and infinities take the fallback, because Math.max and Math.min would pass NaN
        // straight through.
        if (!Double.isFinite(value)) return fallback;
        return Math.max(0.0, Math.min(1.0, value));
    }

    private SwarmTaskBidPolicy() {}
}
