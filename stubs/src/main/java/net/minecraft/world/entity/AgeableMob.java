// Stand-in for Minecraft 1.21.1's AgeableMob, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A negative age is a baby growing up; it moves one tick toward 0 each tick. */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isBaby() { return age < 0; }

    @Override public void tick() {
        super.tick();
        if (age < 0) age++;
        else if (age > 0) age--;
    }
}
