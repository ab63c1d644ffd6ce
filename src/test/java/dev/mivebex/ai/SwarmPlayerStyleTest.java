/*
 * Checks the per-level registry of player attack styles, where each observation adds one unit of
 * evidence that decays with time. Profiles expire after a long idle span, and the least recently
 * observed player is evicted when the registry is full. It also checks the policy that turns a
 * profile's dominant style into multipliers. Profiles are read through snapshots and pooled per
 * level into summaries.
 */
package dev.mivebex.ai;

import static dev.mivebex.ai.SwarmPlayerStyleRegistry.AttackStyle.EXPLOSIVE;
import static dev.mivebex.ai.SwarmPlayerStyleRegistry.AttackStyle.MELEE;
import static dev.mivebex.ai.SwarmPlayerStyleRegistry.AttackStyle.MIXED;
import static dev.mivebex.ai.SwarmPlayerStyleRegistry.AttackStyle.PROJECTILE;
import static dev.mivebex.ai.SwarmPlayerStyleRegistry.AttackStyle.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.mivebex.ai.SwarmPlayerStylePolicy.Decision;
import dev.mivebex.ai.SwarmPlayerStyleRegistry.ProfileSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class SwarmPlayerStyleTest {
    private final ServerLevel level = new MinecraftServer(null).overworld();

    /**
     * Records the same style the given number of times at one tick.
     */
    private void observe(UUID player, SwarmPlayerStyleRegistry.AttackStyle style, int times, long now) {
        for (int i = 0; i < times; i++) SwarmPlayerStyleRegistry.observe(level, player, style, now);
    }

    @Test
    void meleePlayerTightensTheSwarmAndTheLevelSummaryPoolsPlayers() {
        UUID melee = UUID.randomUUID();
        UUID archer = UUID.randomUUID();
        observe(melee, MELEE, 6, 0L);
        observe(archer, PROJECTILE, 2, 0L);
        observe(melee, MIXED, 3, 0L);
        ProfileSnapshot snapshot = SwarmPlayerStyleRegistry.snapshot(level, melee, 0L);
        // The three MIXED observations add no mass; only the six melee ones count.
        assertEquals(6.0, snapshot.sampleMass());
        assertEquals(MELEE, snapshot.dominantStyle());
        // A melee-dominated profile, with the policy enabled, yields the MELEE decision and its
        // fixed multipliers.
        assertEquals(new Decision(MELEE, 0.92, 0.94, 1.08), SwarmPlayerStylePolicy.choose(snapshot, true));
        assertEquals(Decision.baseline(), SwarmPlayerStylePolicy.choose(snapshot, false));

        // Melee 6 and projectile 2 pooled: share 0.75, margin 0.5.
        SwarmPlayerStyleRegistry.Summary summary = SwarmPlayerStyleRegistry.summary(level, 0L);
        // The summary counts 2 profiles and 8 units of mass, with melee dominant.
        assertEquals(new SwarmPlayerStyleRegistry.Summary(2, 8, 0.75, 0.25, 0.0, 0.0, 0.0, 0.0, MELEE), summary);
        // A fresh server's overworld holds no profiles, so its summary has no dominant style.
        assertEquals(UNKNOWN, SwarmPlayerStyleRegistry.summary(new MinecraftServer(null).overworld(), 0L).dominantStyle());
    }

    @Test
    void dominantStyleNeedsConfidenceShareAndMargin() {
        // Six of 8 gives share 0.75 and margin (6 - 2) / 8 = 0.5.
        assertEquals(MELEE, new ProfileSnapshot(6, 2, 0, 0, 0, 0, 8, 0).dominantStyle());
        // 5 and 4: share 0.556 but margin 0.111.
        assertEquals(MIXED, new ProfileSnapshot(5, 4, 0, 0, 0, 0, 9, 0).dominantStyle());
        // A displaced leader becomes the runner-up: margin 0.12.
        assertEquals(MIXED, new ProfileSnapshot(44, 56, 0, 0, 0, 0, 100, 0).dominantStyle());
        // At 4.99 units even a single-style profile is UNKNOWN, while at exactly 5 it is named, so
        // 5 is the least mass that counts.
        assertEquals(UNKNOWN, new ProfileSnapshot(0, 0, 4.99, 0, 0, 0, 4.99, 0).dominantStyle());
        assertEquals(EXPLOSIVE, new ProfileSnapshot(0, 0, 5, 0, 0, 0, 5, 0).dominantStyle());
        assertEquals(new Decision(EXPLOSIVE, 1.24, 1.22, 0.88),
                SwarmPlayerStylePolicy.choose(new ProfileSnapshot(0, 0, 5, 0, 0, 0, 5, 0), true));
        // A MIXED profile gets the baseline even with the policy enabled.
        assertEquals(Decision.baseline(),
                SwarmPlayerStylePolicy.choose(new ProfileSnapshot(5, 4, 0, 0, 0, 0, 9, 0), true));
    }

    @Test
    void evidenceDecaysExpiresAndTheOldestPlayerIsEvicted() {
        UUID player = UUID.randomUUID();
        observe(player, MELEE, 8, 0L);
        // After 1200 ticks the evidence is scaled by 0.70711, about 1 / sqrt(2), and after 2400
        // ticks by one half.
        assertEquals(8.0 * 0.70711, SwarmPlayerStyleRegistry.snapshot(level, player, 1_200L).melee(), 1e-4);
        ProfileSnapshot halved = SwarmPlayerStyleRegistry.snapshot(level, player, 2_400L);
        assertEquals(4.0, halved.melee(), 1e-9);
        // Four units fall below the minimum mass of 5.
        assertEquals(UNKNOWN, halved.dominantStyle());
        // The new sample counts at full weight on top of the decayed four.
        observe(player, MELEE, 1, 2_400L);
        assertEquals(5.0, SwarmPlayerStyleRegistry.snapshot(level, player, 2_400L).sampleMass(), 1e-9);
        // With the last observation at 2400, the profile lasts through 12000 idle ticks and is
        // gone one tick later.
        assertNotNull(SwarmPlayerStyleRegistry.snapshot(level, player, 14_400L));
        assertNull(SwarmPlayerStyleRegistry.snapshot(level, player, 14_401L));

        List<UUID> players = new ArrayList<>();
        // By tick 20000 the earlier player has expired, so these 64 players alone fill the
        // registry.
        for (int i = 0; i < 64; i++) {
            players.add(UUID.randomUUID());
            observe(players.get(i), MELEE, 1, 20_000L);
        }
        // Observing the first again makes the second the least recently observed.
        observe(players.get(0), MELEE, 1, 20_000L);
        // This 65th player forces an eviction.
        observe(UUID.randomUUID(), MELEE, 1, 20_000L);
        assertNotNull(SwarmPlayerStyleRegistry.snapshot(level, players.get(0), 20_000L));
        assertNull(SwarmPlayerStyleRegistry.snapshot(level, players.get(1), 20_000L));
        // The count stays at 64, the registry's limit here.
        assertEquals(64, SwarmPlayerStyleRegistry.summary(level, 20_000L).profiles());
    }
}
