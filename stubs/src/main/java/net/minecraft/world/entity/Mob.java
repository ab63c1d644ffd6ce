// Stand-in for Minecraft 1.21.1's Mob, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public PathNavigation getNavigation() { return navigation; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    /**
     * Always false in this stub, unlike Minecraft, where a mob's NoAI flag can make it true.
     */
    public boolean isNoAi() { return false; }

    @Override public void tick() {
        if (target != null && !target.isAlive()) target = null;
        goalSelector.tick();
        navigation.tick();
    }
}
