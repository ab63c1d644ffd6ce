/*
 * Pins the colony policies that do not touch the game to exact results on integer cells and plain
 * numbers, so each assertion is also a worked example. The alarm and population ledgers keep state
 * across calls within one test; they show that newer reports win, that stale or future entries are
 * dropped on read, and that roots with no entries left are removed. The other classes are single
 * calls: alert mode changes, expansion cell choice, growth gates, face-connected layout scans, a
 * budgeted incremental index, mission choice with a switching cost, trail decay, rally range and
 * root election. Out-of-range arguments are checked by expecting IllegalArgumentException, and
 * overflowing totals by ArithmeticException.
 */
package dev.mivebex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.colony.ColonyAlertPolicy.Mode;
import dev.mivebex.colony.ColonyAlertPolicy.Observation;
import dev.mivebex.colony.ConnectedColonyLayout.Cell;
import dev.mivebex.colony.MonsterColonyPolicy.Capabilities;
import dev.mivebex.colony.MonsterColonyPolicy.Mission;
import dev.mivebex.colony.MonsterColonyPolicy.Signals;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The platform-free colony policies: ledgers, modes, layout scans, growth and mission choice. */
class ColonyPoliciesTest {
    /**
     * The origin cell, used as the start of scans and as a member of most sets.
     */
    private static final Cell O = new Cell(0, 0, 0);

    @Test
    void alarmLedgerKeepsNewestReportAndLapsesAfterHold() {
        ColonyAlarmLedger ledger = new ColonyAlarmLedger();
        ledger.report(1L, 100L);
        ledger.report(1L, 100L, 77L); // same tick: the position annotates the bare report
        ledger.report(1L, 100L, 88L); // an annotated report is not replaced on the same tick
        ledger.report(1L, 90L, 55L);  // older: ignored
        // At tick 139 the report from tick 100 is still within the hold of 40 and keeps position
        // 77; at 140 it has lapsed and the root is dropped.
        assertEquals(OptionalLong.of(77L), ledger.witnessPosition(1L, 139L, 40L));
        assertFalse(ledger.active(1L, 140L, 40L));
        assertEquals(0, ledger.trackedRoots());
        ledger.report(2L, 100L, 5L);
        ledger.report(2L, 101L); // a newer bare report drops the witness
        assertEquals(OptionalLong.empty(), ledger.witnessPosition(2L, 101L, 40L));
        // The newest stamp is 101, later than now (100), so the entry is discarded and root 2 is
        // removed.
        assertFalse(ledger.active(2L, 100L, 40L)); // stamped after now: dropped
        assertEquals(0, ledger.trackedRoots());
        // A negative tick is rejected, and so is a hold of 0.
        assertThrows(IllegalArgumentException.class, () -> ledger.report(3L, -1L));
        assertThrows(IllegalArgumentException.class, () -> ledger.active(3L, 0L, 0L));
    }

    @Test
    void alertModesEscalateOnTriggersAndRecoverOnlyAfterQuiet() {
        // quiet has only the last field set (10), ally only the third flag, memory only the fifth
        // flag.
        Observation quiet = new Observation(false, false, false, false, false, 10);
        Observation ally = new Observation(false, false, true, false, false, 0);
        Observation memory = new Observation(false, false, false, false, true, 0);
        // Either of the first two flags, or the third and fourth together, moves any mode straight
        // to COMBAT.
        assertEquals(Mode.COMBAT, ColonyAlertPolicy.next(Mode.RECOVER, new Observation(true, false, false, false, false, 0), 20));
        assertEquals(Mode.COMBAT, ColonyAlertPolicy.next(Mode.SEARCH, new Observation(false, true, false, false, false, 0), 20));
        assertEquals(Mode.COMBAT, ColonyAlertPolicy.next(Mode.WORK, new Observation(false, false, true, true, false, 0), 20));
        // The ally flag alone depends on the current mode: RECOVER goes to MOBILIZING, but COMBAT
        // falls back to RECOVER.
        assertEquals(Mode.MOBILIZING, ColonyAlertPolicy.next(Mode.RECOVER, ally, 20));
        assertEquals(Mode.RECOVER, ColonyAlertPolicy.next(Mode.COMBAT, ally, 20));
        // The memory flag turns MOBILIZING into SEARCH but leaves WORK as it is.
        assertEquals(Mode.SEARCH, ColonyAlertPolicy.next(Mode.MOBILIZING, memory, 20));
        assertEquals(Mode.RECOVER, ColonyAlertPolicy.next(Mode.SEARCH, quiet, 20));
        // Recovery ends only when the quiet count reaches the threshold: 10 of 11 stays in
        // RECOVER, 10 of 10 returns to WORK.
        assertEquals(Mode.RECOVER, ColonyAlertPolicy.next(Mode.RECOVER, quiet, 11));
        assertEquals(Mode.WORK, ColonyAlertPolicy.next(Mode.RECOVER, quiet, 10));
        assertEquals(Mode.WORK, ColonyAlertPolicy.next(Mode.WORK, memory, 1));
        assertTrue(ColonyAlertPolicy.suspendsColonyJobs(Mode.RECOVER));
        assertFalse(ColonyAlertPolicy.suspendsColonyJobs(Mode.WORK));
        // A threshold of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> ColonyAlertPolicy.next(Mode.WORK, quiet, 0));
    }

