package dev.mivebex.agent;

/** How many members of each archetype a squad holds locally. */
public record SwarmLocalComposition(int assaultCount, int rangedSupportCount, int flankerCount,
                                    int breacherCount) {
}
