/*
 * Builds a Snapshot of the experiment from the manager's active flag and elapsed ticks, a fresh
 * count of agents, and zeroed event counters; the Snapshot record then derives its rates from
 * those counters whenever they are asked for. Each call walks every entity in the level, so its
 * cost grows with the entity count.
 */
package dev.mivebex.experiment;

import dev.mivebex.agent.SwarmAgentProfiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Measures the running experiment. Nothing in the mod produces communication, recovery, path,
 * search or engineering events yet, so those counts are 0.
 */
public final class SwarmExperimentMetrics {
    private SwarmExperimentMetrics() {}

    public record Snapshot(boolean active, long elapsedTicks, int agentCount,
                           long communicationDelivered, long communicationDropped, long obstacleDetours,
                           long recoveries, long recoveryPlanningAttempts, long recoveryPlanningFailures,
                           long pathQueries, long roleReassignments, long searchEpisodesStarted,
                           long searchEpisodesSucceeded, long searchEpisodesFailed, long activeSearchEpisodes,
                           long searchReacquisitionTicksTotal, long engineeringRequestsPublished,
                           long engineeringTasksClaimed, long engineeringTasksCompleted,
                           long engineeringBlocksBroken, long engineeringBlocksPlaced) {
        /** Each rate is 0 while its denominator is 0. */
        public double communicationDropRate() {
            // Drops over all sends: 1 dropped with 3 delivered gives 1 / (3 + 1) = 0.25.
            return ratio(communicationDropped, communicationDelivered + communicationDropped);
        }

        public double recoveryFailureRate() {
            return ratio(recoveryPlanningFailures, recoveryPlanningAttempts);
        }

        public double searchSuccessRate() {
            // Only finished episodes count: 3 succeeded and 1 failed gives 0.75, and active
            // episodes are left out.
            return ratio(searchEpisodesSucceeded, searchEpisodesSucceeded + searchEpisodesFailed);
        }

        public double averageReacquisitionTicks() {
            // A mean over successful episodes only: a total of 90 ticks over 3 successes gives 30.
            return ratio(searchReacquisitionTicksTotal, searchEpisodesSucceeded);
        }

        private static double ratio(long numerator, long denominator) {
            // The cast before dividing keeps the fraction, since long division would turn 1 / 4
            // into 0.
            return denominator <= 0L ? 0.0D : (double) numerator / denominator;
        }
    }

    /** The experiment's clock, and the live supported swarm mobs loaded in the level. */
    public static Snapshot snapshot(ServerLevel level) {
        int agents = 0;
        for (Entity entity : level.getAllEntities()) {
            // Dead entities still in the list, entities that are not PathfinderMobs, and mobs that
            // SwarmAgentProfiles rejects are all skipped.
            if (entity instanceof PathfinderMob mob && mob.isAlive() && SwarmAgentProfiles.isSupported(mob)) agents++;
        }
        // Arguments follow the record's component order, so the 18 zeros fill
        // communicationDelivered through engineeringBlocksPlaced.
        return new Snapshot(SwarmExperimentManager.active(), SwarmExperimentManager.elapsedTicks(level), agents,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }
}
