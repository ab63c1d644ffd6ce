/*
 * Maps a player motion profile's dominant style to multipliers for swarm formation radius,
 * separation, cohesion and search radius. When the policy is disabled, the profile is null, or the
 * style is MIXED or UNKNOWN, it returns the all-1.0 baseline tagged UNKNOWN.
 */
package dev.mivebex.ai;

public final class SwarmPlayerMotionPolicy {
    public record Decision(SwarmPlayerMotionRegistry.MotionStyle style,
                           double formationRadiusMultiplier,
                           double separationMultiplier,
                           double cohesionMultiplier,
                           double searchRadiusMultiplier) {
        public static Decision baseline() {
            return new Decision(SwarmPlayerMotionRegistry.MotionStyle.UNKNOWN,
                    1.0D, 1.0D, 1.0D, 1.0D);
        }
    }

    /**
     * For example, ERRATIC widens the formation and search radius by 18% and separation by 15%,
     * and lowers cohesion to 0.88; STATIONARY tightens the formation to 0.94. WALKING has baseline
     * numbers but keeps its own style tag.
     */
    public static Decision choose(SwarmPlayerMotionRegistry.ProfileSnapshot profile, boolean enabled) {
        if (!enabled || profile == null) {
            return Decision.baseline();
        }
        return switch (profile.dominantStyle()) {
            case STATIONARY -> new Decision(SwarmPlayerMotionRegistry.MotionStyle.STATIONARY,
                    0.94D, 1.0D, 1.06D, 0.90D);
            case WALKING -> new Decision(SwarmPlayerMotionRegistry.MotionStyle.WALKING,
                    1.0D, 1.0D, 1.0D, 1.0D);
            case SPRINTING -> new Decision(SwarmPlayerMotionRegistry.MotionStyle.SPRINTING,
                    1.10D, 1.08D, 0.94D, 1.10D);
            case ERRATIC -> new Decision(SwarmPlayerMotionRegistry.MotionStyle.ERRATIC,
                    1.18D, 1.15D, 0.88D, 1.18D);
            case MIXED, UNKNOWN -> Decision.baseline();
        };
    }

    private SwarmPlayerMotionPolicy() {
    }
}
