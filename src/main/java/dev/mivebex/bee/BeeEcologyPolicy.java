/*
 * Pure arithmetic rules for bee ecology: clamped hive capacity and population limits, age
 * acceleration, the bonus honey interval and the recruitment decision. Configured limits are
 * clamped, while invalid arguments to the other methods throw IllegalArgumentException.
 */
package dev.mivebex.bee;

public final class BeeEcologyPolicy {
    public static final int MIN_HIVE_CAPACITY = 3;
    public static final int MAX_HIVE_CAPACITY = 16;
    public static final int MAX_COLONY_POPULATION = 128;

    private BeeEcologyPolicy() {
    }

    /**
     * Clamps to 3..16; a configured 20 gives 16.
     */
    public static int hiveCapacity(final int configured) {
        return clamp(configured, MIN_HIVE_CAPACITY, MAX_HIVE_CAPACITY);
    }

    public static int populationLimit(final int configured) {
        return clamp(configured, MIN_HIVE_CAPACITY, MAX_COLONY_POPULATION);
    }

    public static int acceleratedAge(final int currentAge, final int multiplier) {
        if (multiplier < 1 || multiplier > 8) {
            throw new IllegalArgumentException("age multiplier must be in [1,8]");
        }

        // Moves age toward zero by multiplier minus one without crossing it; an age of -2 with
        // multiplier 8 gives 0, not 5.
        final int extra = multiplier - 1;
        if (currentAge < 0) {
            return Math.min(0, currentAge + extra);
        }

        if (currentAge > 0) {
            return Math.max(0, currentAge - extra);
        }

        return 0;
    }

    public static int honeyBonusInterval(
            final int baseInterval,
            final int multiplier,
            final int storedBees
    ) {
        if (baseInterval < 100
                || multiplier < 1
                || multiplier > 5
                || storedBees < 0) {
            throw new IllegalArgumentException("invalid honey production settings");
        }

        // Each started group of three stored bees raises the factor: 0 to 3 bees give 1, 4 to 6
        // give 2, and 7 gives 3.
        final int workerFactor = Math.max(1, (storedBees + 2) / 3);
        // The result is floored at 100 ticks. For example 4800/(5×2) = 480, while 4800/(5×11) = 87
        // becomes 100.
        return Math.max(100, baseInterval / (multiplier * workerFactor));
    }

    public static boolean shouldRecruit(
            final int population,
            final int populationLimit,
            final int storedHoney,
            final int honeyReserve,
            final int nearbyFlowers,
            final boolean enabled,
            final boolean mobSpawning
    ) {
        // Rejects negative counts and limits below 3; populationLimit never returns a limit below
        // 3.
        if (population < 0
                || populationLimit < MIN_HIVE_CAPACITY
                || storedHoney < 0
                || honeyReserve < 0
                || nearbyFlowers < 0) {
            throw new IllegalArgumentException("invalid colony recruitment state");
        }

        // Honey must strictly exceed the reserve, and at least one flower is required.
        return enabled
                && mobSpawning
                && population < populationLimit
                && storedHoney > honeyReserve
                && nearbyFlowers > 0;
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