    @Test
    void expansionPlannerScoresTouchesAndKeepsOnlyTheSeededSubset() {
        // (0,0,0) touches three sampled cells (30, +4 horizontal); (1,1,0) touches two (24).
        Set<Cell> sample = Set.of(new Cell(1, 0, 0), new Cell(-1, 0, 0), new Cell(0, 1, 0));
        assertEquals(Optional.of(O), ColonyExpansionPlanner.choose(sample, c -> true,
                ColonyExpansionPlanner.Shape.HORIZONTAL, 7L, 64));
        // With the origin and negative x filtered out, (1,1,0) scores highest among what remains.
        assertEquals(Optional.of(new Cell(1, 1, 0)), ColonyExpansionPlanner.choose(sample,
                c -> !c.equals(O) && c.x() >= 0, ColonyExpansionPlanner.Shape.HORIZONTAL, 7L, 64));
        // A lone cell: the horizontal bonus picks a neighbour at the same height.
        assertEquals(0, ColonyExpansionPlanner.choose(Set.of(O), c -> true,
                ColonyExpansionPlanner.Shape.HORIZONTAL, 5L, 6).orElseThrow().y());
        // Rejected cells of the kept subset are not replaced by cells beyond the limit.
        Cell first = ColonyExpansionPlanner.choose(Set.of(O), c -> true, ColonyExpansionPlanner.Shape.COMPACT, 3L, 1).orElseThrow();
        assertEquals(Optional.empty(), ColonyExpansionPlanner.choose(Set.of(O), c -> !c.equals(first),
                ColonyExpansionPlanner.Shape.COMPACT, 3L, 1));
        // An empty sample gives empty.
        assertEquals(Optional.empty(), ColonyExpansionPlanner.choose(Set.of(), c -> true, ColonyExpansionPlanner.Shape.COMPACT, 0L, 1));
        // 2049 cells are over the accepted size, and a limit of 0 is rejected.
        Set<Cell> huge = IntStream.range(0, 2049).mapToObj(i -> new Cell(i, 0, 0)).collect(Collectors.toSet());
        assertThrows(IllegalArgumentException.class, () -> ColonyExpansionPlanner.choose(huge, c -> true,
                ColonyExpansionPlanner.Shape.COMPACT, 0L, 1));
        assertThrows(IllegalArgumentException.class, () -> ColonyExpansionPlanner.choose(Set.of(O), c -> true,
                ColonyExpansionPlanner.Shape.COMPACT, 0L, 0));
    }

