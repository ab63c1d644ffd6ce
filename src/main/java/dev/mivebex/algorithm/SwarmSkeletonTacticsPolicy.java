/*
 * Picks a skeleton's tactic and lane side. Checks run in order: search mode, then missing
 * composition or confidence below 0.55, then at least two distinct skeletons on the target, then a
 * plan asking for overwatch. The lane side comes from the skeleton's rank among the sorted IDs of
 * itself and its peers, so every peer derives the same alternation.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmLocalComposition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SwarmSkeletonTacticsPolicy {
  public enum Mode { SEARCH_RELAY, SOLO_SUPPORT, OVERWATCH, CROSS_FIRE }

  public record Decision(Mode mode, int preferredLaneSide, double formationRadiusMultiplier, int localSkeletonCount) {}

  public static Decision choose(UUID self, List<UUID> sameTargetSkeletons, SwarmLocalComposition composition,
      SwarmCombinedArmsPolicy.Plan operation, boolean searchMode, double confidence) {
    final int side = preferredSide(self, sameTargetSkeletons);
    final int count = uniqueCount(self, sameTargetSkeletons);
    if (searchMode) return new Decision(Mode.SEARCH_RELAY, side, 1.0, count);
    if (composition == null || !Double.isFinite(confidence) || confidence < 0.55) {
      return new Decision(Mode.SOLO_SUPPORT, side, 1.0, count);
    }
    // The count includes self, so any distinct peer triggers CROSS_FIRE. CROSS_FIRE takes priority
    // over overwatch.
    if (count >= 2) return new Decision(Mode.CROSS_FIRE, side, 1.12, count);
    if (operation != null && operation.skeletonOverwatch()) {
      return new Decision(Mode.OVERWATCH, side, 1.08, count);
    }
    return new Decision(Mode.SOLO_SUPPORT, side, 1.0, count);
  }

  public static int preferredSide(UUID self, List<UUID> peers) {
    if (self == null) return 1;
    final List<UUID> members = new ArrayList<>();
    members.add(self);
    if (peers != null) {
      for (final UUID peer : peers) if (peer != null && !members.contains(peer)) members.add(peer);
    }
    members.sort(UUID::compareTo);
    final int rank = members.indexOf(self);
    // Example: rank 0 gives -1, rank 1 gives +1, and rank 2 gives -1 again. Sorted neighbours
    // therefore alternate sides.
    return Math.floorMod(rank, 2) == 0 ? -1 : 1;
  }

  private static int uniqueCount(UUID self, List<UUID> peers) {
    // With a null self, the count is only the distinct non-null peers.
    if (self == null) return peers == null ? 0 : (int) peers.stream().filter(x -> x != null).distinct().count();
    final List<UUID> members = new ArrayList<>();
    members.add(self);
    if (peers != null) {
      for (final UUID peer : peers) if (peer != null && !members.contains(peer)) members.add(peer);
    }
    return members.size();
  }

  private SwarmSkeletonTacticsPolicy() {}
}
