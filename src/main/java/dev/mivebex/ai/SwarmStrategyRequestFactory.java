/*
 * Assembles one strategy request from a level's state at its current game time. It combines
 * experiment metrics, the active experiment preset, configured communication and sensing settings,
 * and summaries of player attack and movement styles. The dominant styles are passed as enum
 * names.
 */
package dev.mivebex.ai;

import dev.mivebex.config.SwarmConfig;
import dev.mivebex.experiment.SwarmExperimentManager;
import dev.mivebex.experiment.SwarmExperimentMetrics;

import net.minecraft.server.level.ServerLevel;

/** Snapshot production for the strategy request. */
public final class SwarmStrategyRequestFactory {
    public static SwarmStrategyRequest from(ServerLevel level) {
        SwarmExperimentMetrics.Snapshot metrics = SwarmExperimentMetrics.snapshot(level);
        // The time is read once and shared, so both style summaries decay to the same tick that
        // the request carries.
        long now = level.getGameTime();
        // Building this summary also decays and expires stored attack profiles. With no evidence
        // it reports zero shares and the name UNKNOWN.
        var attackStyle = SwarmPlayerStyleRegistry.summary(level, now);
        var movementStyle = SwarmPlayerMotionRegistry.summary(level, now);
        // The arguments are positional and include long runs of doubles, so swapping two of them
        // still compiles; the order must follow the request's constructor.
        return new SwarmStrategyRequest(
                now,
                metrics.agentCount(),
                SwarmExperimentManager.activePreset().name(),
                metrics.active(),
                metrics.elapsedTicks(),
                metrics.communicationDropRate(),
                SwarmConfig.COMMUNICATION_PACKET_DROP_RATE.get(),
                SwarmConfig.COMMUNICATION_LATENCY_TICKS.get(),
                SwarmConfig.SENSING_DROPOUT_RATE.get(),
                SwarmConfig.SENSING_MAX_HORIZONTAL_NOISE.get(),
                metrics.obstacleDetours(),
                metrics.recoveries(),
                metrics.recoveryFailureRate(),
                metrics.pathQueries(),
                metrics.roleReassignments(),
                metrics.activeSearchEpisodes(),
                metrics.searchSuccessRate(),
                metrics.averageReacquisitionTicks(),
                attackStyle.profiles(),
                attackStyle.samples(),
                attackStyle.dominantStyle().name(),
                attackStyle.meleeShare(),
                attackStyle.projectileShare(),
                attackStyle.explosiveShare(),
                attackStyle.fireShare(),
                attackStyle.magicShare(),
                attackStyle.otherShare(),
                movementStyle.profiles(),
                movementStyle.samples(),
                movementStyle.dominantStyle().name(),
                movementStyle.stationaryShare(),
                movementStyle.walkingShare(),
                movementStyle.sprintingShare(),
                movementStyle.erraticShare());
    }

    private SwarmStrategyRequestFactory() {}
}
