/*
 * Assigns each bee a caste from its UUID alone and turns that caste into a BeeTaskPolicy.Worker
 * weight profile. No per-bee state is kept, so a given UUID always maps to the same caste and the
 * same profile.
 */
package dev.mivebex.bee;

import java.util.UUID;

public final class BeeCastePolicy {
    public enum Caste {
        FORAGER,
        NURSE,
        GUARD,
        BUILDER,
        SCOUT
    }

    private BeeCastePolicy() {
    }

    public static Caste caste(UUID beeId) {
        if (beeId == null) {
            throw new IllegalArgumentException("beeId");
        }

        // Both UUID halves feed the mix, and the low half is rotated by 23 bits before the XOR so
        // that matching bit positions in the two halves are not combined directly.
        long mixed = beeId.getMostSignificantBits()
                ^ Long.rotateLeft(beeId.getLeastSignificantBits(), 23);

        // The unsigned remainder keeps the bucket in 0..99 even when mixed is negative. The cut
        // points give 42% forager, 18% nurse, 14% guard, 14% builder and 12% scout.
        int bucket = (int) Long.remainderUnsigned(mixed, 100L);
        if (bucket < 42) {
            return Caste.FORAGER;
        }

        if (bucket < 60) {
            return Caste.NURSE;
        }

        if (bucket < 74) {
            return Caste.GUARD;
        }

        if (bucket < 88) {
            return Caste.BUILDER;
        }

        return Caste.SCOUT;
    }

    public static BeeTaskPolicy.Worker workerProfile(UUID beeId) {
        return switch (caste(beeId)) {
            // The four weights follow the Worker constructor's order. Each specialist caste puts
            // 0.98 in a different slot, while scout spreads moderate weights across several.
            case FORAGER -> new BeeTaskPolicy.Worker(0.98, 0.20, 0.15, 0.20);
            case NURSE -> new BeeTaskPolicy.Worker(0.35, 0.98, 0.20, 0.15);
            case GUARD -> new BeeTaskPolicy.Worker(0.20, 0.20, 0.98, 0.15);
            case BUILDER -> new BeeTaskPolicy.Worker(0.20, 0.15, 0.20, 0.98);
            case SCOUT -> new BeeTaskPolicy.Worker(0.85, 0.35, 0.60, 0.25);
        };
    }
}
