/*
 * Allocates tasks for a group of members as a greedy auction. Each valid member first gets its
 * RESERVE bid as a default assignment. Switch-locked members keep their current task. Each
 * unlocked member's bid for each non-RESERVE task with positive demand and headcount becomes an
 * edge, but only if it beats that member's RESERVE utility. Edges are sorted, then taken in order
 * while the member is still unassigned and the task still has capacity. Bid, capability and
 * threshold values come from SwarmTaskBidPolicy; headcount and demand adjustment come from
 * SwarmTaskSaturationPolicy.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmTaskType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

/**
 * Stateless task allocation for one group of members against shared task demand.
 *
 * <p>RESERVE is a real utility, not a privileged default, while each task has a
 * saturation capacity so all members do not collapse onto the single best role.
 */
public final class SwarmLocalTaskAuctionPolicy {
    /** One observed member taking part in the allocation. */
    public record Member(UUID entityId, SwarmAgentArchetype archetype, SwarmTaskType currentTask,
                         Map<SwarmTaskType, Double> experienceByTask, double normalizedDistance,
                         boolean combatBusy, boolean taskSwitchLocked) {
        /**
         * Convenience constructor that leaves taskSwitchLocked false.
         */
        public Member(UUID entityId, SwarmAgentArchetype archetype, SwarmTaskType currentTask,
                      Map<SwarmTaskType, Double> experienceByTask, double normalizedDistance,
                      boolean combatBusy) {
            this(entityId, archetype, currentTask, experienceByTask, normalizedDistance, combatBusy, false);
        }

        /**
         * A null current task becomes RESERVE, and the experience map is replaced by an immutable
         * copy (Map.copyOf rejects null keys or values).
         */
        public Member {
            currentTask = currentTask == null ? SwarmTaskType.RESERVE : currentTask;
            experienceByTask = experienceByTask == null ? Map.of() : Map.copyOf(experienceByTask);
        }

        /**
         * Null or unlisted tasks count as zero experience.
         */
        public double experience(SwarmTaskType task) {
            if (task == null) return 0.0;
            return experienceByTask.getOrDefault(task, 0.0);
        }
    }

    /**
     * For RESERVE and locked held tasks, demand is the clamped provider value; for auctioned tasks
     * it is the saturation-adjusted demand.
     */
    public record Assignment(SwarmTaskType task, double utility, double demand, double responseThreshold) {
    }

    /**
     * candidateCount counts deduplicated valid members; assignedCount counts those ending on a
     * non-RESERVE task, locked holders included.
     */
    public record Result(Map<UUID, Assignment> assignments, int candidateCount, int assignedCount) {
        public Assignment assignment(UUID entityId) {
            return entityId == null ? null : assignments.get(entityId);
        }
    }

    /**
     * One member-task bid whose utility exceeded the member's RESERVE utility.
     */
    private record Edge(UUID entityId, SwarmTaskType task, double utility, double demand, double responseThreshold) {
    }

