/*
 * Drives the local task auction and the experience policy through their public static entry
 * points. Each test builds a group of Member records with the helper, passes a per-task demand
 * function to allocate, and checks the Result by member id, its assigned and candidate counts, and
 * the utility of single assignments. Expected utilities are rebuilt with the response helper from
 * the threshold each Assignment reports, so the checks do not fix a particular threshold value. No
 * state is shared between tests.
 */
package dev.mivebex.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmTaskType;
import dev.mivebex.algorithm.SwarmLocalTaskAuctionPolicy.Assignment;
import dev.mivebex.algorithm.SwarmLocalTaskAuctionPolicy.Member;
import dev.mivebex.algorithm.SwarmLocalTaskAuctionPolicy.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import org.junit.jupiter.api.Test;

class SwarmTaskAllocationTest {
    /**
     * Distinct fixed ids let assignments be looked up by member, and let one test reuse B to build
     * a repeated member.
     */
    private static final UUID A = new UUID(0L, 1L), B = new UUID(0L, 2L), C = new UUID(0L, 3L), D = new UUID(0L, 4L);

    private static Member member(UUID id, SwarmAgentArchetype archetype, SwarmTaskType current,
                                 double distance, boolean busy, boolean locked) {
        // The fourth component is always an empty map here, which is what the first test's
        // comments treat as no experience.
        return new Member(id, archetype, current, Map.of(), distance, busy, locked);
    }

    private static ToDoubleFunction<SwarmTaskType> demand(double reserve, double breach, double build) {
        // The switch has no default, so a new SwarmTaskType constant makes this helper fail to
        // compile until its demand is given.
        return task -> switch (task) {
            case RESERVE -> reserve;
            case BREACH -> breach;
            case BUILD -> build;
        };
    }

    /** demand² / (demand² + threshold²), the response every bid is built on. */
    private static double response(double demand, double threshold) {
        // For example, demand 1 and threshold 1 give 1 / 2 = 0.5, and demand 0 with a positive
        // threshold gives 0.
        return demand * demand / (demand * demand + threshold * threshold);
    }

    @Test
    void reserveIsARealUtilityThatEngineeringBidsMustBeat() {
        List<Member> group = List.of(member(A, SwarmAgentArchetype.BREACHER, SwarmTaskType.RESERVE, 0.0, false, false),
                member(B, SwarmAgentArchetype.ASSAULT, SwarmTaskType.RESERVE, 0.0, false, false));
        Result idle = SwarmLocalTaskAuctionPolicy.allocate(group, demand(0.0, 1.0, 0.0));
        // The breacher wins the one breach slot at response * capability 1 * 0.7 (no experience).
        Assignment breach = idle.assignment(A);
        assertEquals(SwarmTaskType.BREACH, breach.task());
        // The threshold is read back from the assignment, so this checks how utility is composed
        // rather than which threshold was picked.
        assertEquals(response(1.0, breach.responseThreshold()) * 0.7, breach.utility(), 1e-9);
        // The zombie is left in reserve: no reserve demand, only its incumbent bonus.
        assertEquals(new Assignment(SwarmTaskType.RESERVE, 0.05, 0.0, idle.assignment(B).responseThreshold()),
                idle.assignment(B));
        // Only the breach winner counts, so a member left in RESERVE is not counted as assigned.
        assertEquals(1, idle.assignedCount());

        // Wanted in reserve, a far, fighting breacher (breach bid * 0.6 * 0.35) stays there.
        Result wanted = SwarmLocalTaskAuctionPolicy.allocate(
                List.of(member(A, SwarmAgentArchetype.BREACHER, SwarmTaskType.RESERVE, 1.0, true, false)),
                demand(1.0, 1.0, 0.0));
        Assignment reserve = wanted.assignment(A);
        assertEquals(SwarmTaskType.RESERVE, reserve.task());
        assertEquals(response(1.0, reserve.responseThreshold()) * 0.6 * 0.7 + 0.05, reserve.utility(), 1e-9);
        // Even when reserve demand keeps it there, a RESERVE outcome still adds nothing to the
        // assigned count.
        assertEquals(0, wanted.assignedCount());
    }

