/*
 * Checks how TargetRelayPolicy merges sightings of one target. fuseFreshest takes the freshest
 * valid record as an anchor, drops records that are too old, future-dated, for another target,
 * without a position, or too far from the anchor, and returns a confidence- and lag-weighted blend
 * with its contributor count and largest horizontal gap. selectFreshest only picks the newest
 * record within memory. Expected values are worked weighted means, with NaN fields standing for
 * data that was not observed.
 */
package dev.mivebex.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TargetRelayPolicyTest {
    private static final UUID TARGET = new UUID(7L, 7L);
    /**
     * NaN marks an unobserved component in the records built below.
     */
    private static final double NAN = Double.NaN;

    private static TargetObservation seen(long tick, double x, double y, double vx) {
        // Forward components are always NaN. The second velocity component is 0 when vx is given
        // and NaN when vx is NaN, so a sighting either has a velocity or has none.
        return new TargetObservation(TARGET, tick, x, y, 0.0, NAN, NAN, vx, Double.isNaN(vx) ? NAN : 0.0);
    }

    @Test
    void fusesSightingsWeightedByConfidenceAndLag() {
        // The anchor is the freshest record, at tick 100 and x = 0, with a forward and a velocity
        // of 0.6 along x.
        TargetObservation anchor = new TargetObservation(TARGET, 100L, 0.0, 64.0, 0.0, 1.0, 0.0, 0.6, 0.0);
        TargetObservation lagging = seen(97L, 6.0, 64.0, NAN);
        // Confidence 1 - 3/15 = 0.8 over a 3-tick lag weighs 0.2; the relayed copy counts once.
        TargetRelayPolicy.FusionResult fused = TargetRelayPolicy.fuseFreshest(100L, 15,
                List.of(lagging, anchor, lagging), 5, 10.0).orElseThrow();
        // The lagging record appears twice, yet only two contributors are counted.
        assertEquals(2, fused.contributors());
        assertEquals(6.0, fused.maximumHorizontalDisagreement(), 1e-12);
        assertEquals(100L, fused.observation().observationTick());
        // The weighted mean is (0 * 1 + 6 * 0.2) / 1.2 = 1.0.
        assertEquals(1.0, fused.observation().x(), 1e-12);
        // A missing forward falls back to the anchor's; a missing velocity pulls toward zero.
        assertEquals(1.0, fused.observation().forwardX(), 1e-12);
        // The weighted velocity is (0.6 * 1 + 0 * 0.2) / 1.2 = 0.5.
        assertEquals(0.5, fused.observation().velocityX(), 1e-12);

        // 0.5 a tick over a 10-tick lag is 5 blocks, capped at 3: from x = -3 onto the anchor.
        TargetRelayPolicy.FusionResult projected = TargetRelayPolicy.fuseFreshest(100L, 20,
                List.of(anchor, seen(90L, -3.0, 64.0, 0.5)), 10, 0.5).orElseThrow();
        assertEquals(2, projected.contributors());
        // Once projected onto x = 0, the lagging sighting differs by nothing, so even a spread
        // limit of 0.5 admits it.
        assertEquals(0.0, projected.maximumHorizontalDisagreement(), 1e-12);

        // With no memory, only this tick's sightings count, each at full confidence.
        TargetRelayPolicy.FusionResult now = TargetRelayPolicy.fuseFreshest(100L, 0,
                List.of(seen(100L, 0.0, 64.0, NAN), seen(100L, 2.0, 64.0, NAN)), 5, 10.0).orElseThrow();
        assertEquals(2, now.contributors());
        // Equal weights give (0 + 2) / 2 = 1.
        assertEquals(1.0, now.observation().x(), 1e-12);
    }

    @Test
    void refusesSightingsOutsideTheAnchorsReach() {
        TargetObservation anchor = seen(100L, 0.0, 64.0, NAN);
        // Apart from the anchor, each record fails one rule, the second by naming a different
        // target id.
        List<TargetObservation> records = List.of(anchor,
                new TargetObservation(new UUID(1L, 1L), 100L, 1.0, 64.0, 0.0, NAN, NAN, NAN, NAN),
                seen(99L, 1.0, 69.0, NAN),      // 5 blocks above
                seen(94L, 1.0, 64.0, NAN),      // lags past the window
                seen(99L, 11.0, 64.0, NAN),     // beyond the spread
                seen(101L, 1.0, 64.0, NAN),     // future-dated
                seen(99L, NAN, 64.0, NAN));     // no position
        TargetRelayPolicy.FusionResult result = TargetRelayPolicy.fuseFreshest(100L, 20, records, 5, 10.0).orElseThrow();
        assertFalse(result.fused());
        // When nothing joins it, the result reports no fusion and hands back the anchor instance
        // itself.
        assertSame(anchor, result.observation());
        // A null sighting is skipped like any invalid one; the two valid sightings still fuse.
        assertEquals(2, TargetRelayPolicy.fuseFreshest(100L, 20,
                Arrays.asList(anchor, null, seen(99L, 1.0, 64.0, NAN)), 5, 10.0).orElseThrow().contributors());
        // A non-finite spread limit admits only exact horizontal matches.
        assertEquals(1, TargetRelayPolicy.fuseFreshest(100L, 20, List.of(anchor, seen(99L, 0.1, 64.0, NAN)),
                5, NAN).orElseThrow().contributors());
        // The only record is 21 ticks old against a memory of 20, so there is no anchor at all and
        // the result is empty.
        assertEquals(Optional.empty(), TargetRelayPolicy.fuseFreshest(100L, 20, List.of(seen(79L, 0.0, 64.0, NAN)), 5, 1.0));

        // The freshest record within memory wins; future-dated and expired ones never do.
        assertEquals(95L, TargetRelayPolicy.selectFreshest(100L, 10,
                List.of(seen(101L, 0, 64, NAN), seen(95L, 0, 64, NAN), seen(80L, 0, 64, NAN))).orElseThrow().observationTick());
        // A negative memory leaves nothing selectable, even a record one tick old.
        assertEquals(Optional.empty(), TargetRelayPolicy.selectFreshest(100L, -5, List.of(seen(99L, 0, 64, NAN))));
    }
}
