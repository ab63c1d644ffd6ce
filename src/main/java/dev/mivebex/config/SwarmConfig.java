/*
 * Declares every common-config setting on one shared builder and bundles them into SPEC. Static
 * blocks and field initializers run in source order, so each push opens a section (bees, nests,
 * experiments, ai) holding the fields declared before its pop, and those keys sit under that
 * section path. SPEC is built last, after the final pop; a field placed below it would not be part
 * of the spec, and a missing or misplaced pop would put later keys in the wrong section.
 */
package dev.mivebex.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's common config. Ranges keep every reader valid: a hive scan takes 1 to 33 hives, the
 * age multiplier 1 to 8 and the honey multiplier 1 to 5.
 */
public final class SwarmConfig {
    /**
     * Every initializer below writes into this builder, so it has to be the first static field.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER.define("enabled", true);

    static { BUILDER.push("bees"); }
    public static final ModConfigSpec.BooleanValue BEE_COLONY_SHELTER_ENABLED = BUILDER.define("colonyShelterEnabled", true);
    public static final ModConfigSpec.BooleanValue BEE_FLOWER_RECRUITMENT_ENABLED = BUILDER.define("flowerRecruitmentEnabled", true);
    public static final ModConfigSpec.BooleanValue BEE_CONNECTED_HIVE_GROWTH_ENABLED = BUILDER.define("connectedHiveGrowthEnabled", true);
    public static final ModConfigSpec.BooleanValue BEE_COLONY_REPRODUCTION_ENABLED = BUILDER.define("colonyReproductionEnabled", true);
    public static final ModConfigSpec.BooleanValue BEE_HONEY_BONUS_ENABLED = BUILDER.define("honeyBonusEnabled", true);
    /**
     * defineInRange takes a default, then an inclusive minimum and maximum; for example
     * ageSpeedMultiplier defaults to 2 and accepts 1 to 8.
     */
    public static final ModConfigSpec.IntValue BEE_AGE_SPEED_MULTIPLIER = BUILDER.defineInRange("ageSpeedMultiplier", 2, 1, 8);
    public static final ModConfigSpec.IntValue BEE_HONEY_PRODUCTION_MULTIPLIER = BUILDER.defineInRange("honeyProductionMultiplier", 2, 1, 5);
    /**
     * The minimum of 3 equals the default, the same three occupants a vanilla hive holds, so
     * capacity can only grow from there.
     */
    public static final ModConfigSpec.IntValue BEE_HIVE_CAPACITY = BUILDER.defineInRange("hiveCapacity", 3, 3, 16);
    public static final ModConfigSpec.IntValue BEE_HIVE_MAX_EXTENSIONS = BUILDER.defineInRange("hiveMaxExtensions", 4, 0, 32);
    public static final ModConfigSpec.IntValue BEE_HIVE_HONEY_RESERVE = BUILDER.defineInRange("hiveHoneyReserve", 2, 0, 4);
    public static final ModConfigSpec.IntValue BEE_HIVE_WAX_COST = BUILDER.defineInRange("hiveWaxCost", 3, 1, 64);
    /**
     * Cooldowns and intervals are counted in game ticks: 2400 ticks is two minutes at the standard
     * 20 ticks per second. This cooldown may be 0, while the reproduction interval below cannot
     * drop under 20.
     */
    public static final ModConfigSpec.IntValue BEE_HIVE_GROWTH_COOLDOWN_TICKS = BUILDER.defineInRange("hiveGrowthCooldownTicks", 2400, 0, 72000);
    public static final ModConfigSpec.IntValue BEE_COLONY_MAX_POPULATION = BUILDER.defineInRange("colonyMaxPopulation", 24, 3, 128);
    public static final ModConfigSpec.IntValue BEE_REPRODUCTION_INTERVAL_TICKS = BUILDER.defineInRange("reproductionIntervalTicks", 1200, 20, 72000);
    static { BUILDER.pop(); }

    static { BUILDER.push("nests"); }
    public static final ModConfigSpec.BooleanValue NEST_CONNECTED_CORE_GROWTH_ENABLED = BUILDER.define("connectedCoreGrowthEnabled", true);
    public static final ModConfigSpec.BooleanValue NEST_COLONY_RALLY_ENABLED = BUILDER.define("colonyRallyEnabled", true);
    static { BUILDER.pop(); }

    static { BUILDER.push("experiments"); }
    /**
     * Both rates are fractions bounded to 0 through 1, and every experiment setting defaults to 0.
     */
    public static final ModConfigSpec.DoubleValue COMMUNICATION_PACKET_DROP_RATE = BUILDER.defineInRange("communicationPacketDropRate", 0.0D, 0.0D, 1.0D);
    public static final ModConfigSpec.IntValue COMMUNICATION_LATENCY_TICKS = BUILDER.defineInRange("communicationLatencyTicks", 0, 0, 200);
    public static final ModConfigSpec.DoubleValue SENSING_DROPOUT_RATE = BUILDER.defineInRange("sensingDropoutRate", 0.0D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue SENSING_MAX_HORIZONTAL_NOISE = BUILDER.defineInRange("sensingMaxHorizontalNoise", 0.0D, 0.0D, 16.0D);
    static { BUILDER.pop(); }

    static { BUILDER.push("ai"); }
    /**
     * Off by default; SwarmCommandsTest changes it with set() and puts the old value back after
     * each test.
     */
    public static final ModConfigSpec.BooleanValue EXTERNAL_AI_ENABLED = BUILDER.define("externalAiEnabled", false);
    public static final ModConfigSpec.ConfigValue<String> OLLAMA_BASE_URL = BUILDER.define("ollamaBaseUrl", "http://127.0.0.1:11434");
    public static final ModConfigSpec.ConfigValue<String> OLLAMA_MODEL = BUILDER.define("ollamaModel", "llama3.2");
    /**
     * In milliseconds: one second to ten minutes, one minute by default.
     */
    public static final ModConfigSpec.IntValue OLLAMA_TIMEOUT_MS = BUILDER.defineInRange("ollamaTimeoutMs", 60000, 1000, 600000);
    public static final ModConfigSpec.ConfigValue<String> OLLAMA_KEEP_ALIVE = BUILDER.define("ollamaKeepAlive", "5m");
    static { BUILDER.pop(); }

    public static final ModConfigSpec SPEC = BUILDER.build();

    private SwarmConfig() {}
}
