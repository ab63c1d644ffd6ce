// Stand-in for NeoForge's ModContainer, written from the mod's calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** The loaded mod as the host sees it; the stand-in keeps configs at their defaults unless set. */
public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, IConfigSpec> configs = new LinkedHashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    /**
     * Only stores the spec, one per type; NeoForge also tracks it for loading from its file.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) { configs.put(type, spec); }

    public Map<ModConfig.Type, IConfigSpec> getConfigs() { return configs; }
}
