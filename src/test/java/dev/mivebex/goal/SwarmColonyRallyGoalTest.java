/*
 * Runs whole server ticks over zombies tagged to one nest core and counts how many start walking
 * to the rally each tick. A witness with a target raises the alarm, while the other members stand
 * 20 blocks away. A member counts as rallying while its navigation has an unfinished path. The
 * second round checks that members added later are served from the next tick's budget.
 */
package dev.mivebex.goal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mivebex.registry.SwarmNestBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SwarmColonyRallyGoalTest {
    /**
     * The nest core that every member's tag names, stored as its packed long.
     */
    private static final BlockPos ROOT = new BlockPos(0, 64, 0);

    @BeforeAll
    static void loadMod() throws Exception {
        standin.Host.load();
    }

    private static Zombie member(ServerLevel level, int x, int z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x + 0.5, 64, z + 0.5);
        // A third of the members sit out every rally; these must answer.
        while (Math.floorMod(zombie.getUUID().hashCode(), 3) == 0) zombie.setUUID(UUID.randomUUID());
        zombie.getPersistentData().putLong("SwarmColonyNest", ROOT.asLong());
        zombie.getPersistentData().putString("SwarmColonyDimension", level.dimension().location().toString());
        level.addFreshEntity(zombie);
        return zombie;
    }

    private static long walking(List<Zombie> members) {
        // A member counts as walking while its navigation still has a path to follow.
        return members.stream().filter(zombie -> !zombie.getNavigation().isDone()).count();
    }

    @Test
    void rallyGoalsShareFourSurveysPerTickInALevel() {
        MinecraftServer server = new MinecraftServer(null);
        ServerLevel level = server.overworld();
        level.setBlock(ROOT, SwarmNestBlocks.NEST_CORE.get().defaultBlockState(), 3);
        // The witness ticks first, so its alarm stands before any member looks for it.
        Zombie witness = member(level, 0, 2);
        witness.setTarget(EntityType.PLAYER.create(level));
        List<Zombie> members = new ArrayList<>();
        // Six members stand at z 22, twenty blocks from the witness.
        for (int i = 0; i < 6; i++) members.add(member(level, i - 3, 22));

        server.tickServer();
        // Only four of the six started walking, so one tick allows four surveys across the whole
        // level rather than one per goal.
        assertEquals(4, walking(members));

        // The next tick opens a fresh budget for newcomers.
        for (int i = 0; i < 2; i++) members.add(member(level, i, 24));
        server.tickServer();
        assertEquals(6, walking(members));
    }
}
