/*
 * Counts and spends honeycomb item entities lying near a list of hive positions. Both public
 * methods go through collect, which gathers live honeycomb drops around each loaded hive, drops
 * duplicates, caps the tally and sorts the drops nearest hive first. consume then shrinks or
 * discards stacks in that order until the requested amount is taken.
 */
package dev.mivebex.bee;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Item-only wax ingredient cache. A nest does not create or own honeycomb items; it can spend
 * already-dropped stacks found in its bounded loaded neighbourhood.
 */
public final class BeeWaxStockpile {
    public static final int DEFAULT_RADIUS = 8;
    public static final int MAX_TRACKED_ITEM_ENTITIES = 256;
    /**
     * Both caps bound the work per query, so count can understate a larger pile, and consume of
     * more than 4096 returns false.
     */
    public static final int MAX_COUNTED_HONEYCOMB = 4096;

    private BeeWaxStockpile() {}

    public static int count(ServerLevel level, List<BlockPos> hives, int radius) {
        return collect(level, hives, radius).available();
    }

    public static boolean consume(ServerLevel level, List<BlockPos> hives, int radius, int amount) {
        if (amount < 1) throw new IllegalArgumentException("amount must be positive");
        Stockpile stockpile = collect(level, hives, radius);
        // Nothing is touched unless the capped tally covers the whole amount.
        if (stockpile.available() < amount) return false;
        int remaining = amount;
        for (ItemEntity entity : stockpile.items()) {
            if (!entity.isAlive() || !entity.getItem().is(Items.HONEYCOMB)) continue;
            // The count is changed on a copy and written back with setItem, or the entity is
            // discarded when the stack empties; amount 10 against a 6-stack discards it and leaves
            // 4 for the next nearest drop.
            ItemStack stack = entity.getItem().copy();
            int taken = Math.min(remaining, stack.getCount());
            stack.shrink(taken);
            if (stack.isEmpty()) entity.discard(); else entity.setItem(stack);
            remaining -= taken;
            if (remaining == 0) return true;
        }
        return false;
    }

    private record Stockpile(List<ItemEntity> items, int available) {}

    private static Stockpile collect(ServerLevel level, List<BlockPos> hives, int radius) {
        // Radius is limited to 1..16 blocks, so count and consume throw rather than scan a wider
        // area.
        if (level == null || hives == null || radius < 1 || radius > 16) {
            throw new IllegalArgumentException("invalid wax stockpile query");
        }
        Set<UUID> seen = new HashSet<>();
        List<ItemEntity> items = new ArrayList<>();
        int available = 0;
        for (BlockPos hive : hives) {
            if (hive == null || !level.isInWorldBounds(hive) || !level.hasChunkAt(hive)) continue;
            // inflate grows the one-block box by radius on every side, so radius 8 covers a
            // 17-block cube around the hive.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(hive).inflate(radius),
                    entity -> entity.isAlive() && entity.getItem().is(Items.HONEYCOMB))) {
                // Boxes of nearby hives overlap, and the UUID set keeps a drop found twice from
                // being counted twice.
                if (!seen.add(item.getUUID())) continue;
                items.add(item);
                // Example: 4000 counted plus a 64-stack gives 4064, and another 64 caps the tally
                // at 4096 and stops the scan.
                available = Math.min(MAX_COUNTED_HONEYCOMB, available + item.getItem().getCount());
                if (items.size() >= MAX_TRACKED_ITEM_ENTITIES || available >= MAX_COUNTED_HONEYCOMB) break;
            }
            if (items.size() >= MAX_TRACKED_ITEM_ENTITIES || available >= MAX_COUNTED_HONEYCOMB) break;
        }
        // Ordering by squared distance to the closest hive centre, then by entity id, makes the
        // spend order repeatable.
        items.sort(Comparator
                .comparingDouble((ItemEntity item) -> nearestHiveDistanceSq(item, hives))
                .thenComparingInt(Entity::getId));
        return new Stockpile(List.copyOf(items), available);
    }

    private static double nearestHiveDistanceSq(ItemEntity item, List<BlockPos> hives) {
        double nearest = Double.POSITIVE_INFINITY;
        for (BlockPos hive : hives) {
            if (hive == null) continue;
            // Adding 0.5 measures from the block centre; an item at (10.5, 64, 3) and a hive at
            // (10, 64, 3) are 0.5 apart, squared.
            double dx = item.getX() - (hive.getX() + 0.5);
            double dy = item.getY() - (hive.getY() + 0.5);
            double dz = item.getZ() - (hive.getZ() + 0.5);
            nearest = Math.min(nearest, dx * dx + dy * dy + dz * dz);
        }
        return nearest;
    }
}
