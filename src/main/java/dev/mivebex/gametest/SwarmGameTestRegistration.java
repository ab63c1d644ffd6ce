/*
 * Hands both game test classes to RegisterGameTestsEvent so the framework can collect their
 * annotated test methods.
 */
package dev.mivebex.gametest;

import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class SwarmGameTestRegistration {
    public static void register(RegisterGameTestsEvent event) {
        event.register(SwarmRuntimeGameTests.class);
        event.register(ConnectedColonyGameTests.class);
    }

    private SwarmGameTestRegistration() { }
}
