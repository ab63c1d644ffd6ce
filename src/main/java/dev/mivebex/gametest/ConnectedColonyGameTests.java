/*
 * Game tests that run colony growth, the census and birth-site planning against one shared
 * template, and check what they leave in the world. Each test builds its own blocks or mobs with
 * relative positions and converts them with absolutePos before calling colony code, because that
 * code works in world coordinates. The growth tests call ColonyPhysicalGrowth.placeOne and then
 * inspect the target block and its block entity. The census test tags mobs' persistent data, feeds
 * them to ColonyPopulationRegistry and compares counts per nest. The planner test carves the floor
 * so that only one grounded site can exist, then blocks its headroom.
 */
package dev.mivebex.gametest;

import dev.mivebex.colony.ColonyBirthSitePlanner;
import dev.mivebex.colony.ColonyPhysicalGrowth;
import dev.mivebex.colony.ColonyPopulationRegistry;
import dev.mivebex.colony.SwarmNestBlockEntity;
import dev.mivebex.registry.SwarmNestBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class ConnectedColonyGameTests {
    /**
     * Template name shared by all five tests; every layout detail a test depends on is set by
     * setBlock inside that test.
     */
    private static final String TEMPLATE = "empty5x4x5";
    private ConnectedColonyGameTests() { }

    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_colony_blocks", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 40)
    public static void monsterExtensionIsPassiveAndOwned(GameTestHelper helper) {
        // Parent and target differ by one on x, so they share a face.
        BlockPos parent = new BlockPos(2, 1, 2); BlockPos target = new BlockPos(3, 1, 2);
        helper.setBlock(parent, SwarmNestBlocks.NEST_CORE.get()); helper.setBlock(target, Blocks.AIR);
        ServerLevel level = helper.getLevel();
        // A false return from placeOne fails the test before the block entity is inspected.
        if (!ColonyPhysicalGrowth.placeOne(level, helper.absolutePos(parent), helper.absolutePos(target), ColonyPhysicalGrowth.Kind.MONSTER)) {
            helper.fail("Monster core failed face-adjacent placement"); return;
        }
        // The new block entity must call itself an extension and name the parent's absolute
        // position as its root, rather than becoming a root of its own.
        if (!(level.getBlockEntity(helper.absolutePos(target)) instanceof SwarmNestBlockEntity extension)
                || !extension.isConnectedExtension() || !helper.absolutePos(parent).equals(extension.connectedRoot())) {
            helper.fail("Placed core is not a passive extension of original root"); return;
        }
        helper.succeed();
    }

    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_colony_blocks", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 40)
    public static void independentRootsMustNotMerge(GameTestHelper helper) {
        // The two roots are two blocks apart on x, and the block between them touches a face of
        // each, so growing into it would join them.
        BlockPos first = new BlockPos(1, 1, 2); BlockPos second = new BlockPos(3, 1, 2); BlockPos between = new BlockPos(2, 1, 2);
        helper.setBlock(first, SwarmNestBlocks.NEST_CORE.get()); helper.setBlock(second, SwarmNestBlocks.NEST_CORE.get()); helper.setBlock(between, Blocks.AIR);
        boolean merged = ColonyPhysicalGrowth.placeOne(helper.getLevel(), helper.absolutePos(first), helper.absolutePos(between), ColonyPhysicalGrowth.Kind.MONSTER);
        // Both the return value and the block left at the middle position are checked, so the test
        // also fails if placeOne reports failure but still writes a block.
        if (merged || !helper.getLevel().getBlockState(helper.absolutePos(between)).isAir()) { helper.fail("Growth incorrectly merged two independent monster roots"); return; }
        helper.succeed();
    }

    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_colony_blocks", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 40)
    public static void vanillaHiveExpansionCreatesEmptyVanillaEntity(GameTestHelper helper) {
        BlockPos parent = new BlockPos(2, 1, 2); BlockPos target = new BlockPos(3, 1, 2);
        helper.setBlock(parent, Blocks.BEEHIVE); helper.setBlock(target, Blocks.AIR);
        ServerLevel level = helper.getLevel();
        // The checks short-circuit in order, so the hive pattern binds only once the block is a
        // beehive, and the occupant count is read only from a real hive entity.
        if (!ColonyPhysicalGrowth.placeOne(level, helper.absolutePos(parent), helper.absolutePos(target), ColonyPhysicalGrowth.Kind.BEEHIVE)
                || !level.getBlockState(helper.absolutePos(target)).is(Blocks.BEEHIVE)
                || !(level.getBlockEntity(helper.absolutePos(target)) instanceof BeehiveBlockEntity hive)
                || hive.getOccupantCount() != 0) { helper.fail("Vanilla hive extension was not created as an empty vanilla hive"); return; }
        helper.succeed();
    }

    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_colony_census", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 50)
    public static void distributedPopulationCountsUniqueOwnerTaggedResidents(GameTestHelper helper) {
        // Nest positions are stored on members as BlockPos.asLong, so the census is keyed by these
        // absolute positions.
        BlockPos home = helper.absolutePos(new BlockPos(2, 1, 2)); BlockPos unrelated = helper.absolutePos(new BlockPos(4, 1, 4));
        ServerLevel level = helper.getLevel();
        var worker = helper.spawn(EntityType.ZOMBIE, new BlockPos(1, 1, 1));
        var scout = helper.spawn(EntityType.SPIDER, new BlockPos(3, 1, 3));
        var outsider = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 1, 1));
        // Worker and scout are tagged to home with this level's dimension id and then observed
        // once each.
        for (Monster member : List.of(worker, scout)) {
            member.getPersistentData().putLong("SwarmColonyNest", home.asLong());
            member.getPersistentData().putString("SwarmColonyDimension", level.dimension().location().toString());
            ColonyPopulationRegistry.observe(level, member, level.getGameTime());
        }
        outsider.getPersistentData().putLong("SwarmColonyNest", unrelated.asLong());
        outsider.getPersistentData().putString("SwarmColonyDimension", level.dimension().location().toString());
        ColonyPopulationRegistry.observe(level, outsider, level.getGameTime());
        // Observing worker again must leave home at 2 (worker and scout), and outsider alone must
        // make unrelated 1.
        ColonyPopulationRegistry.observe(level, worker, level.getGameTime()); // duplicate observation by identity
        if (ColonyPopulationRegistry.count(level, home, level.getGameTime()) != 2
                || ColonyPopulationRegistry.count(level, unrelated, level.getGameTime()) != 1) {
            helper.fail("Census counted duplicate or foreign colony members"); return;
        }
        helper.succeed();
    }

    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_colony_birth", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 40)
    public static void breedingPlannerRequiresRealAirAndSolidFoundation(GameTestHelper helper) {
        BlockPos anchor = new BlockPos(2, 1, 2);
        // Clear the floor at the ring of candidate offsets two blocks from the anchor
        int[] dx = {2, -2, 0, 0, 2, -2, 2, -2};
        int[] dz = {0, 0, 2, -2, 2, 2, -2, -2};
        for (int i = 0; i < dx.length; i++) {
            helper.setBlock(new BlockPos(anchor.getX() + dx[i], 0, anchor.getZ() + dz[i]), Blocks.AIR);
        }
        // The foundation sits at anchor plus (2, 0, 0), one of the cleared ring positions; feet
        // and the block above it are cleared as standing room.
        BlockPos foundation = new BlockPos(4, 0, 2); BlockPos feet = foundation.above();
        helper.setBlock(foundation, Blocks.STONE); helper.setBlock(feet, Blocks.AIR); helper.setBlock(feet.above(), Blocks.AIR);
        BlockPos planned = ColonyBirthSitePlanner.find(helper.getLevel(), helper.absolutePos(anchor), null, false);
        // The expected answer is the feet block in world coordinates, not the foundation.
        if (!helper.absolutePos(feet).equals(planned)) { helper.fail("Breeding planner missed a valid loaded grounded site"); return; }
        // Only the headroom changes, so a non-null result here means the planner ignored the block
        // above the feet.
        helper.setBlock(feet.above(), Blocks.STONE);
        if (ColonyBirthSitePlanner.find(helper.getLevel(), helper.absolutePos(anchor), null, false) != null) {
            helper.fail("Breeding planner accepted obstructed headroom"); return;
        }
        helper.succeed();
    }
}
