package dev.mivebex.ai;

/**
 * One snapshot of the swarm sent to the external model for a strategy suggestion: the experiment,
 * its fault settings and measured rates, and the learned attack and movement styles of players.
 * Components are positional; SwarmStrategyRequestFactory fills them in this order.
 */
public record SwarmStrategyRequest(
        long gameTime,
        int agentCount,
        String activePreset,
        boolean experimentActive,
        long elapsedTicks,
        double communicationDropRate,
        double communicationPacketDropRate,
        int communicationLatencyTicks,
        double sensingDropoutRate,
        double sensingMaxHorizontalNoise,
        long obstacleDetours,
        long recoveries,
        double recoveryFailureRate,
        long pathQueries,
        long roleReassignments,
        long activeSearchEpisodes,
        double searchSuccessRate,
        double averageReacquisitionTicks,
        int attackStyleProfiles,
        int attackStyleSamples,
        String attackDominantStyle,
        double meleeShare,
        double projectileShare,
        double explosiveShare,
        double fireShare,
        double magicShare,
        double otherShare,
        int movementStyleProfiles,
        int movementStyleSamples,
        String movementDominantStyle,
        double stationaryShare,
        double walkingShare,
        double sprintingShare,
        double erraticShare) {
}
