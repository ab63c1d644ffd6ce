package dev.mivebex.agent;

/** The swarm's four combat archetypes, one per supported vanilla mob. */
public enum SwarmAgentArchetype {
    /** Zombie: the melee front. */
    ASSAULT,
    /** Skeleton: ranged overwatch behind the front. */
    RANGED_SUPPORT,
    /** Spider: fast flanks and pincers. */
    FLANKER,
    /** Creeper: opens a route through blocks and lines. */
    BREACHER
}
