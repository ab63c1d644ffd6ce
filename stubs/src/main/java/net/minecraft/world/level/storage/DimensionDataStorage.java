// Stand-in for Minecraft 1.21.1's DimensionDataStorage, written from the mod's calls: saved data kept as data/NAME.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** With no folder (a game test level) the data lives in memory only. */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            Path file = folder == null ? null : folder.resolve(key + ".dat");
            if (file == null || !Files.exists(file)) return factory.constructor().get();
            // A failed read throws here, where vanilla logs it and starts fresh data; no data
            // fixing runs, and registries are EMPTY.
            try {
                return factory.deserializer().apply(
                        NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"),
                        HolderLookup.Provider.EMPTY);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    /** Writes each dirty entry as {data: ...}. */
    public void save() {
        if (folder == null) return;
        try {
            Files.createDirectories(folder);
            for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
                if (!entry.getValue().isDirty()) continue;
                CompoundTag root = new CompoundTag();
                root.put("data", entry.getValue().save(new CompoundTag(), HolderLookup.Provider.EMPTY));
                // Written without vanilla's DataVersion entry.
                NbtIo.writeCompressed(root, folder.resolve(entry.getKey() + ".dat"));
                entry.getValue().setDirty(false);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
