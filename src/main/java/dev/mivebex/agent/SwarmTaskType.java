package dev.mivebex.agent;

/**
 * Non-combat tasks a member can take. RESERVE is competed for like any other task: a member that
 * wins no engineering task stays in reserve, ready to fight.
 */
public enum SwarmTaskType {
    /** No engineering work; the member stays with the swarm. */
    RESERVE,
    /** Engineering: breaks blocks to open a route. */
    BREACH,
    /** Engineering: places blocks to bridge or climb a route. */
    BUILD
}
