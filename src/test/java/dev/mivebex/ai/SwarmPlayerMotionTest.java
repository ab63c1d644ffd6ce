/*
 * Checks the per-level registry that sorts observed player velocities into motion styles by speed
 * and change of heading. It weighs them into per-player profiles that decay and expire with idle
 * time, and pools them into a level summary. It also checks the policy that maps a profile's
 * dominant style to movement multipliers. Observations pass the registry clock separately from the
 * observation tick.
 */
package dev.mivebex.ai;

import static dev.mivebex.ai.SwarmPlayerMotionRegistry.MotionStyle.ERRATIC;
import static dev.mivebex.ai.SwarmPlayerMotionRegistry.MotionStyle.MIXED;
import static dev.mivebex.ai.SwarmPlayerMotionRegistry.MotionStyle.STATIONARY;
import static dev.mivebex.ai.SwarmPlayerMotionRegistry.MotionStyle.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.mivebex.ai.SwarmPlayerMotionPolicy.Decision;
import dev.mivebex.ai.SwarmPlayerMotionRegistry.ProfileSnapshot;
import dev.mivebex.algorithm.TargetObservation;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class SwarmPlayerMotionTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own server and level.
     */
    private final ServerLevel level = new MinecraftServer(null).overworld();

    /**
     * Position and the other observation fields stay fixed; only the tick and horizontal velocity
     * vary, and now is the registry's clock.
     */
    private void observe(UUID player, long tick, double velocityX, double velocityZ, long now) {
        SwarmPlayerMotionRegistry.observe(level,
                new TargetObservation(player, tick, 0, 64, 0, 0, 1, velocityX, velocityZ), now);
    }

    @Test
    void samplesAreClassifiedBySpeedAndTurnAndPooledPerLevel() {
        UUID runner = UUID.randomUUID();
        observe(runner, 1, 0.01, 0.0, 100);  // stationary
        observe(runner, 2, 0.1, 0.0, 100);   // walking, sets the heading
        observe(runner, 3, 0.3, 0.0, 100);   // sprinting
        observe(runner, 4, 0.0, 0.1, 100);   // a 90 degree turn: erratic
        observe(runner, 4, 0.0, 0.3, 100);   // repeat tick: ignored
        observe(runner, 5, Double.NaN, 0.0, 100);
        observe(runner, 50, 0.1, 0.0, 100);  // a turn 46 ticks later is plain walking
        // Of seven observations the repeated tick and the NaN velocity are dropped, leaving 5.
        // That is one stationary, two walking, one sprinting and one erratic.
        ProfileSnapshot snapshot = SwarmPlayerMotionRegistry.snapshot(level, runner, 100);
        assertEquals(new ProfileSnapshot(1, 2, 1, 1, 5, 100), snapshot);
        // No style holds more than 2 of the 5 samples, so the profile is MIXED.
        assertEquals(MIXED, snapshot.dominantStyle());

        UUID camper = UUID.randomUUID();
        // The camper's five stationary samples join the runner's single one in the level pool.
        for (int tick = 1; tick <= 5; tick++) observe(camper, tick, 0.0, 0.0, 100);
        // Pooled 6, 2, 1, 1: share 0.6 and margin 0.4.
        assertEquals(new SwarmPlayerMotionRegistry.Summary(2, 10, 0.6, 0.2, 0.1, 0.1, STATIONARY),
                SwarmPlayerMotionRegistry.summary(level, 100));
        // Five stationary samples, with the policy enabled, yield the STATIONARY decision and its
        // fixed multipliers.
        assertEquals(new Decision(STATIONARY, 0.94, 1.0, 1.06, 0.90),
                SwarmPlayerMotionPolicy.choose(SwarmPlayerMotionRegistry.snapshot(level, camper, 100), true));
    }

    @Test
    void dominanceDecayAndExpiry() {
        // Five of 10 with the runner-up at 4 is not enough to lead.
        assertEquals(MIXED, new ProfileSnapshot(5, 4, 1, 0, 10, 0).dominantStyle());
        // Eight of 10 erratic samples is enough.
        assertEquals(ERRATIC, new ProfileSnapshot(1, 1, 0, 8, 10, 0).dominantStyle());
        assertEquals(new Decision(ERRATIC, 1.18, 1.15, 0.88, 1.18),
                SwarmPlayerMotionPolicy.choose(new ProfileSnapshot(1, 1, 0, 8, 10, 0), true));
        // With the policy switched off, even a clear style gives the baseline.
        assertEquals(Decision.baseline(),
                SwarmPlayerMotionPolicy.choose(new ProfileSnapshot(1, 1, 0, 8, 10, 0), false));

        UUID player = UUID.randomUUID();
        for (int tick = 1; tick <= 8; tick++) observe(player, tick, 0.0, 0.0, 1_000);
        // After 4800 idle ticks a count of 8 becomes 2.
        ProfileSnapshot decayed = SwarmPlayerMotionRegistry.snapshot(level, player, 5_800);
        // The eight stationary samples fall to a quarter.
        assertEquals(2.0, decayed.stationary(), 1e-9);
        // A decayed mass of 2 is too little to name a style, so the all-stationary profile reads
        // UNKNOWN.
        assertEquals(UNKNOWN, decayed.dominantStyle());
        // A clock behind the last observation never expires the profile.
        assertNotNull(SwarmPlayerMotionRegistry.snapshot(level, player, 500));
        // The last observation was at 1000, so the profile survives 12000 idle ticks and is gone
        // one tick later.
        assertNotNull(SwarmPlayerMotionRegistry.snapshot(level, player, 13_000));
        assertNull(SwarmPlayerMotionRegistry.snapshot(level, player, 13_001));
    }
}
