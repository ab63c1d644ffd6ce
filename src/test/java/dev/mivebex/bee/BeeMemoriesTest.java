/*
 * Walks each bounded bee memory object through a sequence of ticks and checks its claims,
 * smoothing, expiry and argument checks. Every test creates its own memory instance, so no state
 * crosses tests. Several steps move the clock backwards on purpose to show that a later stamp wins
 * or that an earlier report is ignored. Expiry is checked by querying size-style methods one tick
 * on either side of the forgetting horizon.
 */
package dev.mivebex.bee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.bee.BeeTaskPolicy.Needs;
import dev.mivebex.bee.BeeTaskPolicy.Task;

import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The bounded bee memories: cooldowns, flowers, trips, alarms, growth claims, slots and tasks. */
class BeeMemoriesTest {
    /**
     * Fixed ids stand for distinct bees.
     */
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);

    @Test
    void economyClaimsWaitAFullIntervalFromTheFirstSighting() {
        BeeColonyEconomyMemory economy = new BeeColonyEconomyMemory();
        assertFalse(economy.claimBirth(7L, 100L, 50L)); // only starts the timer
        assertFalse(economy.claimBirth(7L, 149L, 50L));
        // 150 is the first sighting at 100 plus the interval of 50, and the success restarts the
        // wait from 150.
        assertTrue(economy.claimBirth(7L, 150L, 50L));
        assertFalse(economy.claimBirth(7L, 199L, 50L));
        assertFalse(economy.claimBirth(7L, 120L, 50L)); // the clock went back: restamped at 120
        // 170 is 120 + 50, so the wait is measured from the restamped tick.
        assertTrue(economy.claimBirth(7L, 170L, 50L));
        assertEquals(1, economy.trackedColonies(170L));
        assertFalse(economy.claimHoney(1L, 0L, 10L));
        assertTrue(economy.claimHoney(1L, 10L, 10L));
        assertEquals(1, economy.trackedHoneyHives(48_010L));
        // The honey claim made at 10 is still tracked 48,000 ticks later and is gone one tick
        // after that.
        assertEquals(0, economy.trackedHoneyHives(48_011L));
        assertFalse(economy.claimHoney(1L, 48_011L, 10L)); // forgotten: waits again
        // An interval of 0 is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> economy.claimHoney(1L, 5L, 0L));
    }

    @Test
    void flowerMemorySmoothsDecaysAndSuggestsTheBestPatch() {
        BeeFlowerMemory memory = new BeeFlowerMemory();
        memory.report(1L, 10L, 0.8, 100L);
        memory.report(1L, 10L, 0.5, 100L);
        memory.report(1L, 10L, 0.0, 50L); // older than the stored report: dropped
        // 0.8 then 0.5 smooth to 0.695; 1200 ticks old keeps 0.25, two returns give 0.73.
        BeeFlowerMemory.FlowerObservation seen = memory.observations(1L, 1300L).get(0);
        // This matches 0.65 * 0.8 + 0.35 * 0.5 = 0.695.
        assertEquals(0.695, seen.utility(), 1e-12);
        assertEquals(2, seen.successfulReturns());
        assertEquals(0.25 * 0.73, seen.confidence(), 1e-12);
        assertEquals(List.of(), memory.observations(1L, 2500L));
        // Once the hive's only report has expired, the whole hive entry is gone, not just its
        // flowers.
        assertEquals(0, memory.rememberedHives());
        for (int i = 0; i < 6; i++) memory.report(2L, 10L, 0.5, 0L);
        assertEquals(1.0, memory.observations(2L, 0L).get(0).confidence(), 1e-12); // reliability caps at 5 returns
        memory.report(3L, 5L, 0.6, 0L);
        memory.report(3L, 3L, 0.6, 0L);
        assertEquals(OptionalLong.of(3L), memory.suggest(3L, 0L)); // ties go to the lower position
        memory.report(3L, 9L, 0.7, 0L);
        assertEquals(OptionalLong.of(9L), memory.suggest(3L, 0L));
        memory.forget(3L, 9L);
        assertEquals(OptionalLong.of(3L), memory.suggest(3L, 0L));
        for (long tick = 0; tick <= 16; tick++) memory.report(4L, 100L + tick, 0.5, tick);
        // Seventeen flowers were reported, so the least recent one (flower 100, reported at tick
        // 0) was evicted to keep sixteen.
        assertEquals(16, memory.rememberedFlowers(4L));
        assertTrue(memory.observations(4L, 16L).stream().noneMatch(o -> o.flower() == 100L)); // the oldest left
        assertEquals(OptionalLong.empty(), memory.suggest(5L, 0L));
        // A utility of 1.5 is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> memory.report(1L, 1L, 1.5, 0L));
    }

    @Test
    void foragingCycleCountsTripsFatigueAndRest() {
        BeeForagingCycleMemory cycles = new BeeForagingCycleMemory();
        cycles.observe(A, true, 42L, 7L, false, 0L);
        cycles.observe(A, true, null, 7L, true, 10L); // the remembered flower is kept
        BeeForagingCycleMemory.Snapshot trip = cycles.observe(A, false, null, 7L, true, 20L);
        // Unloading at the same hive, at the hive, completes one trip with fatigue 0.22, keeping
        // flower 42 from the first sighting.
        assertEquals(new BeeForagingCycleMemory.Snapshot(0.22, 1, true, 42L, 7L), trip);
        // A trip of 160 ticks or more gives back 0.08.
        cycles.observe(A, true, 43L, 7L, false, 30L);
        // The second trip adds 0.22 - 0.08 = 0.14, giving 0.36.
        assertEquals(0.36, cycles.observe(A, false, null, 7L, true, 190L).fatigue(), 1e-12);
        // Dropping nectar at another hive, or far from it, is no trip.
        cycles.observe(A, true, 44L, 7L, false, 200L);
        assertFalse(cycles.observe(A, false, null, 8L, true, 210L).completedTrip());
        cycles.observe(A, true, 44L, 8L, false, 220L);
        assertFalse(cycles.observe(A, false, null, 8L, false, 230L).completedTrip());
        // Neither rejected drop counted, so only the two earlier trips remain.
        assertEquals(2, cycles.completedTrips(A, 230L));
        assertTrue(cycles.markRestRequested(A, 300L));
        assertFalse(cycles.markRestRequested(A, 310L)); // pending requests are not restarted
        assertEquals(0.36, cycles.observe(A, false, null, 8L, true, 459L).fatigue(), 1e-12);
        // Neither waiting at the hive until 459 nor being away at 460 resets fatigue.
        assertEquals(0.36, cycles.observe(A, false, null, 8L, false, 460L).fatigue(), 1e-12);
        BeeForagingCycleMemory.Snapshot rested = cycles.observe(A, false, null, 8L, true, 461L);
        // At 461, 161 ticks after the rest request and at the hive, fatigue returns to 0.
        assertEquals(0.0, rested.fatigue(), 1e-12);
        assertEquals(0, rested.completedTripsSinceRest());
        // A bee first seen without nectar remembers no flower.
        cycles.observe(B, false, 50L, 7L, false, 461L);
        cycles.observe(B, true, null, 7L, false, 462L);
        assertEquals(BeeForagingCycleMemory.NO_FLOWER, cycles.observe(B, false, null, 7L, true, 463L).completedFlower());
        // The argument equals B's last observation at 463 plus 12,001, by which time both bees are
        // forgotten.
        assertEquals(0, cycles.size(461L + 12_001L + 2L));
    }

    @Test
    void alarmMemoryWindowsScansAndConfirmsTheSameThreat() {
        BeeHiveAlarmMemory alarms = new BeeHiveAlarmMemory();
        assertTrue(alarms.claimScan(1L, 100L, 40L));
        assertFalse(alarms.claimScan(1L, 139L, 40L));
        // A tick earlier than the last claim is refused, not treated as a new window.
        assertFalse(alarms.claimScan(1L, 99L, 40L));
        assertTrue(alarms.claimScan(1L, 140L, 40L));
        alarms.report(1L, A, 5L, 100L);
        alarms.report(1L, A, 6L, 180L);
        // Two reports 80 ticks apart confirm the same threat.
        assertEquals(2, alarms.active(1L, 180L, 120L).orElseThrow().confirmations());
        alarms.report(1L, A, 6L, 261L); // 81 ticks later: restarts
        assertEquals(1, alarms.active(1L, 261L, 120L).orElseThrow().severity());
        for (long t = 262L; t < 266L; t++) alarms.report(1L, A, 6L, t);
        // Five reports since the restart still give 3 confirmations here.
        assertEquals(3, alarms.active(1L, 265L, 120L).orElseThrow().confirmations());
        alarms.report(1L, B, 8L, 266L); // another threat restarts at 1
        // A different threat replaces the alert outright, keeping its own position and tick.
        assertEquals(new BeeHiveAlarmMemory.Alert(B, 8L, 266L, 1), alarms.active(1L, 266L, 120L).orElseThrow());
        alarms.report(2L, A, 9L, 100L);
        alarms.report(2L, A, 10L, 50L); // older: ignored
        assertEquals(9L, alarms.active(2L, 219L, 120L).orElseThrow().observedPosition());
        // The report at 100 stays active through 219 and is gone at 220, with an expiry of 120.
        assertTrue(alarms.active(2L, 220L, 120L).isEmpty());
        // Hive 2 expired, so only hive 1 is still tracked.
        assertEquals(1, alarms.trackedHives());
        assertThrows(IllegalArgumentException.class, () -> alarms.report(1L, null, 0L, 0L));
    }

    @Test
    void growthMemoryClaimsWholeColoniesAndHoldsTheCooldown() {
        BeeHiveGrowthMemory growth = new BeeHiveGrowthMemory();
        assertTrue(growth.claimColony(List.of(1L, 2L), 1000L, 2400L));
        // A second claim in the same tick is refused even before any expansion is recorded.
        assertFalse(growth.claimColony(List.of(1L, 2L), 1000L, 2400L)); // evaluated this tick
        growth.recordExpansion(List.of(1L, 2L), 1000L);
        // Expanded at 1000 with cooldown 2400: claims fail until 3400.
        assertFalse(growth.claimColony(List.of(3L, 2L), 3399L, 2400L));
        assertTrue(growth.claim(3L, 3399L)); // the refused colony claim recorded nothing
        assertTrue(growth.claimColony(List.of(2L, 4L), 3400L, 2400L));
        // Hive 4 was claimed at 3400, so any colony containing it is refused in that tick.
        assertFalse(growth.claimColony(List.of(5L, 4L), 3400L, 2400L));
        assertTrue(growth.claim(5L, 3400L));
        assertFalse(growth.claim(5L, 3400L));
        // Hive 5 was already claimed at 3400, so a claim stamped at the earlier tick 3399 is
        // refused.
        assertFalse(growth.claim(5L, 3399L));
        assertFalse(growth.claimColony(List.of(1L), 999L, 0L)); // an expansion stamped later blocks
        // All entries are forgotten 12,000 ticks after the last claims at 3400.
        assertEquals(0, growth.size(3400L + 12_000L));
        // An empty colony is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> growth.claimColony(List.of(), 0L, 0L));
    }

    @Test
    void slotReservationsHoldOneSlotPerBeeUntilExpiry() {
        BeeHiveSlotReservations slots = new BeeHiveSlotReservations();
        assertTrue(slots.reserve(A, 10L, 2, 0L, 3));
        // Max 3 with 2 stored and 1 reserved gives 3 >= 3: refused.
        assertFalse(slots.reserve(B, 10L, 2, 0L, 3));
        // Re-reserving the same hive succeeds even though 3 stored already fills the maximum.
        assertTrue(slots.reserve(A, 10L, 3, 5L, 3)); // the same hive again: no capacity check
        assertTrue(slots.reserve(A, 20L, 0, 5L, 3)); // switching frees the old slot
        assertEquals(0, slots.reservedSlots(10L, 5L));
        assertTrue(slots.reserve(B, 10L, 2, 5L, 3));
        // Hive 20 holds 2 stored plus A's reservation, reaching the maximum of 3.
        assertFalse(slots.reserve(B, 20L, 2, 5L, 3)); // refused, and the old one is gone too
        assertFalse(slots.hasReservation(B, 5L));
        slots.reconcile(A, 20L, 5L);
        assertTrue(slots.hasReservation(A, 5L));
        // Reconciling with a null hive clears the reservation.
        slots.reconcile(A, null, 5L);
        assertFalse(slots.hasReservation(A, 5L));
        assertTrue(slots.reserve(C, 10L, 0, 100L, 3));
        assertTrue(slots.hasReservation(C, 699L));
        // A reservation made at 100 lasts through 699 and has expired at 700.
        assertFalse(slots.hasReservation(C, 700L));
        // A stored count of 4 above the maximum of 3 is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> slots.reserve(A, 10L, 4, 0L, 3));
    }

    @Test
    void taskMemoryDropsStickinessWhenTheNeedIsGone() {
        BeeTaskMemory tasks = new BeeTaskMemory();
        UUID forager = new UUID(0, 0); // caste bucket 0: forager
        // Full fatigue with no other need gives REST.
        assertEquals(Task.REST, tasks.assign(forager, new Needs(0, 0, 0, 0, 1), 0L));
        // REST 0.375 holds against FORAGE 0.495 - 0.14.
        assertEquals(Task.REST, tasks.assign(forager, new Needs(0.5, 0, 0, 0, 0.3), 10L));
        assertEquals(Task.REST, tasks.assign(forager, new Needs(1, 0, 0, 0, 0), 5L)); // stamped later: untouched
        // Without fatigue, REST loses its shelter and a small nectar need wins.
        assertEquals(Task.FORAGE, tasks.assign(forager, new Needs(0.1, 0, 0, 0, 0), 20L));
        // The last assignment, at 20, is still held at 12,019 and forgotten at 12,020.
        assertEquals(1, tasks.size(12_019L));
        assertEquals(0, tasks.size(12_020L));
        // A null bee id is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> tasks.assign(null, new Needs(0, 0, 0, 0, 0), 0L));
    }
}
