/*
 * Chooses a spider's mode and formation radius multiplier from search mode, confidence, the local
 * composition and the combined-arms plan. When the frame pattern is SURROUND, refineDestination
 * pushes flank destinations forward along the frame direction.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmLocalComposition;
import dev.mivebex.agent.SwarmRole;

public final class SwarmSpiderTacticsPolicy {
  public enum Mode { SEARCH_SCOUT, SOLO_FLANK, WIDE_FLANK, PAIRED_PINCER }
  public record Decision(Mode mode, double formationRadiusMultiplier) {}

  public static Decision choose(SwarmLocalComposition composition,
      SwarmCombinedArmsPolicy.Plan operation, boolean searchMode, double confidence) {
    if (searchMode) return new Decision(Mode.SEARCH_SCOUT, 1.0);
    if (composition == null || !Double.isFinite(confidence) || confidence < 0.55) {
      return new Decision(Mode.SOLO_FLANK, 1.0);
    }
    // A pincer needs both the plan's request and at least two flankers. Otherwise, any assault
    // unit widens the flank.
    if (operation != null && operation.spiderPincer() && composition.flankerCount() >= 2) {
      return new Decision(Mode.PAIRED_PINCER, 1.14);
    }
    if (composition.assaultCount() > 0) return new Decision(Mode.WIDE_FLANK, 1.08);
    return new Decision(Mode.SOLO_FLANK, 1.0);
  }

  public static SwarmCombatPlanner.Vec2 refineDestination(
      SwarmAdaptiveTacticsPolicy.Frame frame, SwarmCombatPlanner.Vec2 original,
      SwarmRole role, double formationRadius) {
    if (frame == null || frame.pattern() != SwarmAdaptiveTacticsPolicy.Pattern.SURROUND
        || (role != SwarmRole.FLANK_LEFT && role != SwarmRole.FLANK_RIGHT)
        || !finite(original) || !finite(frame.forward())
        || !Double.isFinite(formationRadius) || formationRadius <= 0.0) {
      // Any other pattern, any non-flank role, or invalid input returns the original point
      // unchanged.
      return original;
    }
    // Example: a radius of 4 gives a 1.2-block lead, while a radius of 10 is capped at 1.75.
    final double arcLead = Math.min(1.75, formationRadius * 0.30);
    return original.add(frame.forward().scale(arcLead));
  }

  private static boolean finite(SwarmCombatPlanner.Vec2 p) {
    return p != null && Double.isFinite(p.x()) && Double.isFinite(p.z());
  }
  private SwarmSpiderTacticsPolicy() {}
}
