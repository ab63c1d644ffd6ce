/*
 * Immutable record of a swarm mob's current assignment. idle() supplies the default of no target,
 * no destination and WORK mode, and a null destination is what hasDestination reports as none.
 */
package dev.mivebex.agent;

import dev.mivebex.colony.ColonyAlertPolicy;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * What a swarm mob is doing: the target it holds, the destination it walks to and its engagement
 * mode. Kept on the mob as an attachment.
 */
public record SwarmAgentState(UUID targetId, BlockPos destination, ColonyAlertPolicy.Mode engagementMode) {
    /** The state of a mob that has not been given anything: no target, no destination, working. */
    public static SwarmAgentState idle() {
        return new SwarmAgentState(null, null, ColonyAlertPolicy.Mode.WORK);
    }

    public boolean hasDestination() {
        return destination != null;
    }
}
