// Stand-in for Minecraft 1.21.1's MinecraftServer, written from the mod's calls: one overworld and a task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameRules gameRules = new GameRules();
    private final ServerLevel overworld;

    /** A null world folder keeps saved data in memory only. */
    public MinecraftServer(Path worldFolder) {
        overworld = new ServerLevel(this, Level.OVERWORLD,
                new DimensionDataStorage(worldFolder == null ? null : worldFolder.resolve("data")));
    }

    public ServerLevel overworld() { return overworld; }

    public GameRules getGameRules() { return gameRules; }

    /** Queues the task for the end of the next tick, from whichever thread calls. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer() {
        overworld.tick();
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
    }

    public void saveAllData() { overworld.getDataStorage().save(); }
}
