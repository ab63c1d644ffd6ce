/*
 * Runs the bee colony and nest rally behaviour end to end. Each test places blocks and mobs in the
 * empty template, gives the bees homes or tags the mobs with a colony, and passes a check to
 * succeedWhen; the framework reruns that check every tick until it passes or timeoutTicks runs
 * out. The helper takes positions relative to the test structure, so any position compared with a
 * bee's home, saved flower or distance goes through absolutePos first.
 */
package dev.mivebex.gametest;

import dev.mivebex.bee.BeeColonyRuntime;
import dev.mivebex.registry.SwarmNestBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the jobs that run from the mod's registered tick listeners and goals: each one
 * builds its scene, then lets the level tick until the listeners have done their work.
 */
public final class SwarmRuntimeGameTests {
    /**
     * Used as given, because PrefixGameTestTemplate(false) on each test keeps the class name from
     * being prefixed to it.
     */
    private static final String TEMPLATE = "empty5x4x5";
    private SwarmRuntimeGameTests() { }

    /**
     * A zombie stands one block from the hive, and a bee six blocks away has both a home and a
     * remembered flower. The test passes once the bee has dropped the flower and is closer to the
     * hive than at spawn.
     */
    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_bee_runtime", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 100)
    public static void monsterBesideHiveSendsBeeHome(GameTestHelper helper) {
        BlockPos hive = new BlockPos(2, 1, 2);
        helper.setBlock(hive, Blocks.BEEHIVE);
        helper.spawn(EntityType.ZOMBIE, new BlockPos(3, 1, 2));
        Bee bee = helper.spawn(EntityType.BEE, new BlockPos(2, 1, 8));
        BlockPos home = helper.absolutePos(hive);
        bee.setHivePos(home);
        bee.setSavedFlowerPos(helper.absolutePos(new BlockPos(2, 1, 12)));
        // The squared distance from the spawn point to the hive block's centre is the baseline, so
        // any move toward home passes the distance part of the check.
        double start = bee.distanceToSqr(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5);
        helper.succeedWhen(() -> {
            if (bee.getSavedFlowerPos() != null
                    || bee.distanceToSqr(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5) >= start) {
                helper.fail("Alarmed bee kept its flower or did not head home");
            }
        });
    }

    /**
     * A flower is reported for the hive before the bee exists, and the new bee, homed to that
     * hive, must then be given exactly that flower position.
     */
    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_bee_runtime", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 120)
    public static void foragingBeeIsHandedRememberedFlower(GameTestHelper helper) {
        BlockPos hive = new BlockPos(2, 1, 2); BlockPos flower = new BlockPos(0, 1, 0);
        helper.setBlock(hive, Blocks.BEEHIVE); helper.setBlock(flower, Blocks.DANDELION);
        ServerLevel level = helper.getLevel();
        // Tasks are only handed out while a player watches the hive.
        helper.makeMockServerPlayerInLevel();
        // Hive and flower are passed as packed absolute positions, so the report names the same
        // blocks that the bee's home and saved flower refer to.
        BeeColonyRuntime.flowers(level).report(helper.absolutePos(hive).asLong(), helper.absolutePos(flower).asLong(),
                0.8D, level.getGameTime());
        Bee bee = helper.spawn(EntityType.BEE, new BlockPos(2, 1, 4));
        bee.setHivePos(helper.absolutePos(hive));
        helper.succeedWhen(() -> {
            if (!helper.absolutePos(flower).equals(bee.getSavedFlowerPos())) helper.fail("Forager was not handed the remembered flower");
        });
    }

    /**
     * Two adjacent hives, the first filled to its occupant limit; a bee homed to the full one must
     * end up homed to its free neighbour within 60 ticks.
     */
    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_bee_runtime", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 60)
    public static void overflowBeeMovesToConnectedHive(GameTestHelper helper) {
        BlockPos full = new BlockPos(2, 1, 2); BlockPos free = new BlockPos(3, 1, 2);
        helper.setBlock(full, Blocks.BEEHIVE); helper.setBlock(free, Blocks.BEEHIVE);
        fill(helper, full);
        Bee bee = helper.spawn(EntityType.BEE, new BlockPos(2, 1, 4));
        bee.setHivePos(helper.absolutePos(full));
        helper.succeedWhen(() -> {
            if (!helper.absolutePos(free).equals(bee.getHivePos())) helper.fail("Bee of a full hive was not re-homed");
        });
    }

