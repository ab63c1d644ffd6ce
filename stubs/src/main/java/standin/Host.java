// Stand-in for the NeoForge host (the game and its mod loader), written from the mod's calls. It
// finds the mod through its neoforge.mods.toml and @Mod class, then runs the game test server or a
// dedicated server console.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Usage: Host gametest | Host server [world folder]. */
public final class Host {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("\\[\\[mods]][^\\[]*?^\\s*modId\\s*=\\s*\"([^\"]+)\"",
            Pattern.MULTILINE | Pattern.DOTALL);
    private static final BlockPos TEST_ORIGIN = new BlockPos(16, 64, 16);
    private static IEventBus modBus;

    private Host() {}

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "server";
        load();
        if (mode.equals("gametest")) {
            System.exit(runGameTests() ? 0 : 1);
        }
        runServer(Path.of(args.length > 1 ? args[1] : "world"));
        System.exit(0);
    }

    /**
     * Constructs every mod found on the class path (once per process) and posts the registry
     * events on its mod bus. Returns that bus.
     */
    public static synchronized IEventBus load() throws IOException, ReflectiveOperationException {
        if (modBus != null) return modBus;
        modBus = new EventBus();
        for (URL toml : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher ids = MOD_ID.matcher(text);
            while (ids.find()) {
                Class<?> modClass = findModClass(toml, ids.group(1))
                        .orElseThrow(() -> new IllegalStateException("No @Mod class for " + ids.group(1)));
                ModContainer container = new ModContainer(ids.group(1));
                construct(modClass, container);
                readConfigs(container);
                System.out.println("Loaded mod " + ids.group(1));
            }
        }
        // Only these three registries get a RegisterEvent; NeoForge posts one for every registry,
        // so holders of any other registry stay unbound here.
        modBus.post(new RegisterEvent(Registries.BLOCK));
        modBus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES));
        return modBus;
    }

    private static void construct(Class<?> modClass, ModContainer container) throws ReflectiveOperationException {
        // Uses the first public constructor, and parameters other than IEventBus and ModContainer
        // get null; NeoForge also supplies Dist and rejects unknown types.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            arguments[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : null;
        }
        constructor.newInstance(arguments);
    }

    /**
     * Reads config/MODID-TYPE.toml from the working folder where one exists: `key = value` lines,
     * under [section] headers, set the spec's value at section.key.
     */
    private static void readConfigs(ModContainer container) throws IOException {
        // An out-of-range or unparsable value throws here and stops loading; NeoForge corrects it
        // to the default and writes a missing file with defaults.
        for (Map.Entry<ModConfig.Type, IConfigSpec> config : container.getConfigs().entrySet()) {
            Path file = Path.of("config", container.getModId() + "-" + config.getKey().name().toLowerCase() + ".toml");
            if (!Files.exists(file) || !(config.getValue() instanceof ModConfigSpec spec)) continue;
            String section = "";
            for (String line : Files.readAllLines(file)) {
                line = line.strip();
                if (line.startsWith("[")) {
                    section = line.replaceAll("[\\[\\]\\s]", "") + ".";
                } else if (line.contains("=") && !line.startsWith("#")) {
                    String key = section + line.substring(0, line.indexOf('=')).strip();
                    String value = line.substring(line.indexOf('=') + 1).strip().replaceAll("^\"|\"$", "");
                    for (ModConfigSpec.ConfigValue<?> entry : spec.getValues()) {
                        if (entry.getPath().equals(key)) set(entry, value);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(ModConfigSpec.ConfigValue<T> entry, String value) {
        Object current = entry.getDefault();
        entry.set((T) (current instanceof Boolean ? Boolean.valueOf(value) : current instanceof Integer
                ? Integer.valueOf(value) : current instanceof Double ? Double.valueOf(value) : value));
    }

    /** Looks through the classes beside the toml (its folder or jar) for @Mod(modId). */
    private static Optional<Class<?>> findModClass(URL toml, String modId) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException exception) {
                throw new IOException(exception);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class"))
                        .forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
            }
        }
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        ClassLoader.getSystemClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) return Optional.of(type);
            } catch (LinkageError | ClassNotFoundException ignored) {
                // A class that cannot load is not the mod's entry point.
            }
        }
        return Optional.empty();
    }

    /** Runs every registered game test; prints a line each and the totals. */
    public static boolean runGameTests() throws IOException {
        RegisterGameTestsEvent event = modBus.post(new RegisterGameTestsEvent());
        int passed = 0;
        int failed = 0;
        for (Class<?> testClass : event.getClasses()) {
            List<Method> methods = new ArrayList<>(List.of(testClass.getMethods()));
            methods.removeIf(method -> !method.isAnnotationPresent(GameTest.class));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method method : methods) {
                String name = testClass.getSimpleName().toLowerCase() + "." + method.getName().toLowerCase();
                String failure = runGameTest(testClass, method);
                if (failure == null) {
                    passed++;
                    System.out.println("PASS " + name);
                } else {
                    failed++;
                    System.out.println("FAIL " + name + ": " + failure);
                }
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed == 0 && passed > 0;
    }

    /** Null when the test succeeds, else why it failed. */
    private static String runGameTest(Class<?> testClass, Method method) throws IOException {
        GameTest test = method.getAnnotation(GameTest.class);
        PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? method.getAnnotation(PrefixGameTestTemplate.class) : testClass.getAnnotation(PrefixGameTestTemplate.class);
        String template = prefix == null || prefix.value()
                ? testClass.getSimpleName().toLowerCase() + "." + test.template() : test.template();
        // Each test gets a fresh server and runs alone; vanilla runs tests in batches side by side
        // in one level.
        MinecraftServer server = new MinecraftServer(null);
        placeTemplate(server.overworld(), test.templateNamespace(), template);
        GameTestHelper helper = new GameTestHelper(server.overworld(), TEST_ORIGIN);
        try {
            method.invoke(null, helper);
            for (int tick = 0; tick < test.timeoutTicks() && !helper.hasSucceeded(); tick++) {
                server.tickServer();
                helper.checkCriterion();
            }
        } catch (InvocationTargetException exception) {
            return String.valueOf(exception.getCause());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return String.valueOf(exception);
        }
        if (helper.hasSucceeded()) return null;
        return "timed out after " + test.timeoutTicks() + " ticks"
                + (helper.lastFailure() == null ? "" : ": " + helper.lastFailure());
    }

    /** Reads data/NAMESPACE/structure/PATH.nbt and places its blocks from TEST_ORIGIN. */
    private static void placeTemplate(ServerLevel level, String namespace, String path) throws IOException {
        String resource = "data/" + namespace + "/structure/" + path + ".nbt";
        CompoundTag structure;
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing game test template " + resource);
            structure = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
        // Each block is placed in its default state: the palette's Properties, block entity data
        // and the template's entities are dropped, unlike vanilla.
        ListTag palette = structure.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = structure.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            String id = palette.getCompound(entry.getInt("state")).getString("Name");
            Block block = Blocks.byId(id);
            if (block == null) throw new IOException("Unknown block " + id + " in " + resource);
            level.setBlock(TEST_ORIGIN.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2)), block.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * An overworld ticking 20 times a second; commands come from standard input and replies go
     * to standard output. Saved data is written to the world folder on stop.
     */
    private static void runServer(Path worldFolder) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(worldFolder);
        ServerLevel level = server.overworld();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(level, message -> System.out.println(message.getString()));
        boolean[] running = {true};
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String command = line.strip().replaceFirst("^/", "");
                    if (command.isEmpty()) continue;
                    server.execute(() -> runCommand(command, dispatcher, console, running));
                    if (command.equals("stop")) return;
                }
            } catch (IOException ignored) {
                // Standard input closed: stop as if asked.
            }
            server.execute(() -> running[0] = false);
        }, "Server console handler");
        input.setDaemon(true);
        input.start();
        System.out.println("Done!");
        long next = System.nanoTime();
        while (running[0]) {
            server.tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.out.println("Stopping server");
        server.saveAllData();
    }

    private static void runCommand(String command, CommandDispatcher<CommandSourceStack> dispatcher,
                                   CommandSourceStack console, boolean[] running) {
        // Besides the mods' commands, only stop and summon are handled; other vanilla commands are
        // absent.
        String[] words = command.split("\\s+");
        if (words[0].equals("stop")) {
            running[0] = false;
        } else if (words[0].equals("summon")) {
            summon(words, console.getLevel());
        } else {
            try {
                dispatcher.execute(command, console);
            } catch (CommandSyntaxException exception) {
                System.out.println(exception.getMessage());
            } catch (RuntimeException exception) {
                System.out.println("An unexpected error occurred trying to execute that command: " + exception);
            }
        }
    }

    /** Vanilla's summon: summon <entity> <x> <y> <z>. */
    private static void summon(String[] words, ServerLevel level) {
        // Needs all three coordinates as plain numbers; vanilla's summon also takes ~ and ^
        // positions, omitted coordinates and nbt.
        Optional<EntityType<?>> type = words.length == 5 ? EntityType.byString(words[1]) : Optional.empty();
        if (type.isEmpty()) {
            System.out.println("Usage: summon <entity> <x> <y> <z>");
            return;
        }
        try {
            Entity entity = type.get().create(level);
            entity.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            System.out.println(level.addFreshEntity(entity) ? "Summoned new " + type.get() : "Unable to summon entity");
        } catch (NumberFormatException exception) {
            System.out.println("Usage: summon <entity> <x> <y> <z>");
        }
    }
}
