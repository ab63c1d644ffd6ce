// Stand-in for Minecraft 1.21.1's GameRules: the boolean rules the mod reads, written from its calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing");
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning");

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public BooleanValue getRule(Key<BooleanValue> key) { return rules.computeIfAbsent(key, unused -> new BooleanValue()); }

    public record Key<T>(String getId) { }

    /** Both rules the mod reads are on by default. */
    public static final class BooleanValue {
        private boolean value = true;

        public boolean get() { return value; }

        /**
         * The server is ignored here; Minecraft's set also runs the rule's change callback with
         * it.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
