// Stand-in for Minecraft 1.21.1's PathNavigation, written from the mod's calls: it moves the mob straight toward its destination.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private static final double ARRIVAL_DISTANCE = 0.5D;
    private final Mob mob;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speedModifier;
    private boolean moving;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        targetX = x;
        targetY = y;
        targetZ = z;
        this.speedModifier = speedModifier;
        moving = true;
        // Always true, unlike Minecraft, which returns false when it finds no path; this stub
        // moves straight through blocks.
        return true;
    }

    public boolean isDone() { return !moving; }

    public void stop() { moving = false; }

    /** One step of the mob's speed times the modifier; the path ends on arrival. */
    public void tick() {
        if (!moving) return;
        double dx = targetX - mob.getX(), dy = targetY - mob.getY(), dz = targetZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = mob.getType().movementSpeed() * speedModifier;
        if (distance <= Math.max(step, ARRIVAL_DISTANCE)) {
            mob.setPos(targetX, targetY, targetZ);
            moving = false;
            return;
        }
        mob.setPos(mob.getX() + dx / distance * step, mob.getY() + dy / distance * step, mob.getZ() + dz / distance * step);
    }
}
