/*
 * Maps a player's dominant attack style from a style profile to multipliers for swarm formation
 * radius, separation and cohesion. When the policy is disabled, the profile is null, or the style
 * is MIXED or UNKNOWN, it returns the all-1.0 baseline tagged UNKNOWN.
 */
package dev.mivebex.ai;

public final class SwarmPlayerStylePolicy {
    public record Decision(SwarmPlayerStyleRegistry.AttackStyle style,
                           double formationRadiusMultiplier,
                           double separationMultiplier,
                           double cohesionMultiplier) {
        public static Decision baseline() {
            return new Decision(SwarmPlayerStyleRegistry.AttackStyle.UNKNOWN,
                    1.0D, 1.0D, 1.0D);
        }
    }

    /**
     * EXPLOSIVE spreads the swarm the most: radius 1.24, separation 1.22, cohesion 0.88. MELEE
     * tightens it to a radius of 0.92, with cohesion rising to 1.08. FIRE, MAGIC and OTHER share
     * the same values and differ only in their style tag.
     */
    public static Decision choose(SwarmPlayerStyleRegistry.ProfileSnapshot profile, boolean enabled) {
        if (!enabled || profile == null) {
            return Decision.baseline();
        }
        return switch (profile.dominantStyle()) {
            case MELEE -> new Decision(SwarmPlayerStyleRegistry.AttackStyle.MELEE, 0.92D, 0.94D, 1.08D);
            case PROJECTILE -> new Decision(SwarmPlayerStyleRegistry.AttackStyle.PROJECTILE, 1.18D, 1.16D, 0.92D);
            case EXPLOSIVE -> new Decision(SwarmPlayerStyleRegistry.AttackStyle.EXPLOSIVE, 1.24D, 1.22D, 0.88D);
            case FIRE -> new Decision(SwarmPlayerStyleRegistry.AttackStyle.FIRE, 1.10D, 1.08D, 0.96D);
            case MAGIC -> new Decision(SwarmPlayerStyleRegistry.AttackStyle.MAGIC, 1.10D, 1.08D, 0.96D);
            case OTHER -> new Decision(SwarmPlayerStyleRegistry.AttackStyle.OTHER, 1.10D, 1.08D, 0.96D);
            case MIXED, UNKNOWN -> Decision.baseline();
        };
    }

    private SwarmPlayerStylePolicy() {
    }
}
