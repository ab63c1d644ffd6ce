/*
 * Picks a formation mode and radius multiplier for zombie swarms from the agent's role, the local
 * composition, the active combined-arms plan and target confidence, keeping no state between
 * calls.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmLocalComposition;
import dev.mivebex.agent.SwarmRole;

/** Deterministic formation modes for zombie swarms from role, composition and operation. */
public final class SwarmZombieTacticsPolicy {
    public enum Mode {
        SEARCH_SCOUT, FRONT_ANCHOR, FRONT_SCREEN, FLANK_GAP,
        SECONDARY_PRESSURE, REAR_RESERVE
    }
    public record Decision(Mode mode, double formationRadiusMultiplier) {}

    public static Decision choose(SwarmRole role, SwarmLocalComposition composition,
                                  SwarmCombinedArmsPolicy.Plan operation, boolean searchMode,
                                  double targetConfidence) {
        if (searchMode) return new Decision(Mode.SEARCH_SCOUT, 1.0);
        // Without a role or composition, or with confidence under 0.55 or not finite, the agent
        // anchors the front.
        if (role == null || composition == null || !Double.isFinite(targetConfidence)
                || targetConfidence < 0.55) return new Decision(Mode.FRONT_ANCHOR, 1.0);
        if (role == SwarmRole.CHASER) {
            // A null plan counts as no screen here, just as it counts as no pincer for the flank
            // roles below.
            return operation != null && operation.zombieScreen()
                    ? new Decision(Mode.FRONT_SCREEN, 0.96)
                    : new Decision(Mode.FRONT_ANCHOR, 1.0);
        }
        if (role == SwarmRole.FLANK_LEFT || role == SwarmRole.FLANK_RIGHT) {
            return operation != null && operation.spiderPincer()
                    ? new Decision(Mode.SECONDARY_PRESSURE, 1.06)
                    : new Decision(Mode.FLANK_GAP, 1.0);
        }
        // Rear units become a reserve only when the composition counts any ranged support;
        // otherwise they add pressure.
        if (role == SwarmRole.REAR_PRESSURE) {
            return composition.rangedSupportCount() > 0
                    ? new Decision(Mode.REAR_RESERVE, 1.04)
                    : new Decision(Mode.SECONDARY_PRESSURE, 1.0);
        }
        return new Decision(Mode.FRONT_ANCHOR, 1.0);
    }

    private SwarmZombieTacticsPolicy() {}
}