    /**
     * Allocates beneficial non-reserve tasks. Ties are deterministic by UUID
     * only after utility/demand/task ordering.
     */
    public static Result allocate(List<Member> input, ToDoubleFunction<SwarmTaskType> demandProvider) {
        // Without members or a demand source, nothing is allocated and both counts are zero.
        if (input == null || input.isEmpty() || demandProvider == null) {
            return new Result(Map.of(), 0, 0);
        }

        // The TreeMap orders members by UUID, and putIfAbsent keeps the first occurrence of a
        // repeated id; entries with a null id or archetype are dropped.
        Map<UUID, Member> unique = new TreeMap<>();
        for (Member member : input) {
            if (member == null || member.entityId() == null || member.archetype() == null) continue;
            unique.putIfAbsent(member.entityId(), member);
        }
        if (unique.isEmpty()) return new Result(Map.of(), 0, 0);

        List<Member> members = List.copyOf(unique.values());
        int groupSize = members.size();
        EnumMap<SwarmTaskType, Integer> occupancy = new EnumMap<>(SwarmTaskType.class);
        // Occupancy reflects tasks held before this allocation, RESERVE included.
        for (Member member : members) occupancy.merge(member.currentTask(), 1, Integer::sum);

        Map<UUID, Assignment> assignments = new LinkedHashMap<>();
        Map<UUID, Double> reserveUtility = new HashMap<>();
        Set<UUID> lockedMembers = new HashSet<>();
        EnumMap<SwarmTaskType, Integer> lockedOccupancy = new EnumMap<>(SwarmTaskType.class);
        // clamp01 turns NaN or infinite demand into 0.
        double reserveDemand = clamp01(demandProvider.applyAsDouble(SwarmTaskType.RESERVE));
        for (Member member : members) {
            SwarmTaskBidPolicy.Candidate reserveCandidate = candidate(member, SwarmTaskType.RESERVE);
            SwarmTaskBidPolicy.Bid reserveBid = SwarmTaskBidPolicy.bid(reserveCandidate, SwarmTaskType.RESERVE, reserveDemand);
            // A non-finite utility becomes 0 so the later baseline comparison stays defined.
            double utility = Double.isFinite(reserveBid.utility()) ? reserveBid.utility() : 0.0;
            reserveUtility.put(member.entityId(), utility);
            assignments.put(member.entityId(), new Assignment(SwarmTaskType.RESERVE, utility, reserveDemand,
                    SwarmTaskBidPolicy.responseThreshold(member.entityId(), SwarmTaskType.RESERVE,
                            SwarmTaskBidPolicy.capability(member.archetype(), SwarmTaskType.RESERVE))));

            // A switch-locked member holds its current task (or RESERVE) and
            // takes no part in the bidding below.
            if (!member.taskSwitchLocked()) continue;
            // Locked members are recorded even on RESERVE, so they never appear in edges.
            lockedMembers.add(member.entityId());
            if (member.currentTask() == SwarmTaskType.RESERVE) continue;

            double heldDemand = clamp01(demandProvider.applyAsDouble(member.currentTask()));
            SwarmTaskBidPolicy.Bid heldBid = SwarmTaskBidPolicy.bid(
                    candidate(member, member.currentTask()), member.currentTask(), heldDemand);
            double heldUtility = Double.isFinite(heldBid.utility()) ? heldBid.utility() : 0.0;
            assignments.put(member.entityId(), new Assignment(member.currentTask(), heldUtility, heldDemand,
                    SwarmTaskBidPolicy.responseThreshold(member.entityId(), member.currentTask(),
                            SwarmTaskBidPolicy.capability(member.archetype(), member.currentTask()))));
            // These counts later pre-fill usedCapacity, so held tasks consume their own slots.
            lockedOccupancy.merge(member.currentTask(), 1, Integer::sum);
        }

        List<Edge> edges = new ArrayList<>();
        EnumMap<SwarmTaskType, Integer> capacity = new EnumMap<>(SwarmTaskType.class);
        for (SwarmTaskType task : SwarmTaskType.values()) {
            if (task == SwarmTaskType.RESERVE) continue;
            double baseDemand = clamp01(demandProvider.applyAsDouble(task));
            int desired = SwarmTaskSaturationPolicy.desiredHeadcount(task, baseDemand, groupSize);
            // Tasks with no desired headcount or no demand get no capacity entry and no edges.
            if (desired <= 0 || baseDemand <= 0.0) continue;
            // Counts native-core members still able to hold this task: unlocked ones, or locked
            // ones already on it.
            int nativeCoreMembers = (int) members.stream()
                    .filter(member -> SwarmTaskSaturationPolicy.isNativeCoreTask(member.archetype(), task))
                    .filter(member -> !member.taskSwitchLocked() || member.currentTask() == task)
                    .count();
            // Capacity always covers the locked incumbents of this task.
            int lockedIncumbents = lockedOccupancy.getOrDefault(task, 0);
            // Example: desired 2, native 3, locked 1, group 5 gives min(5, max(max(2,3),1)) = 3
            // slots.
            int taskCapacity = Math.min(groupSize, Math.max(Math.max(desired, nativeCoreMembers), lockedIncumbents));
            capacity.put(task, taskCapacity);
            int currentOccupancy = occupancy.getOrDefault(task, 0);
            for (Member member : members) {
                if (lockedMembers.contains(member.entityId())) continue;
                // Excludes the member's own slot, so the occupancy passed counts only other
                // members on this task.
                int otherOccupancy = currentOccupancy - (member.currentTask() == task ? 1 : 0);
                double adjustedDemand = SwarmTaskSaturationPolicy.adjustedDemand(
                        member.archetype(), task, baseDemand, groupSize, otherOccupancy, member.currentTask());
                SwarmTaskBidPolicy.Bid bid = SwarmTaskBidPolicy.bid(candidate(member, task), task, adjustedDemand);
                // A member only bids for a task that beats its own RESERVE utility.
                double baseline = reserveUtility.get(member.entityId());
                // The 1e-9 margin means a bid merely tying RESERVE is not entered.
                if (!Double.isFinite(bid.utility()) || bid.utility() <= baseline + 1.0e-9) continue;
                double capability = SwarmTaskBidPolicy.capability(member.archetype(), task);
                edges.add(new Edge(member.entityId(), task, bid.utility(), adjustedDemand,
                        SwarmTaskBidPolicy.responseThreshold(member.entityId(), task, capability)));
            }
        }

        // Highest utility wins first, then higher demand, then lower task ordinal, then UUID
        // string order, so equal inputs always produce the same result.
        edges.sort(Comparator.comparingDouble(Edge::utility).reversed()
                .thenComparing(Comparator.comparingDouble(Edge::demand).reversed())
                .thenComparingInt(edge -> edge.task().ordinal())
                .thenComparing(edge -> edge.entityId().toString()));

        // Locked members start as assigned, so any edges of theirs would be skipped.
        Set<UUID> assignedMembers = new HashSet<>(lockedMembers);
        EnumMap<SwarmTaskType, Integer> usedCapacity = new EnumMap<>(SwarmTaskType.class);
        usedCapacity.putAll(lockedOccupancy);
        for (Edge edge : edges) {
            if (assignedMembers.contains(edge.entityId())) continue;
            int limit = capacity.getOrDefault(edge.task(), 0);
            int used = usedCapacity.getOrDefault(edge.task(), 0);
            // Example: capacity 3 with one locked incumbent leaves two slots for auction winners,
            // and later edges for that task are skipped.
            if (used >= limit) continue;
            assignments.put(edge.entityId(), new Assignment(edge.task(), edge.utility(), edge.demand(),
                    edge.responseThreshold()));
            assignedMembers.add(edge.entityId());
            usedCapacity.put(edge.task(), used + 1);
        }
        // Counted after the greedy pass over the final map, covering both held and newly won
        // tasks.
        int assignedCount = (int) assignments.values().stream()
                .filter(assignment -> assignment.task() != SwarmTaskType.RESERVE)
                .count();
        // Map.copyOf yields an immutable map that does not keep the LinkedHashMap insertion order.
        return new Result(Map.copyOf(assignments), members.size(), assignedCount);
    }

    /**
     * Passes the member's experience for the task being bid on, not for its current task.
     */
    private static SwarmTaskBidPolicy.Candidate candidate(Member member, SwarmTaskType task) {
        return new SwarmTaskBidPolicy.Candidate(member.entityId(), member.archetype(), member.currentTask(),
                member.experience(task), member.normalizedDistance(), member.combatBusy());
    }

    /**
     * Non-finite input maps to 0; otherwise the value is limited to [0, 1].
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Only static methods; no instances.
     */
    private SwarmLocalTaskAuctionPolicy() {
    }
}
