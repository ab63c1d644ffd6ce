/*
 * Pins the bee policy functions to exact outputs for fixed inputs, so each assertion is also a
 * worked example of a threshold or a formula. Each method covers one policy: caste buckets from a
 * UUID, ecology timing and limits, patch scoring and recruitment weight, hive growth gates, alarm
 * shelter shares, and task choice with a switching penalty. No call keeps state, so the assertions
 * can run in any order. Invalid input is checked by expecting IllegalArgumentException.
 */
package dev.mivebex.bee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.bee.BeeCastePolicy.Caste;
import dev.mivebex.bee.BeeShelterPolicy.Mode;
import dev.mivebex.bee.BeeTaskPolicy.Needs;
import dev.mivebex.bee.BeeTaskPolicy.Task;
import dev.mivebex.bee.BeeTaskPolicy.Worker;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The stateless bee policies: caste, ecology, foraging, growth, recruitment, shelter and tasks. */
class BeePoliciesTest {
    /**
     * The five UUIDs each land in a different caste, so between them they cover all five results;
     * one of them uses only the least significant half, which shows that half also feeds the
     * bucket.
     */
    @Test
    void casteBucketsUseBothHalvesUnsigned() {
        assertEquals(Caste.FORAGER, BeeCastePolicy.caste(new UUID(41, 0)));
        assertEquals(Caste.NURSE, BeeCastePolicy.caste(new UUID(42, 0)));
        assertEquals(Caste.GUARD, BeeCastePolicy.caste(new UUID(0, Long.rotateRight(60, 23))));
        assertEquals(Caste.BUILDER, BeeCastePolicy.caste(new UUID(87, 0)));
        // -26 read unsigned is 2^64 - 26, which leaves 90: a scout, not a negative bucket.
        assertEquals(Caste.SCOUT, BeeCastePolicy.caste(new UUID(-26, 0)));
        // The scout UUID's profile is fixed, so two beans with the same UUID always get the same
        // worker biases.
        assertEquals(new Worker(0.85, 0.35, 0.60, 0.25), BeeCastePolicy.workerProfile(new UUID(-26, 0)));
        // A null UUID is rejected instead of falling into a default caste.
        assertThrows(IllegalArgumentException.class, () -> BeeCastePolicy.caste(null));
    }

    @Test
    void ecologyAgesBabiesHoneyIntervalsAndRecruitmentGates() {
        // The age moves toward zero but stays negative here: -100 with factor 4 gives -97.
        assertEquals(-97, BeeEcologyPolicy.acceleratedAge(-100, 4));
        // Ages that are already zero or positive, and negative ages close to zero, all come back
        // as 0, so the result never passes zero.
        assertEquals(0, BeeEcologyPolicy.acceleratedAge(2, 8));
        assertEquals(0, BeeEcologyPolicy.acceleratedAge(-3, 8));
        // A factor of 1 leaves the age unchanged, and a factor of 9 is outside the accepted range.
        assertEquals(-5, BeeEcologyPolicy.acceleratedAge(-5, 1));
        assertThrows(IllegalArgumentException.class, () -> BeeEcologyPolicy.acceleratedAge(-5, 9));
        // Base 4800, multiplier 2 and 4 occupants: worker factor 2, interval 1200.
        assertEquals(1200, BeeEcologyPolicy.honeyBonusInterval(4800, 2, 4));
        // Three occupants, or none, give a worker factor of 1, so 4800 / 2 stays at 2400.
        assertEquals(2400, BeeEcologyPolicy.honeyBonusInterval(4800, 2, 3));
        assertEquals(2400, BeeEcologyPolicy.honeyBonusInterval(4800, 2, 0));
        // Sixteen occupants still give a worker factor of 2: 1000 / 5 / 2 = 100.
        assertEquals(100, BeeEcologyPolicy.honeyBonusInterval(1000, 5, 16));
        // A base interval of 99 is rejected whatever the other arguments are.
        assertThrows(IllegalArgumentException.class, () -> BeeEcologyPolicy.honeyBonusInterval(99, 1, 0));
        // Capacity grows with the argument but is capped: 40 gives 16.
        assertEquals(3, BeeEcologyPolicy.hiveCapacity(1));
        assertEquals(16, BeeEcologyPolicy.hiveCapacity(40));
        // The population limit is capped as well: 500 gives 128.
        assertEquals(128, BeeEcologyPolicy.populationLimit(500));
        // The first call passes every gate, and each call after it changes exactly one argument:
        // the count reaching the limit (24 of 24), the third argument equal to the fourth (6 vs
        // 6), the fifth at 0, or either flag false.
        assertTrue(BeeEcologyPolicy.shouldRecruit(23, 24, 7, 6, 1, true, true));
        assertFalse(BeeEcologyPolicy.shouldRecruit(24, 24, 7, 6, 1, true, true));
        assertFalse(BeeEcologyPolicy.shouldRecruit(23, 24, 6, 6, 1, true, true));
        assertFalse(BeeEcologyPolicy.shouldRecruit(23, 24, 7, 6, 0, true, true));
        assertFalse(BeeEcologyPolicy.shouldRecruit(23, 24, 7, 6, 1, false, true));
        assertFalse(BeeEcologyPolicy.shouldRecruit(23, 24, 7, 6, 1, true, false));
        // A limit of 2 is rejected outright, not answered with false.
        assertThrows(IllegalArgumentException.class, () -> BeeEcologyPolicy.shouldRecruit(0, 2, 7, 6, 1, true, true));
    }

