/*
 * Drives the /mivebex commands through a Brigadier dispatcher that is filled by posting
 * RegisterCommandsEvent, and captures each reply as a plain string. The tests check experiment
 * recording and the AI evaluate and shadow requests against a local Ollama server started once for
 * the class. Each test points OLLAMA_BASE_URL at that server and turns external AI off, and
 * restore() puts both settings back afterwards. Commands whose answer comes later are completed by
 * ticking the server until a second reply appears.
 */
package dev.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.mivebex.ai.SwarmAiEvaluation;
import dev.mivebex.ai.SwarmAiLearningMemory;
import dev.mivebex.ai.SwarmAiLearningService;
import dev.mivebex.ai.SwarmAiShadowService;
import dev.mivebex.config.SwarmConfig;
import dev.mivebex.experiment.SwarmExperimentMetrics;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.ollama.OllamaStandIn;

class SwarmCommandsTest {
    private static OllamaStandIn ollama;
    private String baseUrl;
    private boolean aiEnabled;
    private final MinecraftServer server = new MinecraftServer(null);
    private final ServerLevel level = server.overworld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * CopyOnWriteArrayList lets the waiting loop read the size and copy the list while replies are
     * still being added, without any extra locking.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * Every message sent to this source is turned into its plain string and appended to replies.
     */
    private final CommandSourceStack source = new CommandSourceStack(level, message -> replies.add(message.getString()));

    @BeforeAll
    static void startOllama() throws Exception {
        Host.load();
        ollama = OllamaStandIn.start(0);
    }

    @AfterAll
    static void stopOllama() {
        ollama.close();
    }