    @Test
    void growthNeedsFullColonyExactlyFullStorageSiteAndRoom() {
        // Passing with 4 of 4 members, storage 10 of 10, 1 site and 0 of 2 extensions, and a
        // required amount of 10.
        assertTrue(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(4, 4, 10, 10, 1, 0, 2), 10));
        // A member count above the minimum is still accepted, and so is 1 extension of 2.
        assertTrue(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(5, 4, 10, 10, 1, 1, 2), 1));
        // Each failing case changes one field: too few members, storage one short of full, a
        // requirement above the stored 10, no site, or extensions used up.
        assertFalse(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(3, 4, 10, 10, 1, 0, 2), 1));
        assertFalse(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(4, 4, 9, 10, 1, 0, 2), 1));
        assertFalse(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(4, 4, 10, 10, 1, 0, 2), 11));
        assertFalse(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(4, 4, 10, 10, 0, 0, 2), 1));
        assertFalse(ColonyGrowthPolicy.canExpand(new ColonyGrowthPolicy.State(4, 4, 10, 10, 1, 2, 2), 1));
        // Storage above its maximum is an invalid State.
        assertThrows(IllegalArgumentException.class, () -> new ColonyGrowthPolicy.State(4, 4, 11, 10, 1, 0, 2));
        // MAX_VALUE - 2 plus 2 lands exactly on MAX_VALUE; one more overflows and is rejected.
        assertEquals(Integer.MAX_VALUE, ColonyGrowthPolicy.capacityAfterExtension(Integer.MAX_VALUE - 2, 2));
        assertThrows(IllegalArgumentException.class, () -> ColonyGrowthPolicy.capacityAfterExtension(Integer.MAX_VALUE - 1, 2));
    }

    @Test
    void layoutScanJoinsFacesOnlyAndRefusesOversizedColonies() {
        Set<Cell> blocks = Set.of(O, new Cell(1, 0, 0), new Cell(1, 1, 0), new Cell(2, 2, 0));
        // Three joined cells at 4 each give a capacity of 12.
        ConnectedColonyLayout.Colony colony = ConnectedColonyLayout.scan(O, blocks::contains, 10, 4);
        assertEquals(Set.of(O, new Cell(1, 0, 0), new Cell(1, 1, 0)), colony.cells()); // the edge contact stays out
        assertEquals(12, colony.capacity());
        // A start that is not a colony block gives an empty colony with capacity 0.
        assertEquals(new ConnectedColonyLayout.Colony(Set.of(), 0),
                ConnectedColonyLayout.scan(new Cell(5, 5, 5), blocks::contains, 4096, 524287));
        // The third argument, 2, is exceeded by the three connected cells, which throws
        // IllegalStateException; 524288 in the last argument is rejected before scanning, while
        // 524287 is accepted.
        assertThrows(IllegalStateException.class, () -> ConnectedColonyLayout.scan(O, blocks::contains, 2, 1));
        assertThrows(IllegalArgumentException.class, () -> ConnectedColonyLayout.scan(O, blocks::contains, 4096, 524288));
        // Lowest y first, then x, then z.
        assertEquals(Optional.of(new Cell(0, -1, 0)), ConnectedColonyLayout.nextExtension(colony, c -> true));
        // With cells below y 0 rejected, the lowest remaining free neighbour in x order is
        // (-1,0,0).
        assertEquals(Optional.of(new Cell(-1, 0, 0)), ConnectedColonyLayout.nextExtension(colony, c -> c.y() >= 0));
        // An empty colony has no neighbour cells, so there is no extension.
        assertEquals(Optional.empty(), ConnectedColonyLayout.nextExtension(new ConnectedColonyLayout.Colony(Set.of(), 0), c -> true));
    }

    @Test
    void incrementalIndexSpendsBudgetOnFreshCellsAndParksUnloadedOnes() {
        Set<Cell> blocks = Set.of(O, new Cell(1, 0, 0), new Cell(2, 0, 0));
        IncrementalColonyIndex index = new IncrementalColonyIndex(O);
        // A new index has not scanned anything, so it is not complete.
        assertFalse(index.completeForLoadedRegion());
        // The origin, then (1,0,0) and (-1,0,0); the cell at x = 2 is not loaded yet.
        assertEquals(3, index.step(3, c -> c.x() < 2, blocks::contains));
        // Only the origin and (1,0,0) are colony blocks, so two are known.
        assertEquals(2, index.knownBlocks());
        assertFalse(index.completeForLoadedRegion());
        // Four origin neighbours and five of (1,0,0) remain; the origin is not tested twice.
        assertEquals(9, index.step(100, c -> c.x() < 2, blocks::contains));
        assertTrue(index.completeForLoadedRegion());
        assertTrue(index.hasDeferredFrontier());
        // The unloaded cell stays parked, so a step with full budget tests nothing until
        // retryDeferred.
        assertEquals(0, index.step(100, c -> true, blocks::contains)); // parked until retried
        index.retryDeferred();
        // The retried cell (2,0,0) is tested, then its five neighbours other than (1,0,0): 1 + 5 =
        // 6.
        assertEquals(6, index.step(100, c -> true, blocks::contains));
        assertEquals(3, index.knownBlocks());
        // Three known blocks at 4 each give 12; Long.MAX_VALUE per block overflows and throws.
        assertEquals(12L, index.capacity(4));
        assertFalse(index.hasDeferredFrontier());
        assertThrows(ArithmeticException.class, () -> index.capacity(Long.MAX_VALUE));
        // reset clears the known blocks and completion, and a budget of 0 is rejected.
        index.reset(O);
        assertFalse(index.completeForLoadedRegion());
        assertEquals(0, index.knownBlocks());
        assertThrows(IllegalArgumentException.class, () -> index.step(0, c -> true, blocks::contains));
    }

    @Test
    void missionSelectionResistsSwitchingByItsCost() {
        // PATROL at 0.20 against DEFEND at 0.28 with cost 0.10 stays PATROL.
        Signals threat = new Signals(0.28, 0, 0, 0, 0);
        // The capability set to 0.2 is all that PATROL scores here.
        Capabilities mob = new Capabilities(1.0, 0, 0, 0.2);
        assertEquals(0.20, MonsterColonyPolicy.score(Mission.PATROL, threat, mob), 1e-9);
        assertEquals(0.28, MonsterColonyPolicy.score(Mission.DEFEND, threat, mob), 1e-9);
        assertEquals(Mission.PATROL, MonsterColonyPolicy.select(threat, mob, Mission.PATROL, 0.10));
        // The gap is 0.28 - 0.20 = 0.08; a cost of 0.10 keeps PATROL, 0.05 lets DEFEND win.
        assertEquals(Mission.DEFEND, MonsterColonyPolicy.select(threat, mob, Mission.PATROL, 0.05));
        assertEquals(Mission.DEFEND, MonsterColonyPolicy.select(threat, mob, Mission.DEFEND, 0.0));
        Signals none = new Signals(0, 0, 0, 0, 0);
        // With every signal and capability at zero, PATROL wins even against the current EXPAND.
        assertEquals(Mission.PATROL, MonsterColonyPolicy.select(none, new Capabilities(0, 0, 0, 0), Mission.EXPAND, 0.0));
        Signals worst = new Signals(1, 0, 0, 0, 1);
        // The fullest first and last signals drive EXPAND down to -1.0, while DEFEND still scores
        // 0.30.
        assertEquals(-1.0, MonsterColonyPolicy.score(Mission.EXPAND, worst, new Capabilities(0, 0, 0, 1)), 1e-9);
        assertEquals(0.30, MonsterColonyPolicy.score(Mission.DEFEND, worst, new Capabilities(0, 0, 0, 0)), 1e-9);
        // A signal above 1 is rejected, and so is a NaN switching cost.
        assertThrows(IllegalArgumentException.class, () -> new Signals(1.5, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> MonsterColonyPolicy.select(none, mob, Mission.PATROL, Double.NaN));
    }

    @Test
    void trailDecaysReinforcesAndRanksRoutes() {
        // 200 is twice 100, and 0.8 halves twice to 0.2.
        assertEquals(0.2, MonsterTrailPolicy.decay(0.8, 200, 100), 1e-12);
        // Both results match 0.2 + 0.5 x (cap - 0.2): 0.6 with cap 1.0, 0.35 with cap 0.5.
        assertEquals(0.6, MonsterTrailPolicy.reinforce(0.2, 0.5, 1.0), 1e-12);
        assertEquals(0.35, MonsterTrailPolicy.reinforce(0.2, 0.5, 0.5), 1e-12);
        // Even with no gain, a strength above the cap is lowered to the cap.
        assertEquals(0.5, MonsterTrailPolicy.reinforce(0.9, 0.0, 0.5), 1e-12); // capped
        // A route with nothing in its first input and the other three at 1 scores -1.5; only the
        // first input at 1 scores 1.0.
        assertEquals(-1.5, MonsterTrailPolicy.routeUtility(0, 1, 1, 1), 1e-12);
        assertEquals(1.0, MonsterTrailPolicy.routeUtility(1, 0, 0, 0), 1e-12);
        // A zero half-life and a zero cap are rejected.
        assertThrows(IllegalArgumentException.class, () -> MonsterTrailPolicy.decay(0.5, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> MonsterTrailPolicy.reinforce(0.5, 0.5, 0));
    }

    @Test
    void rallyAdmitsTwoThirdsWithinRingOnly() {
        UUID answers = new UUID(0, 1); // hash bucket 1
        // The distance is squared: 49 and 1600 are both inside the ring, so both ends count.
        assertTrue(ColonyRallyPolicy.mayRally(answers, true, true, true, 49.0));
        assertTrue(ColonyRallyPolicy.mayRally(answers, true, true, true, 1600.0));
        assertFalse(ColonyRallyPolicy.mayRally(new UUID(0, 3), true, true, true, 100.0)); // bucket 0
        // Just inside 49 or just past 1600 fails, as does NaN.
        assertFalse(ColonyRallyPolicy.mayRally(answers, true, true, true, 48.9));
        assertFalse(ColonyRallyPolicy.mayRally(answers, true, true, true, 1600.1));
        assertFalse(ColonyRallyPolicy.mayRally(answers, true, true, true, Double.NaN));
        // All three flags must be true.
        assertFalse(ColonyRallyPolicy.mayRally(answers, false, true, true, 100.0));
        assertFalse(ColonyRallyPolicy.mayRally(answers, true, false, true, 100.0));
        assertFalse(ColonyRallyPolicy.mayRally(answers, true, true, false, 100.0));
    }

    @Test
    void rootElectionNeedsExactlyOneActiveCore() {
        List<ColonyRootPolicy.Core> five = List.of(
                new ColonyRootPolicy.Core(new Cell(0, 0, 0), false, 0), new ColonyRootPolicy.Core(new Cell(1, 0, 0), false, 0),
                new ColonyRootPolicy.Core(new Cell(2, 0, 0), true, 3), new ColonyRootPolicy.Core(new Cell(3, 0, 0), false, 0),
                new ColonyRootPolicy.Core(new Cell(4, 0, 0), false, 0));
        // The only active core wins among five cores, with no conflict.
        assertEquals(new ColonyRootPolicy.Election(new Cell(2, 0, 0), 4, false), ColonyRootPolicy.elect(five));
        ColonyRootPolicy.Election conflict = new ColonyRootPolicy.Election(null, 0, true);
        // No active core, or two active cores, gives the conflict result with a null root.
        assertEquals(conflict, ColonyRootPolicy.elect(List.of(new ColonyRootPolicy.Core(O, false, 0))));
        assertEquals(conflict, ColonyRootPolicy.elect(List.of(
                new ColonyRootPolicy.Core(O, true, 0), new ColonyRootPolicy.Core(new Cell(1, 0, 0), true, 0))));
        // An empty list is rejected rather than treated as a conflict.
        assertThrows(IllegalArgumentException.class, () -> ColonyRootPolicy.elect(List.of()));
        // 8 + 3 x 4 = 20; a product that overflows long throws instead of wrapping.
        assertEquals(20L, ColonyRootPolicy.totalCapacity(8, 3, 4));
        assertThrows(ArithmeticException.class, () -> ColonyRootPolicy.totalCapacity(1, Long.MAX_VALUE, 2));
    }

    @Test
    void populationLedgerCountsEachMemberOnceWithinExpiry() {
        ColonyPopulationLedger ledger = new ColonyPopulationLedger();
        // Each member is tracked per root, so the same UUID under root 2 is a separate sighting.
        UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3);
        ledger.observe(1L, a, 601L);
        ledger.observe(1L, a, 500L); // a late, older report never rolls the sighting back
        ledger.observe(1L, b, 600L);
        ledger.observe(1L, c, 1001L);
        ledger.observe(2L, a, 0L);
        // Roots 1 and 2 both hold sightings.
        assertEquals(2, ledger.trackedRoots());
        // With now 1000 and expiry 400, 600 is removed and 601 kept; the future sighting is dropped.
        assertEquals(1, ledger.count(1L, 1000L, 400L));
        // At tick 1001 the sighting from 601 has also reached the 400 expiry, so root 1 is empty.
        assertEquals(0, ledger.count(1L, 1001L, 400L));
        // Root 1 is dropped once it has no sightings.
        assertEquals(1, ledger.trackedRoots());
        // Root 2's sighting at tick 0 has expired, which leaves no roots.
        assertEquals(0, ledger.count(2L, 1000L, 400L));
        assertEquals(0, ledger.trackedRoots());
        // A negative tick is rejected.
        assertThrows(IllegalArgumentException.class, () -> ledger.observe(1L, a, -1L));
    }
}