    @Test
    void saturationCapsHeadcountExceptOnNativeCoreTasks() {
        // Four zombies already building at full demand: half the group is wanted, and each
        // incumbent sees three others, one past the headcount, so 1.0 * 0.75² = 0.5625.
        List<Member> builders = new ArrayList<>();
        for (UUID id : new UUID[] {A, B, C, D}) {
            builders.add(member(id, SwarmAgentArchetype.ASSAULT, SwarmTaskType.BUILD, 0.0, false, false));
        }
        // Build demand is 1 and the other demands are 0, so only BUILD competes with staying in
        // reserve.
        Result built = SwarmLocalTaskAuctionPolicy.allocate(builders, demand(0.0, 0.0, 1.0));
        assertEquals(2, built.assignedCount());
        // Every member left on BUILD must report the saturated demand, not the raw 1.0.
        built.assignments().values().stream().filter(a -> a.task() == SwarmTaskType.BUILD)
                .forEach(a -> assertEquals(0.5625, a.demand(), 1e-12));

        // Demand 0.2 in a group of 4 wants one breacher, yet all three breachers take their own trade.
        List<Member> breachers = new ArrayList<>();
        for (UUID id : new UUID[] {A, B, C}) {
            breachers.add(member(id, SwarmAgentArchetype.BREACHER, SwarmTaskType.RESERVE, 0.0, false, false));
        }
        breachers.add(member(D, SwarmAgentArchetype.ASSAULT, SwarmTaskType.RESERVE, 0.0, false, false));
        Result breached = SwarmLocalTaskAuctionPolicy.allocate(breachers, demand(0.0, 0.2, 0.0));
        // Three breachers are assigned against a headcount of one, and the assault member D is
        // left in reserve.
        assertEquals(3, breached.assignedCount());
        assertEquals(SwarmTaskType.RESERVE, breached.assignment(D).task());
    }

    @Test
    void lockedMembersHoldTheirTaskAndInvalidOrRepeatedMembersDrop() {
        // Arrays.asList inside an ArrayList is used because List.of rejects the null entry this
        // test needs.
        List<Member> group = new ArrayList<>(Arrays.asList(
                member(A, SwarmAgentArchetype.ASSAULT, SwarmTaskType.BUILD, 0.0, false, true),
                member(B, SwarmAgentArchetype.ASSAULT, SwarmTaskType.RESERVE, 0.0, false, false),
                member(B, SwarmAgentArchetype.BREACHER, SwarmTaskType.RESERVE, 0.0, false, false),
                member(C, null, SwarmTaskType.RESERVE, 0.0, false, false),
                null));
        // Demand 0.4 in a group of 2 wants one builder; the locked incumbent fills that slot.
        Result result = SwarmLocalTaskAuctionPolicy.allocate(group, demand(0.0, 0.0, 0.4));
        // The second B, the member C with a null archetype and the null entry are all dropped,
        // leaving only A and one B as candidates.
        assertEquals(2, result.candidateCount());
        assertEquals(1, result.assignedCount());
        assertEquals(SwarmTaskType.BUILD, result.assignment(A).task());
        assertEquals(SwarmTaskType.RESERVE, result.assignment(B).task());

        // With no demand at all the locked member still holds its task.
        assertEquals(SwarmTaskType.BUILD,
                SwarmLocalTaskAuctionPolicy.allocate(group, demand(0.0, 0.0, 0.0)).assignment(A).task());
    }

    @Test
    void experienceAdvancesPerReferenceIntervalWithBoundedCatchUp() {
        // Gain 0.1, retention 0.5 over 6 ticks give current * 0.5 + 0.1.
        assertEquals(0.3, SwarmTaskExperiencePolicy.advance(0.4, 0.1, 0.5, 6), 1e-12);
        // A 200-tick pause counts as 40 ticks.
        assertEquals(SwarmTaskExperiencePolicy.advance(0.4, 0.1, 0.5, 40),
                SwarmTaskExperiencePolicy.advance(0.4, 0.1, 0.5, 200), 1e-12);
        // Retention 1 falls back to linear gain: two intervals.
        assertEquals(0.4, SwarmTaskExperiencePolicy.advance(0.2, 0.1, 1.0, 12), 1e-12);
        // A corrupt current restarts from 0; no time keeps the clamped current.
        assertEquals(0.1, SwarmTaskExperiencePolicy.advance(Double.NaN, 0.1, 0.5, 6), 1e-12);
        // Zero ticks add no gain, so 1.5 comes back clamped to 1.0.
        assertEquals(1.0, SwarmTaskExperiencePolicy.advance(1.5, 0.1, 0.5, 0), 1e-12);
    }
}
