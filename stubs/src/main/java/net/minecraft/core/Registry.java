// Stand-in for Minecraft 1.21.1's Registry, written from the mod's calls; only its keys are used.
package net.minecraft.core;

public interface Registry<T> {
}
