/*
 * An immutable vector on the x-z plane with the few operations the policies share. Every operation
 * returns a new Vec2 and leaves the receiver unchanged.
 */
package dev.mivebex.algorithm;

/** Horizontal geometry shared by the combat and search policies. */
public final class SwarmCombatPlanner {
    /** A point or direction in the horizontal x-z plane. */
    public record Vec2(double x, double z) {
        public Vec2 add(Vec2 other) {
            return new Vec2(x + other.x, z + other.z);
        }

        public Vec2 subtract(Vec2 other) {
            return new Vec2(x - other.x, z - other.z);
        }

        public Vec2 scale(double factor) {
            return new Vec2(x * factor, z * factor);
        }

        public double length() {
            // Math.hypot avoids the overflow and underflow that squaring very large or very tiny
            // components would cause.
            return Math.hypot(x, z);
        }

        /** The unit vector in the same direction; a zero or non-finite length gives (0, 0). */
        public Vec2 normalized() {
            double length = length();
            // The tiny floor keeps the division from exploding near zero. For example, (3, 4) has
            // length 5 and normalises to (0.6, 0.8).
            if (!Double.isFinite(length) || length <= 1.0e-9) return new Vec2(0.0, 0.0);
            return new Vec2(x / length, z / length);
        }
    }

    private SwarmCombatPlanner() {}
}
