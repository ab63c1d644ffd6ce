// Stand-in for NeoForge's RegisterGameTestsEvent, written from the mod's calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.bus.api.Event;

/** Collects the classes whose static @GameTest methods the game test server runs. */
public class RegisterGameTestsEvent extends Event {
    private final Set<Class<?>> classes = new LinkedHashSet<>();

    public void register(Class<?> testClass) { classes.add(testClass); }

    public Set<Class<?>> getClasses() { return classes; }
}
