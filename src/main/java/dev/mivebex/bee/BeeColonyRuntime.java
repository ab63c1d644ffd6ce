/*
 * Keeps one lazily created instance of each bee memory per ServerLevel, so alarms, claim ledgers
 * and other colony state persist across ticks for that level. Repeated calls with the same level
 * return the same instance. WeakHashMap keys let a level's memories become collectable once
 * nothing else references the level.
 */
package dev.mivebex.bee;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class BeeColonyRuntime {
    private static final Map<ServerLevel, BeeHiveAlarmMemory> ALARMS = new WeakHashMap<>();
    private static final Map<ServerLevel, BeeFlowerMemory> FLOWERS = new WeakHashMap<>();
    private static final Map<ServerLevel, BeeTaskMemory> TASKS = new WeakHashMap<>();
    private static final Map<ServerLevel, BeeForagingCycleMemory> CYCLES = new WeakHashMap<>();
    private static final Map<ServerLevel, BeeHiveColonyMemory> HIVES = new WeakHashMap<>();
    private static final Map<ServerLevel, BeeHiveGrowthMemory> GROWTH = new WeakHashMap<>();
    private static final Map<ServerLevel, BeeColonyEconomyMemory> ECONOMY = new WeakHashMap<>();

    public static BeeHiveAlarmMemory alarms(ServerLevel level) {
        // computeIfAbsent creates the memory on the first call for a level; later calls return
        // that instance.
        return ALARMS.computeIfAbsent(level, unused -> new BeeHiveAlarmMemory());
    }

    public static BeeFlowerMemory flowers(ServerLevel level) {
        return FLOWERS.computeIfAbsent(level, unused -> new BeeFlowerMemory());
    }

    public static BeeTaskMemory tasks(ServerLevel level) {
        return TASKS.computeIfAbsent(level, unused -> new BeeTaskMemory());
    }

    public static BeeForagingCycleMemory cycles(ServerLevel level) {
        return CYCLES.computeIfAbsent(level, unused -> new BeeForagingCycleMemory());
    }

    public static BeeHiveColonyMemory hives(ServerLevel level) {
        return HIVES.computeIfAbsent(level, unused -> new BeeHiveColonyMemory());
    }

    public static BeeHiveGrowthMemory growth(ServerLevel level) {
        return GROWTH.computeIfAbsent(level, unused -> new BeeHiveGrowthMemory());
    }

    public static BeeColonyEconomyMemory economy(ServerLevel level) {
        return ECONOMY.computeIfAbsent(level, unused -> new BeeColonyEconomyMemory());
    }

    private BeeColonyRuntime() {
    }
}
