/*
 * Wires the mod into NeoForge when the loader constructs it. The common config, the nest block and
 * block-entity registers, the attachment types and the game-test hook all go on the mod bus.
 * Gameplay listeners go on the global event bus: four bee tick handlers, a colony observer, a
 * rally-goal installer and command registration. The observer and the installer are the only logic
 * kept here, and both ignore anything that is not a PathfinderMob on the server side.
 */
package dev.mivebex;

import dev.mivebex.agent.SwarmAgentProfiles;
import dev.mivebex.bee.BeeColonyEvents;
import dev.mivebex.bee.BeeEcologyEvents;
import dev.mivebex.bee.BeeFlowerEvents;
import dev.mivebex.bee.BeeHiveEvents;
import dev.mivebex.colony.ColonyPopulationRegistry;
import dev.mivebex.config.SwarmConfig;
import dev.mivebex.data.SwarmAttachments;
import dev.mivebex.gametest.SwarmGameTestRegistration;
import dev.mivebex.goal.SwarmColonyRallyGoal;
import dev.mivebex.registry.SwarmNestBlocks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Registers the config, the nest core, the agent state, the tick listeners, the rally goal, the commands and the game tests. */
@Mod(Mivebex.MOD_ID)
public final class Mivebex {
    public static final String MOD_ID = "mivebex";
    /** Ahead of wandering, behind fighting. */
    private static final int RALLY_GOAL_PRIORITY = 4;

    public Mivebex(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SwarmConfig.SPEC);
        // Deferred registers have to be attached to the mod bus here, during construction, before
        // registration runs. Attaching them later would leave the nest blocks and attachment types
        // unregistered.
        SwarmNestBlocks.BLOCKS.register(modBus);
        SwarmNestBlocks.BLOCK_ENTITY_TYPES.register(modBus);
        SwarmAttachments.ATTACHMENT_TYPES.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, SwarmGameTestRegistration::register);

        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, BeeColonyEvents::onEntityTick);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, BeeFlowerEvents::onEntityTick);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, BeeEcologyEvents::onEntityTick);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, BeeHiveEvents::onEntityTick);
        // Each post-tick of a PathfinderMob on a server level reports that mob to the population
        // registry, stamped with the level's current game time.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Mivebex::observeColonyMember);
        // The rally goal is added when an entity joins a level, not on every tick, so it is
        // installed each time the mob enters a level.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, Mivebex::addRallyGoal);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, SwarmCommands::register);
    }

    private static void observeColonyMember(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof PathfinderMob mob && mob.level() instanceof ServerLevel level) {
            ColonyPopulationRegistry.observe(level, mob, level.getGameTime());
        }
    }

    private static void addRallyGoal(EntityJoinLevelEvent event) {
        // Client-side copies are skipped. Only zombies, skeletons, spiders and creepers, including
        // their subclasses, get the goal.
        if (event.getEntity() instanceof PathfinderMob mob && !event.getLevel().isClientSide()
                && SwarmAgentProfiles.isSupported(mob)) {
            // In the vanilla goal selector a lower number runs first, so 4 places the rally goal
            // between the goals registered at lower and higher numbers.
            mob.goalSelector.addGoal(RALLY_GOAL_PRIORITY, new SwarmColonyRallyGoal(mob));
        }
    }
}
