/*
 * Decides swarm membership with a plain instanceof test against four vanilla classes. Subclasses
 * of those classes qualify, and any other PathfinderMob is left out.
 */
package dev.mivebex.agent;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;

/** The vanilla mobs that join the swarm, one kind for each archetype. */
public final class SwarmAgentProfiles {
    private SwarmAgentProfiles() {}

    /**
     * Zombies, skeletons, spiders and creepers, with the subclasses of each. Strays, wither
     * skeletons and bogged extend AbstractSkeleton, not Skeleton, so they are not included.
     */
    public static boolean isSupported(PathfinderMob mob) {
        return mob instanceof Zombie || mob instanceof Skeleton || mob instanceof Spider || mob instanceof Creeper;
    }
}
