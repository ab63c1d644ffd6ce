// Stand-in for Minecraft 1.21.1's LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    /** Sight is blocked by any block in between that is not air, checked every tenth of a block. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        double dx = other.getX() - getX(), dy = other.getEyeY() - getEyeY(), dz = other.getZ() - getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10.0D);
        BlockPos own = BlockPos.containing(getX(), getEyeY(), getZ());
        BlockPos theirs = BlockPos.containing(other.getX(), other.getEyeY(), other.getZ());
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            BlockPos at = BlockPos.containing(getX() + dx * t, getEyeY() + dy * t, getZ() + dz * t);
            if (!at.equals(own) && !at.equals(theirs) && !level().getBlockState(at).isAir()) return false;
        }
        return true;
    }
}