    @BeforeEach
    void setUp() throws Exception {
        // The current values are saved before being changed, because config values are static and
        // shared by every test.
        baseUrl = SwarmConfig.OLLAMA_BASE_URL.get();
        aiEnabled = SwarmConfig.EXTERNAL_AI_ENABLED.get();
        SwarmConfig.OLLAMA_BASE_URL.set("http://127.0.0.1:" + ollama.port());
        SwarmConfig.EXTERNAL_AI_ENABLED.set(false);
        // Each test has a fresh dispatcher, so the event is posted again each time to let the
        // listeners register their commands into it.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @AfterEach
    void restore() {
        SwarmConfig.OLLAMA_BASE_URL.set(baseUrl);
        SwarmConfig.EXTERNAL_AI_ENABLED.set(aiEnabled);
    }

    private List<String> run(String command) throws Exception {
        // Clearing first means the result holds only this command's replies, and the copy stays
        // fixed while later replies arrive.
        replies.clear();
        dispatcher.execute(command, source);
        return List.copyOf(replies);
    }

    /** Runs a command whose answer comes back on the server thread: ticks until it arrives. */
    private List<String> runAndWait(String command) throws Exception {
        run(command);
        long deadline = System.currentTimeMillis() + 20_000L;
        // Two replies are expected: the immediate acknowledgement and the later answer. Each pass
        // ticks the server so queued work can run, and the 20-second deadline keeps a lost answer
        // from hanging the test; the assert then lists what did arrive.
        while (replies.size() < 2 && System.currentTimeMillis() < deadline) {
            server.tickServer();
            Thread.sleep(5L);
        }
        assertEquals(2, replies.size(), replies::toString);
        return List.copyOf(replies);
    }

    @Test
    void experimentRunsAreRecordedAndEvaluatedThroughOllama() throws Exception {
        // With AI off, evaluate acknowledges and then fails at once, so both replies come from a
        // single run().
        assertEquals(List.of("Evaluating the saved experiment history...",
                "Evaluation failed: Enable the local Ollama provider first: /mivebex ai on."), run("mivebex ai evaluate"));
        assertEquals(List.of("Start an experiment before recording its results."), run("mivebex experiment record"));
        assertEquals(List.of("Local Ollama provider enabled."), run("mivebex ai on"));
        for (int i = 0; i < 3; i++) {
            Zombie zombie = EntityType.ZOMBIE.create(level);
            // Three zombies set 3 blocks apart are the 3 agents that the recorded runs report.
            zombie.setPos(3 * i, 1, 0);
            level.addFreshEntity(zombie);
        }
        assertEquals(List.of("Started experiment LOSSY_COMMS with seed 7 at tick 0."),
                run("mivebex experiment start LOSSY_COMMS 7"));
        // The experiment started at tick 0, so the first record reports 200 ticks, and one more
        // tick makes the second report 201.
        for (int i = 0; i < 200; i++) server.tickServer();
        assertEquals(List.of("Recorded experiment run #1 (LOSSY_COMMS, seed 7, 3 agents, 200 ticks)."),
                run("mivebex experiment record"));
        server.tickServer();
        assertEquals(List.of("Recorded experiment run #2 (LOSSY_COMMS, seed 7, 3 agents, 201 ticks)."),
                run("mivebex experiment record"));

        List<String> answer = runAndWait("mivebex ai evaluate");
        // The evaluation is read back from the level's stored memory, and the reply shown to the
        // player must match it.
        SwarmAiLearningMemory.EvaluationEntry stored = SwarmAiLearningMemory.get(level).lastEvaluation();
        SwarmAiEvaluation evaluation = stored.evaluation();
        assertEquals(SwarmConfig.OLLAMA_MODEL.get(), stored.model());
        assertFalse(evaluation.summary().isBlank());
        // The shown text is the stored evaluation: a headline, then one line per finding,
        // suggestion and note.
        assertTrue(answer.get(1).startsWith("Evaluation (" + evaluation.confidence() + " confidence): "
                + evaluation.summary()), answer.get(1));
        // One headline line plus one line per list entry, so no entry may itself span several
        // lines.
        assertEquals(1 + evaluation.findings().size() + evaluation.nextExperiments().size()
                + evaluation.dataQualityNotes().size(), answer.get(1).split("\n").length);
        // The in-flight flag must be clear once the answer is in, or the next request would be
        // refused.
        assertFalse(SwarmAiLearningService.requestInFlight());
    }

    @Test
    void shadowRequestShowsAnAnswerThatIsNeverApplied() throws Exception {
        run("mivebex ai on");
        List<String> answer = runAndWait("mivebex ai shadow");
        assertEquals("Sending a shadow strategy request...", answer.get(0));
        String shown = "Shadow strategy (not applied): ";
        assertTrue(answer.get(1).startsWith(shown), answer.get(1));
        // The text after the prefix must parse as a JSON object with exactly these three keys.
        assertEquals(Set.of("strategy", "rationale", "confidence"),
                JsonParser.parseString(answer.get(1).substring(shown.length())).getAsJsonObject().keySet());
        assertFalse(SwarmAiShadowService.requestInFlight());
        // A shadow answer is only shown, so nothing is stored as an evaluation.
        assertNull(SwarmAiLearningMemory.get(level).lastEvaluation());
    }

    @Test
    void anUnreachableOllamaFailsTheEvaluationAndReleasesTheClaim() throws Exception {
        // Starting and then closing a server leaves a port that nothing listens on, so every
        // request fails to connect.
        OllamaStandIn gone = OllamaStandIn.start(0);
        gone.close();
        SwarmConfig.OLLAMA_BASE_URL.set("http://127.0.0.1:" + gone.port());
        run("mivebex ai on");
        SwarmAiLearningMemory memory = SwarmAiLearningMemory.get(level);
        // An active snapshot at 300 ticks with 3 agents and every counter at 0, recorded twice so
        // the evaluation has a history to send.
        SwarmExperimentMetrics.Snapshot metrics = new SwarmExperimentMetrics.Snapshot(true, 300, 3,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        memory.record(metrics, "BASELINE", 1, 1);
        memory.record(metrics, "BASELINE", 1, 2);
        // The second attempt must reach Ollama again, not be refused as already in flight.
        for (int attempt = 0; attempt < 2; attempt++) {
            String failure = runAndWait("mivebex ai evaluate").get(1);
            assertTrue(failure.startsWith("Evaluation failed: ") && !failure.contains("in flight"), failure);
        }
        // After both failures the claim is released and no evaluation is stored.
        assertFalse(SwarmAiLearningService.requestInFlight());
        assertNull(memory.lastEvaluation());
    }
}