    @Test
    void forageScoresPatchesAndRecruitmentWeighsThem() {
        // Scores can be negative: the third patch, with both hazard fields at 1, scores -1.2.
        assertEquals(0.75, BeeForagePolicy.score(new BeeForagePolicy.Patch(1, 1, 256, 0, 0, 1)), 1e-12);
        assertEquals(0.175, BeeForagePolicy.score(new BeeForagePolicy.Patch(1, 0, 64, 0, 0, 0.5)), 1e-12);
        assertEquals(-1.2, BeeForagePolicy.score(new BeeForagePolicy.Patch(0, 0, 128, 1, 1, 1)), 1e-12);
        // 1200 is twice 600, and confidence falls from 1.0 to a quarter; a negative elapsed time
        // is rejected.
        assertEquals(0.25, BeeForagePolicy.confidenceAfter(1200, 1.0, 600), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> BeeForagePolicy.confidenceAfter(-1, 1.0, 600));
        // A NaN field is caught when the Patch is built, so score never sees it.
        assertThrows(IllegalArgumentException.class, () -> new BeeForagePolicy.Patch(1, 1, Double.NaN, 0, 0, 1));
        // 0.8 x 0.5 x 1.0 x (1 - 0.25) = 0.3; a negative utility recruits nobody.
        assertEquals(0.3, BeeRecruitmentPolicy.priority(0.8, 0.5, 1.0, 0.25), 1e-12);
        // A utility of -1.2 is accepted but clamped to zero priority; -2.1 is outside the accepted
        // range, and so is 1.5 in the third argument.
        assertEquals(0.0, BeeRecruitmentPolicy.priority(-1.2, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> BeeRecruitmentPolicy.priority(-2.1, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> BeeRecruitmentPolicy.priority(0.5, 1, 1.5, 0));
    }

    @Test
    void hiveGrowthNeedsFullColonySpareHoneyWaxSiteAndRoom() {
        // 4 flowers, 1 hive and 0 threats give 0.275 + 0.15 + 0.25.
        assertEquals(0.675, BeeHiveGrowthPolicy.expansionSiteScore(new BeeHiveGrowthPolicy.SiteSignals(4, 1, 0)), 1e-12);
        // Many flowers, many hives and many threats together score 0.55, below the 0.675 of the
        // smaller site.
        assertEquals(0.55, BeeHiveGrowthPolicy.expansionSiteScore(new BeeHiveGrowthPolicy.SiteSignals(16, 8, 9)), 1e-12);
        // The passing state is followed by one state per gate, each changing a single field: the
        // first below the second (2 vs 3), the third below the fourth... third at 2 instead of 3,
        // the fifth below the sixth, the seventh at 0, and the eighth equal to the ninth.
        assertTrue(BeeHiveGrowthPolicy.canExpand(new BeeHiveGrowthPolicy.State(3, 3, 3, 2, 3, 3, 1, 3, 4)));
        assertFalse(BeeHiveGrowthPolicy.canExpand(new BeeHiveGrowthPolicy.State(2, 3, 3, 2, 3, 3, 1, 0, 4)));
        assertFalse(BeeHiveGrowthPolicy.canExpand(new BeeHiveGrowthPolicy.State(3, 3, 2, 2, 3, 3, 1, 0, 4)));
        assertFalse(BeeHiveGrowthPolicy.canExpand(new BeeHiveGrowthPolicy.State(3, 3, 3, 2, 2, 3, 1, 0, 4)));
        assertFalse(BeeHiveGrowthPolicy.canExpand(new BeeHiveGrowthPolicy.State(3, 3, 3, 2, 3, 3, 0, 0, 4)));
        assertFalse(BeeHiveGrowthPolicy.canExpand(new BeeHiveGrowthPolicy.State(3, 3, 3, 2, 3, 3, 1, 4, 4)));
        // An eighth field above the ninth (5 over 4) is an invalid State, not just a failed
        // expansion.
        assertThrows(IllegalArgumentException.class, () -> new BeeHiveGrowthPolicy.State(3, 3, 3, 2, 3, 3, 1, 5, 4));
        // The first field must reach the second and the third must reach the fourth; both flags
        // must be true, and a second argument of 0 is rejected.
        assertTrue(BeeHiveGrowthPolicy.canGrowVanilla(3, 3, 5, 5, true, true));
        assertFalse(BeeHiveGrowthPolicy.canGrowVanilla(2, 3, 5, 5, true, true));
        assertFalse(BeeHiveGrowthPolicy.canGrowVanilla(3, 3, 4, 5, true, true));
        assertFalse(BeeHiveGrowthPolicy.canGrowVanilla(3, 3, 5, 5, false, true));
        assertFalse(BeeHiveGrowthPolicy.canGrowVanilla(3, 3, 5, 5, true, false));
        assertThrows(IllegalArgumentException.class, () -> BeeHiveGrowthPolicy.canGrowVanilla(3, 0, 5, 5, true, true));
    }

    @Test
    void shelterTakesAShareBySeverityOfIdleBeesWithin20Blocks() {
        // Only the report count differs between the four alerts; the threat and both times are the
        // same.
        UUID threat = new UUID(9, 9);
        BeeHiveAlarmMemory.Alert once = new BeeHiveAlarmMemory.Alert(threat, 0L, 0L, 1);
        BeeHiveAlarmMemory.Alert twice = new BeeHiveAlarmMemory.Alert(threat, 0L, 0L, 2);
        BeeHiveAlarmMemory.Alert often = new BeeHiveAlarmMemory.Alert(threat, 0L, 0L, 5);
        BeeHiveAlarmMemory.Alert never = new BeeHiveAlarmMemory.Alert(threat, 0L, 0L, 0);
        // new UUID(0, n) hashes to n for small n; 0xFFFFFFFF hashes to -1, percentile 99.
        UUID p34 = new UUID(0, 34), p35 = new UUID(0, 35), p70 = new UUID(0, 70), p99 = new UUID(0, 0xFFFFFFFFL);
        // One report shelters percentile 34 but not 35 or 99, and 20.0 is still within range.
        assertEquals(Mode.RETURN_TO_HIVE, BeeShelterPolicy.choose(once, p34, true, false, false, false, 20.0));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(once, p35, true, false, false, false, 1.0));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(once, p99, true, false, false, false, 1.0));
        // Two reports raise the share enough for percentile 35 but not 70.
        assertEquals(Mode.RETURN_TO_HIVE, BeeShelterPolicy.choose(twice, p35, true, false, false, false, 1.0));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(twice, p70, true, false, false, false, 1.0));
        // Five reports shelter even percentile 99, and a count of 0 does the same.
        assertEquals(Mode.RETURN_TO_HIVE, BeeShelterPolicy.choose(often, p99, true, false, false, false, 1.0));
        assertEquals(Mode.RETURN_TO_HIVE, BeeShelterPolicy.choose(never, p99, true, false, false, false, 1.0));
        // With no alert, the bee stays in NORMAL mode.
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(null, p34, true, false, false, false, 1.0));
        // The first flag must be true and the next three must be false; flipping any one of them
        // keeps the bee in NORMAL mode.
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, false, false, false, false, 1.0));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, true, true, false, false, 1.0));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, true, false, true, false, 1.0));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, true, false, false, true, 1.0));
        // Just past 20 blocks, NaN and negative distances all fail the range test.
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, true, false, false, false, 20.01));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, true, false, false, false, Double.NaN));
        assertEquals(Mode.NORMAL, BeeShelterPolicy.choose(often, p34, true, false, false, false, -1.0));
    }

    @Test
    void taskSelectionSwitchesOnlyWhenARivalBeatsThePenalty() {
        // A worker with all biases at zero makes the scores depend only on the needs.
        Worker plain = new Worker(0, 0, 0, 0);
        // Previous FORAGE with nectar 0.6 scores 0.30; threat 0.5 scores 0.575 - 0.14 = 0.435.
        assertEquals(Task.GUARD, BeeTaskPolicy.select(new Needs(0.6, 0, 0.5, 0, 0), plain, Task.FORAGE, 0.14));
        // Threat 0.3 is not enough to beat the 0.14 penalty, so the bee keeps foraging.
        assertEquals(Task.FORAGE, BeeTaskPolicy.select(new Needs(0.6, 0, 0.3, 0, 0), plain, Task.FORAGE, 0.14));
        // With every need at zero and no penalty, the bee keeps the task it already has.
        assertEquals(Task.NURSE, BeeTaskPolicy.select(new Needs(0, 0, 0, 0, 0), plain, Task.NURSE, 0.0));
        // Equal rivals: the earliest constant wins.
        assertEquals(Task.FORAGE, BeeTaskPolicy.select(new Needs(1, 1, 0, 0, 0), plain, Task.REST, 0.1));
        // Full fatigue outranks a fully biased work need.
        assertEquals(Task.REST, BeeTaskPolicy.select(new Needs(1, 0, 0, 0, 1), new Worker(1, 1, 1, 1), Task.FORAGE, 0.14));
        // A penalty above 1 is rejected, and so is a need above 1 when Needs is built.
        assertThrows(IllegalArgumentException.class, () -> BeeTaskPolicy.select(new Needs(0, 0, 0, 0, 0), plain, Task.REST, 1.5));
        assertThrows(IllegalArgumentException.class, () -> new Needs(1.1, 0, 0, 0, 0));
    }
}
