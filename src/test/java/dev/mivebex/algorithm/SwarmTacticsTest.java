/*
 * Checks the tactical policies that read a squad's local composition, size, search state and
 * confidence. These are the combined-arms plan and doctrine, and the per-species tactics that
 * follow that plan. Hysteresis holds a new tactical frame before switching, and geometry sets
 * creeper staging slots, support sides, skeleton sidesteps, spider leads and spider climbs. Every
 * call is static on hand-built inputs, and the expected records, modes, multipliers and points are
 * asserted exactly or to 1e-9.
 */
package dev.mivebex.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmLocalComposition;
import dev.mivebex.agent.SwarmRole;
import dev.mivebex.algorithm.SwarmAdaptiveTacticsPolicy.Frame;
import dev.mivebex.algorithm.SwarmAdaptiveTacticsPolicy.Pattern;
import dev.mivebex.algorithm.SwarmCombatPlanner.Vec2;
import dev.mivebex.algorithm.SwarmCombinedArmsPolicy.Operation;
import dev.mivebex.algorithm.SwarmTacticalDoctrinePolicy.Doctrine;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SwarmTacticsTest {
    /**
     * Holds one of each of the four member kinds; the compositions below list their counts in the
     * same order.
     */
    private static final SwarmLocalComposition ALL = new SwarmLocalComposition(1, 1, 1, 1);
    private static final Vec2 ORIGIN = new Vec2(0.0, 0.0);

    private static void assertAt(double x, double z, Vec2 point) {
        assertEquals(x, point.x(), 1e-9);
        assertEquals(z, point.z(), 1e-9);
    }

    /**
     * Asks for the doctrine with doctrine enabled, the last argument.
     */
    private static Doctrine doctrine(SwarmLocalComposition composition, int size, boolean search, double confidence) {
        return SwarmTacticalDoctrinePolicy.choose(composition, size, search, confidence, true).doctrine();
    }

    @Test
    void combinedArmsAndDoctrineReadTheSquad() {
        // 0.65 is the lowest confidence that still commits here; 0.64 and NaN fall back further
        // down.
        SwarmCombinedArmsPolicy.Plan full = SwarmCombinedArmsPolicy.choose(ALL, 4, false, 0.65);
        assertEquals(new SwarmCombinedArmsPolicy.Plan(Operation.FULL_COMBINED_ARMS, 4, true, true, true, true), full);
        assertEquals(Doctrine.FULL_COMBINED_ARMS, doctrine(ALL, 4, false, 0.65));
        // Three members holding all four roles fall through to the breach screen, pincer kept.
        assertEquals(new SwarmCombinedArmsPolicy.Plan(Operation.BREACH_SCREEN, 3, true, true, true, true),
                SwarmCombinedArmsPolicy.choose(ALL, 3, false, 0.9));
        assertEquals(Doctrine.BREACH_SUPPORT, doctrine(ALL, 3, false, 0.9));
        // Without the fourth kind the plan drops to a pincer screen.
        assertEquals(Operation.PINCER_SCREEN,
                SwarmCombinedArmsPolicy.choose(new SwarmLocalComposition(1, 1, 1, 0), 3, false, 0.9).operation());
        SwarmLocalComposition range = new SwarmLocalComposition(1, 1, 0, 0);
        // One each of the first two kinds gets frontline overwatch and, as doctrine, a ranged
        // screen.
        assertEquals(Operation.FRONTLINE_OVERWATCH, SwarmCombinedArmsPolicy.choose(range, 2, false, 0.9).operation());
        assertEquals(Doctrine.RANGED_SCREEN, doctrine(range, 2, false, 0.9));
        // Melee with a spider only opens the spider gate; the doctrine's pincer wants two zombies.
        SwarmLocalComposition melee = new SwarmLocalComposition(2, 0, 1, 0);
        assertEquals(new SwarmCombinedArmsPolicy.Plan(Operation.PINCER_SCREEN, 3, false, false, true, false),
                SwarmCombinedArmsPolicy.choose(melee, 3, false, 0.9));
        assertEquals(Doctrine.PINCER, doctrine(melee, 3, false, 0.9));
        // With only one of the first kind the pincer doctrine is out, and the doctrine is
        // standard.
        assertEquals(Doctrine.STANDARD, doctrine(new SwarmLocalComposition(1, 0, 1, 0), 3, false, 0.9));

        // Search comes first, even with doctrine off; a weak or unknown read commits to nothing.
        assertEquals(new SwarmCombinedArmsPolicy.Plan(Operation.SEARCH_RELAY, 1, false, false, false, false),
                SwarmCombinedArmsPolicy.choose(ALL, 0, true, 1.0));
        // Search maps to the search grid even with doctrine disabled; outside search, disabled
        // doctrine is standard.
        assertEquals(Doctrine.SEARCH_GRID, SwarmTacticalDoctrinePolicy.choose(ALL, 4, true, 1.0, false).doctrine());
        assertEquals(Doctrine.STANDARD, SwarmTacticalDoctrinePolicy.choose(ALL, 4, false, 1.0, false).doctrine());
        for (double weak : new double[] {0.64, Double.NaN}) {
            // NaN confidence is handled like a weak one.
            assertEquals(Operation.INDEPENDENT, SwarmCombinedArmsPolicy.choose(ALL, 4, false, weak).operation());
            assertEquals(Doctrine.STANDARD, doctrine(ALL, 4, false, weak));
        }
        // The pincer doctrine widens a FLANKER's formation radius by 1.28 times.
        assertEquals(1.28, SwarmTacticalDoctrinePolicy.formationRadiusMultiplier(
                new SwarmTacticalDoctrinePolicy.Decision(Doctrine.PINCER, 3), SwarmAgentArchetype.FLANKER));
    }

    @Test
    void speciesTacticsFollowThePlan() {
        // Confidence 0.9 gives the full plan, and 0.1 gives the independent one.
        SwarmCombinedArmsPolicy.Plan full = SwarmCombinedArmsPolicy.choose(ALL, 4, false, 0.9);
        SwarmCombinedArmsPolicy.Plan none = SwarmCombinedArmsPolicy.choose(ALL, 4, false, 0.1);
        // A chaser under the full plan screens the front with a multiplier of 0.96; without the
        // plan it anchors the front.
        assertEquals(new SwarmZombieTacticsPolicy.Decision(SwarmZombieTacticsPolicy.Mode.FRONT_SCREEN, 0.96),
                SwarmZombieTacticsPolicy.choose(SwarmRole.CHASER, ALL, full, false, 0.9));
        assertEquals(SwarmZombieTacticsPolicy.Mode.FRONT_ANCHOR,
                SwarmZombieTacticsPolicy.choose(SwarmRole.CHASER, ALL, none, false, 0.9).mode());
        // Right flankers under the plan add secondary pressure, and left flankers without it hold
        // the flank gap.
        assertEquals(SwarmZombieTacticsPolicy.Mode.SECONDARY_PRESSURE,
                SwarmZombieTacticsPolicy.choose(SwarmRole.FLANK_RIGHT, ALL, full, false, 0.9).mode());
        assertEquals(SwarmZombieTacticsPolicy.Mode.FLANK_GAP,
                SwarmZombieTacticsPolicy.choose(SwarmRole.FLANK_LEFT, ALL, none, false, 0.9).mode());
        assertEquals(SwarmZombieTacticsPolicy.Mode.REAR_RESERVE,
                SwarmZombieTacticsPolicy.choose(SwarmRole.REAR_PRESSURE, ALL, full, false, 0.9).mode());
        // With only two of the first kind, rear pressure turns into secondary pressure.
        assertEquals(SwarmZombieTacticsPolicy.Mode.SECONDARY_PRESSURE, SwarmZombieTacticsPolicy.choose(
                SwarmRole.REAR_PRESSURE, new SwarmLocalComposition(2, 0, 0, 0), full, false, 0.9).mode());
        // At confidence 0.5 the plan is ignored and a flanker anchors the front.
        assertEquals(SwarmZombieTacticsPolicy.Mode.FRONT_ANCHOR,
                SwarmZombieTacticsPolicy.choose(SwarmRole.FLANK_LEFT, ALL, full, false, 0.5).mode());

        // Two distinct skeletons on one target cross fire from alternate sides.
        UUID low = new UUID(0L, 1L), high = new UUID(0L, 2L);
        // The null and the repeated low id are ignored, leaving two distinct skeletons. The higher
        // id takes side 1 with a multiplier of 1.12.
        SwarmSkeletonTacticsPolicy.Decision cross = SwarmSkeletonTacticsPolicy.choose(
                high, Arrays.asList(low, null, low, high), ALL, full, false, 0.9);
        assertEquals(new SwarmSkeletonTacticsPolicy.Decision(SwarmSkeletonTacticsPolicy.Mode.CROSS_FIRE, 1, 1.12, 2), cross);
        // Against the higher id, the lower one takes side -1.
        assertEquals(-1, SwarmSkeletonTacticsPolicy.preferredSide(low, List.of(high)));
        // Alone on the target a skeleton holds overwatch; at confidence 0.54 with a partner it
        // supports solo.
        assertEquals(SwarmSkeletonTacticsPolicy.Mode.OVERWATCH,
                SwarmSkeletonTacticsPolicy.choose(low, List.of(), ALL, full, false, 0.9).mode());
        assertEquals(SwarmSkeletonTacticsPolicy.Mode.SOLO_SUPPORT,
                SwarmSkeletonTacticsPolicy.choose(low, List.of(high), ALL, full, false, 0.54).mode());

        // A paired pincer needs the plan's gate and two spiders; otherwise melee widens the flank.
        assertEquals(new SwarmSpiderTacticsPolicy.Decision(SwarmSpiderTacticsPolicy.Mode.PAIRED_PINCER, 1.14),
                SwarmSpiderTacticsPolicy.choose(new SwarmLocalComposition(1, 1, 2, 1), full, false, 0.9));
        assertEquals(SwarmSpiderTacticsPolicy.Mode.WIDE_FLANK,
                SwarmSpiderTacticsPolicy.choose(ALL, full, false, 0.9).mode());

        // Creepers stage only in the band (7, 16], seen, at confidence 0.7; a lit fuse wins over all.
        for (double distance : new double[] {7.0, 7.01, 16.0, 16.01}) {
            // 7.0 and 16.01 fall outside the band, while 7.01 and 16.0 fall inside.
            boolean band = distance > 7.0 && distance <= 16.0;
            assertEquals(band ? SwarmCreeperTacticsPolicy.Mode.STAGED_INGRESS : SwarmCreeperTacticsPolicy.Mode.APPROACH,
                    SwarmCreeperTacticsPolicy.choose(full, false, true, 0.7, distance, false).mode());
        }
        // 0.69 is just below the required confidence.
        assertEquals(SwarmCreeperTacticsPolicy.Mode.APPROACH,
                SwarmCreeperTacticsPolicy.choose(full, false, true, 0.69, 10.0, false).mode());
        // An unseen target keeps the plain approach.
        assertEquals(SwarmCreeperTacticsPolicy.Mode.APPROACH,
                SwarmCreeperTacticsPolicy.choose(full, false, false, 0.9, 10.0, false).mode());
        // Search mode overrides staging even inside the band.
        assertEquals(SwarmCreeperTacticsPolicy.Mode.SEARCH,
                SwarmCreeperTacticsPolicy.choose(full, true, true, 0.9, 10.0, false).mode());
        assertEquals(SwarmCreeperTacticsPolicy.Mode.VANILLA_FUSE,
                SwarmCreeperTacticsPolicy.choose(full, true, true, 0.9, 10.0, true).mode());
    }

    @Test
    void hysteresisHoldsANewPatternBeforeSwitching() {
        Frame surround = new Frame(Pattern.SURROUND, new Vec2(1.0, 0.0));
        Frame intercept = new Frame(Pattern.INTERCEPT, new Vec2(0.0, 1.0));
        // With no previous state the first frame is taken at once.
        SwarmTacticalHysteresisPolicy.Result first = SwarmTacticalHysteresisPolicy.update(null, surround, 10L, 20);
        assertTrue(first.switched());
        assertSame(surround, first.frame());

        // A different pattern at tick 100 becomes pending while the active frame stays.
        SwarmTacticalHysteresisPolicy.Result pending = SwarmTacticalHysteresisPolicy.update(first.state(), intercept, 100L, 20);
        assertFalse(pending.switched());
        assertSame(surround, pending.frame());
        // After 19 ticks pending it is short of the hold of 20; at 120 the full 20 have passed and
        // it switches.
        assertFalse(SwarmTacticalHysteresisPolicy.update(pending.state(), intercept, 119L, 20).switched());
        SwarmTacticalHysteresisPolicy.Result held = SwarmTacticalHysteresisPolicy.update(pending.state(), intercept, 120L, 20);
        assertTrue(held.switched());
        assertSame(intercept, held.frame());

        // A clock gone backwards restarts the wait; the active pattern clears what is pending.
        assertEquals(90L, SwarmTacticalHysteresisPolicy.update(pending.state(), intercept, 90L, 20).state().pendingSinceTick());
        Frame turned = new Frame(Pattern.SURROUND, new Vec2(0.0, -1.0));
        // The same pattern in a new direction replaces the active frame without counting as a
        // switch. Long.MIN_VALUE marks that nothing is pending.
        SwarmTacticalHysteresisPolicy.Result refreshed = SwarmTacticalHysteresisPolicy.update(pending.state(), turned, 110L, 20);
        assertEquals(new SwarmTacticalHysteresisPolicy.State(turned, null, Long.MIN_VALUE), refreshed.state());
        assertFalse(refreshed.switched());
        // A hold of 0 switches on the next update.
        assertTrue(SwarmTacticalHysteresisPolicy.update(first.state(), intercept, 11L, 0).switched());
        // No candidate or a negative tick leaves the state as it was.
        assertSame(pending.state(), SwarmTacticalHysteresisPolicy.update(pending.state(), null, 130L, 20).state());
        assertSame(pending.state(), SwarmTacticalHysteresisPolicy.update(pending.state(), intercept, -1L, 20).state());
    }

    @Test
    void creeperStagingPicksTheCloserLessCrowdedSlot() {
        // Target (0,0) and axis (1,0): centre (-4.5,0), slots (-4.5,2) and (-4.5,-2).
        Vec2 self = new Vec2(-10.0, 3.0);
        // The point (-10, 3) is about 5.59 from (-4.5, 2) and 7.43 from (-4.5, -2), so the near
        // slot wins. An ally's 12 raises it to 17.59 and flips the choice, and axes (2, 0) and (1,
        // 0) give the same slots.
        assertAt(-4.5, 2.0, SwarmCreeperTacticsPolicy.stagingWaypoint(self, ORIGIN, new Vec2(2.0, 0.0), null, 0));
        // An ally on the near slot adds (3 - 0) * 4 to it.
        assertAt(-4.5, -2.0, SwarmCreeperTacticsPolicy.stagingWaypoint(self, ORIGIN, new Vec2(1.0, 0.0),
                List.of(new Vec2(-4.5, 2.0)), 0));
        // No axis: the line from self to the target; equal slots split by slot parity.
        Vec2 onAxis = new Vec2(-10.0, 0.0);
        // From (-10, 0) both slots are equally far, so slot 2 takes +z and slot -1 takes -z. A
        // zero axis counts as none.
        assertAt(-4.5, 2.0, SwarmCreeperTacticsPolicy.stagingWaypoint(onAxis, ORIGIN, null, null, 2));
        assertAt(-4.5, -2.0, SwarmCreeperTacticsPolicy.stagingWaypoint(onAxis, ORIGIN, ORIGIN, null, -1));
        // At 7 and at 16.5 blocks from the target no waypoint is given, matching the staging band
        // above.
        assertNull(SwarmCreeperTacticsPolicy.stagingWaypoint(new Vec2(-7.0, 0.0), ORIGIN, null, null, 0));
        assertNull(SwarmCreeperTacticsPolicy.stagingWaypoint(new Vec2(-16.5, 0.0), ORIGIN, null, null, 0));
    }

    @Test
    void supportKeepsItsSideUnlessTheOtherIsDecisivelyLessCrowded() {
        // Distance 3, separation 2 and one peer 0.5 away cost 4.5; a non-finite peer adds nothing.
        assertEquals(4.5, SwarmSupportPositionPolicy.localCost(ORIGIN, new Vec2(3.0, 0.0),
                List.of(new Vec2(3.5, 0.0), new Vec2(Double.NaN, 0.0), new Vec2(9.0, 0.0)), 2.0), 1e-12);
        // The positive side costs 3.0 and the negative 2.5 when there are no peers.
        Vec2 positive = new Vec2(3.0, 0.0), negative = new Vec2(-2.5, 0.0);
        // Staying positive at 3.0 against 2.5 holds with width 0.6 (3.0 <= 3.1), not with 0.4.
        assertEquals(new SwarmSupportPositionPolicy.SupportDecision(1, 3.0, true), SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, positive, negative, null, 1.0, 0.6, 5, 0, true, true, true, true));
        // A previous side of 1 no longer holds with width 0.4, since 3.0 exceeds 2.5 + 0.4 = 2.9.
        assertEquals(-1, SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, positive, negative, null, 1.0, 0.4, 1, 0, true, true, true, true).side());
        // With previous side 0 the cheaper side is taken.
        assertEquals(new SwarmSupportPositionPolicy.SupportDecision(-1, 2.5, true), SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, positive, negative, null, 1.0, 0.6, 0, 0, true, true, true, true));
        // A single open side is taken whatever it costs; none open, or bad sizing, gives side 0.
        assertEquals(1, SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, positive, negative, null, 1.0, 0.6, -1, 0, true, false, true, true).side());
        assertEquals(new SwarmSupportPositionPolicy.SupportDecision(0, Double.POSITIVE_INFINITY, false),
                SwarmSupportPositionPolicy.chooseSupport(ORIGIN, positive, negative, null, 1.0, 0.6, 1, 0,
                        true, true, false, false));
        assertEquals(0, SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, positive, negative, null, 1.0, 0.0, 1, 0, true, true, true, true).side());
        // Equal costs and no previous side: slot parity.
        Vec2 east = new Vec2(2.0, 0.0), west = new Vec2(-2.0, 0.0);
        // East and west cost the same, and with no previous side slot 2 picks 1 and slot -1 picks
        // -1, as in creeper staging.
        assertEquals(1, SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, east, west, null, 1.0, 0.6, 0, 2, true, true, true, true).side());
        assertEquals(-1, SwarmSupportPositionPolicy
                .chooseSupport(ORIGIN, east, west, null, 1.0, 0.6, 0, -1, true, true, true, true).side());
    }

    @Test
    void sightlineSidestepsAndSpidersLeadAndClimb() {
        // Toward (4, 0) gives side (0, 1): left lies 2.5 blocks along +z.
        SwarmSkeletonSightlinePolicy.Candidates pair = SwarmSkeletonSightlinePolicy.propose(ORIGIN, new Vec2(4.0, 0.0));
        assertTrue(pair.valid());
        assertAt(0.0, 2.5, pair.left());
        assertAt(0.0, -2.5, pair.right());
        // With both sides usable, slot 4 picks left and slot -1 picks right. The first flag false
        // leaves only the right, and both false give null.
        assertSame(pair.left(), SwarmSkeletonSightlinePolicy.choose(pair, true, true, 4));
        assertSame(pair.right(), SwarmSkeletonSightlinePolicy.choose(pair, true, true, -1));
        assertSame(pair.right(), SwarmSkeletonSightlinePolicy.choose(pair, false, true, 0));
        assertNull(SwarmSkeletonSightlinePolicy.choose(pair, false, false, 0));
        // A target about 0.71 blocks away gives candidates that choose rejects.
        assertNull(SwarmSkeletonSightlinePolicy.choose(
                SwarmSkeletonSightlinePolicy.propose(ORIGIN, new Vec2(0.5, 0.5)), true, true, 0));

        // Flankers in a surround lead by 30% of the radius, capped at 1.75.
        Frame surround = new Frame(Pattern.SURROUND, new Vec2(0.0, 1.0));
        Vec2 slot = new Vec2(3.0, 0.0);
        // The lead is 0.3 * 4 = 1.2 along the frame's direction (0, 1); 0.3 * 8 = 2.4 is cut to
        // 1.75.
        assertAt(3.0, 1.2, SwarmSpiderTacticsPolicy.refineDestination(surround, slot, SwarmRole.FLANK_LEFT, 4.0));
        assertAt(3.0, 1.75, SwarmSpiderTacticsPolicy.refineDestination(surround, slot, SwarmRole.FLANK_RIGHT, 8.0));
        // Chasers, and any role under an intercept frame, get the very same slot object back.
        assertSame(slot, SwarmSpiderTacticsPolicy.refineDestination(surround, slot, SwarmRole.CHASER, 4.0));
        assertSame(slot, SwarmSpiderTacticsPolicy.refineDestination(
                new Frame(Pattern.INTERCEPT, new Vec2(0.0, 1.0)), slot, SwarmRole.FLANK_LEFT, 4.0));

        // Spiders climb walls of 2 to 5 blocks, with headroom, toward a target no lower than -0.5.
        for (int height = 1; height <= 6; height++) {
            // Heights 1 and 6 fall outside 2 to 5.
            assertEquals(height >= 2 && height <= 5,
                    SwarmSpiderTerrainPolicy.preferNativeClimb(true, true, true, height, true, -0.5));
        }
        // A target 0.6 below is too low, and the fifth flag false refuses the climb at any target
        // height.
        assertFalse(SwarmSpiderTerrainPolicy.preferNativeClimb(true, true, true, 3, true, -0.6));
        assertFalse(SwarmSpiderTerrainPolicy.preferNativeClimb(true, true, true, 3, false, 0.0));
    }
}
