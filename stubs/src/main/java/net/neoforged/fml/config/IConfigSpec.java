// Stand-in for NeoForge's IConfigSpec, written from the mod's calls.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
