// Stand-in for Minecraft 1.21.1's Bee, written from the mod's calls: its hive, flower, nectar and sting.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bee extends Animal {
    private BlockPos hivePos;
    private BlockPos savedFlowerPos;
    private boolean nectar;
    private boolean stung;
    private int stayOutOfHiveCountdown;

    /**
     * Registers no goals, unlike Minecraft's bee, so this bee only moves when a caller drives it.
     */
    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }

    public BlockPos getHivePos() { return hivePos; }
    public void setHivePos(BlockPos hivePos) { this.hivePos = hivePos; }
    public boolean hasHive() { return hivePos != null; }

    public BlockPos getSavedFlowerPos() { return savedFlowerPos; }
    public void setSavedFlowerPos(BlockPos savedFlowerPos) { this.savedFlowerPos = savedFlowerPos; }

    public boolean hasNectar() { return nectar; }
    public void setHasNectar(boolean nectar) { this.nectar = nectar; }
    public boolean hasStung() { return stung; }
    public void setHasStung(boolean stung) { this.stung = stung; }

    public void setStayOutOfHiveCountdown(int ticks) { stayOutOfHiveCountdown = ticks; }

    @Override public void tick() {
        super.tick();
        if (stayOutOfHiveCountdown > 0) stayOutOfHiveCountdown--;
    }
}
