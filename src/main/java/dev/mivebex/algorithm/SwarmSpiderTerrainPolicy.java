/*
 * Prefers native climbing only when all of the following hold: the agent is a spider using
 * wall-climber navigation, its front is blocked, the landing headroom is clear, the target is at
 * most half a block lower, and the wall is 2 to 5 blocks tall inclusive.
 */
package dev.mivebex.algorithm;

public final class SwarmSpiderTerrainPolicy {
  public static final int MIN_CLIMB_WALL_HEIGHT = 2;
  public static final int MAX_CLIMB_WALL_HEIGHT = 5;

  private SwarmSpiderTerrainPolicy() {}

  public static boolean preferNativeClimb(boolean spider, boolean wallClimberNavigation,
      boolean frontBlocked, int contiguousWallHeight, boolean landingHeadroomClear,
      double targetDeltaY) {
    return spider && wallClimberNavigation && frontBlocked && landingHeadroomClear
        && Double.isFinite(targetDeltaY) && targetDeltaY >= -0.5
        && contiguousWallHeight >= MIN_CLIMB_WALL_HEIGHT
        && contiguousWallHeight <= MAX_CLIMB_WALL_HEIGHT;
  }
}
