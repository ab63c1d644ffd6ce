/*
 * Checks the navigation helpers, starting with a memory of failed routes counted over a sliding
 * window with avoidance thresholds, pruning and a least-recently-used cap. It also covers the
 * per-level registry read through species profiles, and the policies deciding when a navigation
 * episode resets or a recovery plan is stale. The rest covers search-plan shifts toward less
 * covered sectors and a per-target trail field whose marked strength decays, caps and is
 * forgotten. Each helper gets hand-picked ticks and positions, and its counts, flags or plans are
 * compared exactly.
 */
package dev.mivebex.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmBehaviorMode;
import dev.mivebex.algorithm.SwarmCombatPlanner.Vec2;
import dev.mivebex.algorithm.SwarmSearchTrailField.Position;

import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class SwarmNavigationTest {
    /**
     * Shared target id for the trail-field marks.
     */
    private static final UUID TARGET = new UUID(3L, 3L);

    @Test
    void routeFailuresCountWithinTheWindowAndCoolDown() {
        SwarmRouteFailureMemory memory = new SwarmRouteFailureMemory();
        // Reports at ticks 0, 50 and 200 give counts 1, 2, 1; a second report in one tick counts once.
        int[] counts = new int[3];
        long[] ticks = {0L, 50L, 200L};
        for (int i = 0; i < 3; i++) {
            memory.reportFailure(7L, ticks[i]);
            memory.reportFailure(7L, ticks[i]);
            counts[i] = memory.failureCount(7L, ticks[i]);
            if (i == 1) {
                // With two failures counted at tick 50, avoidance needs the threshold of 2 and a
                // last failure under 40 ticks old. Tick 89 is 39 ticks on and avoids, tick 90 does
                // not, and a threshold of 3 is not met.
                assertTrue(memory.shouldAvoid(7L, 89L, 2, 40L));
                assertFalse(memory.shouldAvoid(7L, 90L, 2, 40L));
                assertFalse(memory.shouldAvoid(7L, 60L, 3, 40L));
            }
        }
        // At tick 200 the failures at 0 and 50 lie outside the window, so only the new one counts.
        assertEquals("[1, 2, 1]", java.util.Arrays.toString(counts));
        // Success forgets the position; evidence older than 240 ticks is pruned.
        memory.reportFailure(7L, 210L);
        // Success removes the position even though its failure is still fresh.
        memory.reportSuccess(7L);
        assertEquals(0, memory.failureCount(7L, 210L));
        memory.reportFailure(8L, 210L);
        // size takes the current tick and prunes first. The failure at 210 is 240 ticks old at 450
        // and still counted, but 241 ticks old at 451 and gone.
        assertEquals(1, memory.size(450L));
        assertEquals(0, memory.size(451L));

        // Past the cap the least recently used position goes; reading one refreshes it.
        SwarmRouteFailureMemory full = new SwarmRouteFailureMemory();
        // Fills the memory with MAX_ENTRIES positions, all at the same tick.
        for (long key = 0; key < SwarmRouteFailureMemory.MAX_ENTRIES; key++) full.reportFailure(key, 1L);
        // Reading key 0 marks it recently used, leaving key 1 as the least recently used.
        full.failureCount(0L, 1L);
        // One more position pushes the memory past its cap and evicts key 1.
        full.reportFailure(-1L, 1L);
        assertEquals(1, full.failureCount(0L, 1L));
        assertEquals(0, full.failureCount(1L, 1L));
        assertEquals(SwarmRouteFailureMemory.MAX_ENTRIES, full.size(1L));
    }

    @Test
    void registryKeepsLevelsApartAndSpeciesProfilesSetTheBar() {
        // Two servers give two separate levels, so failures in one are invisible in the other.
        ServerLevel level = new MinecraftServer(null).overworld();
        ServerLevel other = new MinecraftServer(null).overworld();
        BlockPos pos = new BlockPos(4, 64, -9);
        SwarmRouteFailureRegistry.reportFailure(level, pos, 0L);
        SwarmRouteFailureRegistry.reportFailure(level, pos, 10L);
        // Two failures are enough for a spider, not for a creeper, and never count in another level.
        SwarmSpeciesNavigationPolicy.Profile spider = SwarmSpeciesNavigationPolicy.profile(SwarmAgentArchetype.FLANKER);
        SwarmSpeciesNavigationPolicy.Profile creeper = SwarmSpeciesNavigationPolicy.profile(SwarmAgentArchetype.BREACHER);
        // The same two failures, at ticks 0 and 10, meet the FLANKER profile's threshold and
        // memory but not the BREACHER's.
        assertTrue(SwarmRouteFailureRegistry.shouldAvoid(level, pos, 50L,
                spider.repeatedFailureThreshold(), spider.failureMemoryTicks()));
        assertFalse(SwarmRouteFailureRegistry.shouldAvoid(level, pos, 50L,
                creeper.repeatedFailureThreshold(), creeper.failureMemoryTicks()));
        // Even a threshold of 1 finds nothing in the other level.
        assertFalse(SwarmRouteFailureRegistry.shouldAvoid(other, pos, 50L, 1, 100L));
        assertEquals(0, SwarmRouteFailureRegistry.size(other, 50L));
        SwarmRouteFailureRegistry.reportSuccess(level, pos);
        assertFalse(SwarmRouteFailureRegistry.shouldAvoid(level, pos, 50L, 1, 100L));
        // A null archetype falls back to the ASSAULT profile.
        assertEquals(SwarmSpeciesNavigationPolicy.profile(SwarmAgentArchetype.ASSAULT),
                SwarmSpeciesNavigationPolicy.profile(null));
    }

    @Test
    void episodeResetsOnlyOnRealChangesAndProbesOnlyOpenDirections() {
        UUID a = new UUID(0L, 1L), b = new UUID(0L, 2L);
        // With the leading flag false nothing counts as a change. Otherwise a different target, or
        // the same target in another mode, is a change, and two null targets in the same mode are
        // not.
        assertFalse(SwarmNavigationEpisodePolicy.changed(false, a, SwarmBehaviorMode.ENGAGE, b, SwarmBehaviorMode.SEARCH));
        assertFalse(SwarmNavigationEpisodePolicy.changed(true, null, SwarmBehaviorMode.ENGAGE, null, SwarmBehaviorMode.ENGAGE));
        assertTrue(SwarmNavigationEpisodePolicy.changed(true, a, SwarmBehaviorMode.ENGAGE, b, SwarmBehaviorMode.ENGAGE));
        assertTrue(SwarmNavigationEpisodePolicy.changed(true, a, SwarmBehaviorMode.ENGAGE, a, SwarmBehaviorMode.SEARCH));
        // A shift of (4, 5) is about 6.4 > 6 blocks: the plan is stale, but only when engaging in sight.
        assertTrue(SwarmNavigationEpisodePolicy.abandonStaleRecovery(true, true, SwarmBehaviorMode.ENGAGE, 0, 0, 4, 5));
        // A shift of exactly 6 is not beyond the limit, so the comparison is strict. The search
        // mode, the cleared second flag and a NaN coordinate each keep the plan.
        assertFalse(SwarmNavigationEpisodePolicy.abandonStaleRecovery(true, true, SwarmBehaviorMode.ENGAGE, 0, 0, 6, 0));
        assertFalse(SwarmNavigationEpisodePolicy.abandonStaleRecovery(true, false, SwarmBehaviorMode.ENGAGE, 0, 0, 4, 5));
        assertFalse(SwarmNavigationEpisodePolicy.abandonStaleRecovery(true, true, SwarmBehaviorMode.SEARCH, 0, 0, 4, 5));
        assertFalse(SwarmNavigationEpisodePolicy.abandonStaleRecovery(true, true, SwarmBehaviorMode.ENGAGE, 0, 0, Double.NaN, 5));

        // The expected query counts are 2 for one set entry with the flag set, and 0 when nothing
        // is set.
        assertEquals(2, SwarmPathProbePolicy.requiredQueries(new boolean[] {true, false, false}, true));
        assertEquals(0, SwarmPathProbePolicy.requiredQueries(new boolean[] {false, false}, false));
    }

    @Test
    void coverageShiftsTheSearchOnlyForADecisiveGain() {
        // The search starts from the origin. In the plan, 8.0 is the radius and the last value,
        // 0.4, is the steering magnitude.
        Vec2 lastKnown = new Vec2(0.0, 0.0);
        // Anchor (8, 0) at angle 0; the destination sits (1, 1) off it.
        SwarmSearchPlanner.SearchPlan plan = new SwarmSearchPlanner.SearchPlan(
                new Vec2(9.0, 1.0), 8.0, 0.0, 0.1, 0.2, 0.3, 0.4);
        // An original of 0.60 and two-step sectors of 0.20 score 0.36: a gain of 0.24, accepted.
        ToDoubleFunction<Vec2> twoStepsClear = sectors(Map.of(-2, 0.2, 2, 0.2));
        // Both scores here fit the sector's coverage plus 0.08 per sector step: 0.2 + 2 * 0.08 =
        // 0.36 and 0.5 + 0.08 = 0.58. Sectors +2 and -2 tie, and the third argument 0 picks +2.
        SwarmSearchCoveragePolicy.Adjustment even = SwarmSearchCoveragePolicy.adjust(plan, lastKnown, 0, twoStepsClear, true);
        assertEquals(2, even.sectorShift());
        assertEquals(0.6, even.originalCoverage(), 1e-12);
        assertEquals(0.2, even.selectedCoverage(), 1e-12);
        // Two sectors of 30 degrees turn the anchor by 60 degrees, pi / 3.
        assertEquals(Math.PI / 3.0, even.plan().angleRadians(), 1e-12);
        // The destination moves with the anchor, to (4, 6.93) + (1, 1).
        assertEquals(5.0, even.plan().destination().x(), 1e-9);
        assertEquals(1.0 + 8.0 * Math.sin(Math.PI / 3.0), even.plan().destination().z(), 1e-9);
        // The steering magnitude carries over unchanged.
        assertEquals(0.4, even.plan().steeringMagnitude());
        // With the third argument 1 the same tie goes to -2.
        assertEquals(-2, SwarmSearchCoveragePolicy.adjust(plan, lastKnown, 1, twoStepsClear, true).sectorShift());

        // A one-step drop to 0.50 scores 0.58 and gains only 0.02; a lightly covered sector stays.
        SwarmSearchCoveragePolicy.Adjustment slight =
                SwarmSearchCoveragePolicy.adjust(plan, lastKnown, 0, sectors(Map.of(1, 0.5, -1, 0.5)), true);
        // A gain of 0.02 is too small, so the very same plan object comes back.
        assertEquals(0, slight.sectorShift());
        assertSame(plan, slight.plan());
        SwarmSearchCoveragePolicy.Adjustment light =
                SwarmSearchCoveragePolicy.adjust(plan, lastKnown, 0, sectors(Map.of(0, 0.3, 2, 0.0)), true);
        // The original sector's 0.3 counts as lightly covered, so the plan stays even though
        // sector 2 is empty.
        assertEquals(new SwarmSearchCoveragePolicy.Adjustment(plan, 0, 0.3, 0.3), light);
        // With the last flag false the plan is left as is and both coverages read 0.0.
        assertEquals(new SwarmSearchCoveragePolicy.Adjustment(plan, 0, 0.0, 0.0),
                SwarmSearchCoveragePolicy.adjust(plan, lastKnown, 0, twoStepsClear, false));
    }

    /** Coverage by 30-degree sector around the origin, 0.6 where not given. */
    private static ToDoubleFunction<Vec2> sectors(Map<Integer, Double> bySector) {
        // Rounds the point's angle around the origin to a multiple of 30 degrees and looks up that
        // sector.
        return point -> bySector.getOrDefault((int) Math.round(Math.atan2(point.z(), point.x()) / (Math.PI / 6.0)), 0.6);
    }

    @Test
    void trailFieldDecaysCapsAndForgets() {
        SwarmSearchTrailField field = new SwarmSearchTrailField();
        Position center = new Position(0, 0, 0);
        // A strength of 2.0 left for 720 ticks decays to 0.5; a cell spans 4 x 8 x 4 blocks.
        field.mark(TARGET, center, 0L);
        // Two marks at one tick give strength 2.0; after 720 ticks a quarter of that is left.
        field.mark(TARGET, center, 0L);
        // The point (3, 7, 3) shares the origin's cell, while (0, 8, 0) starts the cell above.
        assertEquals(0.5, field.coverage(TARGET, new Position(3, 7, 3), 720L), 1e-12);
        assertEquals(0.0, field.coverage(TARGET, new Position(0, 8, 0), 720L));
        // Another target keeps its own trail.
        assertEquals(0.0, field.coverage(new UUID(9L, 9L), center, 720L));
        // A mark older than the cell's last one is refused.
        assertTrue(field.mark(TARGET, center, 800L));
        // The older mark returns false and leaves the cell as marked at 800.
        assertFalse(field.mark(TARGET, center, 750L));

        // A center of 1.0 with four neighbours at 2.0 gives 1.0 + 0.18 * 8 = 2.44.
        SwarmSearchTrailField ring = new SwarmSearchTrailField();
        ring.mark(TARGET, center, 0L);
        // The point (-1, 0, 0) lands in the cell west of the origin, since the origin's cell
        // starts at x = 0. Each of the four neighbours is marked up to 2.0.
        for (Position next : new Position[] {new Position(4, 0, 0), new Position(-1, 0, 0),
                new Position(0, 0, 4), new Position(0, 0, -4)}) {
            ring.mark(TARGET, next, 0L);
            ring.mark(TARGET, next, 0L);
        }
        assertEquals(2.44, ring.coverage(TARGET, center, 0L), 1e-12);

        // Strength caps at 4.0, and even that is forgotten 2400 ticks after its last mark.
        SwarmSearchTrailField old = new SwarmSearchTrailField();
        // The fifth mark would make 5.0, but strength stops at 4.0.
        for (int i = 0; i < 5; i++) old.mark(TARGET, center, 0L);
        assertEquals(4.0, old.coverage(TARGET, center, 0L));
        // Just before forgetting, the decayed value still exceeds 0.025.
        assertTrue(old.coverage(TARGET, center, 2399L) > 0.025);
        assertEquals(0.0, old.coverage(TARGET, center, 2400L));

        // A full field evicts its weakest cell for a new one.
        SwarmSearchTrailField crowded = new SwarmSearchTrailField();
        // The cell at -100 is marked at tick 0 and has decayed by tick 10, when MAX_CELLS fresher
        // cells arrive. The last of them forces out this weakest one.
        crowded.mark(TARGET, new Position(-100, 0, 0), 0L);
        for (int i = 1; i <= SwarmSearchTrailField.MAX_CELLS; i++) crowded.mark(TARGET, new Position(i * 100, 0, 0), 10L);
        assertEquals(SwarmSearchTrailField.MAX_CELLS, crowded.size(10L));
        assertEquals(0.0, crowded.coverage(TARGET, new Position(-100, 0, 0), 10L));
        // A surviving cell marked once at tick 10 reads 1.0.
        assertEquals(1.0, crowded.coverage(TARGET, new Position(100, 0, 0), 10L));
    }
}
