// Stand-in for NeoForge's bus Event, written from the mod's calls.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