    /**
     * The hive starts at honey level 5, with a flower and a player nearby. The test passes only
     * when a baby bee exists and the honey level is exactly 4. The 1400-tick timeout covers one
     * reproduction interval at its default of 1200 ticks.
     */
    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_bee_runtime", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 1400)
    public static void honeyRichColonyBreedsNewborn(GameTestHelper helper) {
        // The hive sits in the floor, so the ring of birth sites one block above has stone below.
        BlockPos hive = new BlockPos(2, 0, 2);
        helper.setBlock(hive, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.DANDELION);
        helper.makeMockServerPlayerInLevel();
        Bee parent = helper.spawn(EntityType.BEE, new BlockPos(2, 1, 4));
        parent.setHivePos(helper.absolutePos(hive));
        // The first claim only starts the colony's birth interval, so the newborn comes one interval later.
        helper.succeedWhen(() -> {
            // The hive block's box grown by 8 in every direction, so a baby bee anywhere in that
            // cube counts.
            boolean born = !helper.getLevel().getEntitiesOfClass(Bee.class, new AABB(helper.absolutePos(hive)).inflate(8.0),
                    Bee::isBaby).isEmpty();
            if (!born || helper.getBlockState(hive).getValue(BeehiveBlock.HONEY_LEVEL) != 4) {
                helper.fail("Colony did not breed a newborn for one honey");
            }
        });
    }

    /**
     * A full hive at honey level 5 with three honeycomb items nearby; the three items match the
     * default hiveWaxCost of 3. The test needs one new hive beside it, honey down to 4 and the
     * honeycomb entity gone, all within 450 ticks.
     */
    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_bee_runtime", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 450)
    public static void fullColonyBuildsHiveFromHoneyAndWax(GameTestHelper helper) {
        BlockPos hive = new BlockPos(2, 1, 2);
        helper.setBlock(hive, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        fill(helper, hive);
        helper.makeMockServerPlayerInLevel();
        BlockPos drop = helper.absolutePos(new BlockPos(0, 1, 4));
        ItemEntity honeycomb = new ItemEntity(helper.getLevel(), drop.getX() + 0.5, drop.getY(), drop.getZ() + 0.5,
                new ItemStack(Items.HONEYCOMB, 3));
        helper.getLevel().addFreshEntity(honeycomb);
        Bee builder = helper.spawn(EntityType.BEE, new BlockPos(2, 1, 4));
        builder.setHivePos(helper.absolutePos(hive));
        // Growth is weighed once every 400 ticks per home.
        helper.succeedWhen(() -> {
            int built = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Only the four horizontal neighbours are checked, and the count must be exactly
                // 1, so building two hives also fails.
                if (helper.getBlockState(hive.relative(direction)).is(Blocks.BEEHIVE)) built++;
            }
            if (built != 1 || helper.getBlockState(hive).getValue(BeehiveBlock.HONEY_LEVEL) != 4 || honeycomb.isAlive()) {
                helper.fail("Full colony did not build one hive for one honey and its honeycomb");
            }
        });
    }

    /**
     * The member starts 16 blocks from the witness; the test passes when the member has walked to
     * within 8 blocks of the witness's spawn block.
     */
    @PrefixGameTestTemplate(false)
    @GameTest(batch = "swarm_colony_rally", templateNamespace = "mivebex", template = TEMPLATE, timeoutTicks = 200)
    public static void idleMemberRalliesToAlarmWitness(GameTestHelper helper) {
        BlockPos root = new BlockPos(2, 1, 2);
        helper.setBlock(root, SwarmNestBlocks.NEST_CORE.get());
        ServerLevel level = helper.getLevel();
        // The witness targets a player, which raises the root's alarm at the witness's block.
        Zombie witness = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 4));
        witness.setTarget(helper.makeMockServerPlayerInLevel());
        Zombie member = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 20));
        // A third of the members sit out every rally; this member must be one that answers.
        while (Math.floorMod(member.getUUID().hashCode(), 3) == 0) member.setUUID(UUID.randomUUID());
        for (Zombie zombie : new Zombie[] {witness, member}) {
            // Both zombies get the root's packed absolute position and the level's dimension id
            // under the two persistent-data keys that tie a mob to a colony.
            zombie.getPersistentData().putLong("SwarmColonyNest", helper.absolutePos(root).asLong());
            zombie.getPersistentData().putString("SwarmColonyDimension", level.dimension().location().toString());
        }
        BlockPos site = helper.absolutePos(new BlockPos(2, 1, 4));
        helper.succeedWhen(() -> {
            // Compared as squared distances, so the limit of 8 blocks becomes 64.
            if (member.distanceToSqr(site.getX() + 0.5, site.getY() + 0.5, site.getZ() + 0.5) > 8.0 * 8.0) {
                helper.fail("Idle colony member did not walk toward the alarm witness");
            }
        });
    }

    /** Fills the hive with bees that went inside, up to the vanilla three that the default capacity matches. */
    private static void fill(GameTestHelper helper, BlockPos hive) {
        BeehiveBlockEntity entity = helper.getBlockEntity(hive);
        // The created bees are never added to the level; addOccupant stores them in the hive
        // directly, which fills it at once.
        for (int i = 0; i < BeehiveBlockEntity.MAX_OCCUPANTS; i++) entity.addOccupant(EntityType.BEE.create(helper.getLevel()));
    }
}
