// Stand-in for Minecraft 1.21.1's BeehiveBlockEntity, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the bees that went inside; the stand-in never releases them. */
public class BeehiveBlockEntity extends BlockEntity {
    public static final int MAX_OCCUPANTS = 3;
    private final List<UUID> stored = new ArrayList<>();

    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEEHIVE, pos, state);
    }

    public int getOccupantCount() { return stored.size(); }

    public boolean isFull() { return stored.size() >= MAX_OCCUPANTS; }

    /** The entity enters: it leaves the level and is kept by its id. */
    public void addOccupant(Entity occupant) {
        if (isFull()) return;
        // Only the id is kept; Minecraft saves the bee's data so it can leave again.
        occupant.discard();
        stored.add(occupant.getUUID());
        setChanged();
    }
}
