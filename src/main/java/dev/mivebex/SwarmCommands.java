/*
 * Builds the /mivebex command tree and routes each leaf to a handler. The ai leaves switch the
 * external provider on, ask for an evaluation of the saved experiment history, or request a shadow
 * strategy. The experiment leaves start a named preset with a seed, or record the current run into
 * learning memory. The asynchronous handlers post a progress line, return 1 at once and report the
 * outcome later from the future's callback. The synchronous handlers report refusals with
 * sendFailure and return 0.
 */
package dev.mivebex;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.mivebex.ai.SwarmAiEvaluation;
import dev.mivebex.ai.SwarmAiLearningMemory;
import dev.mivebex.ai.SwarmAiLearningService;
import dev.mivebex.ai.SwarmAiShadowService;
import dev.mivebex.config.SwarmConfig;
import dev.mivebex.experiment.SwarmExperimentManager;
import dev.mivebex.experiment.SwarmExperimentMetrics;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /mivebex ai on|evaluate|shadow and /mivebex experiment start PRESET SEED|record. Answers that
 * come back from the provider are shown to the source that asked.
 */
public final class SwarmCommands {
    private SwarmCommands() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("mivebex")
                .then(Commands.literal("ai")
                        .then(Commands.literal("on").executes(context -> {
                            // Writes the config value in place. This tree has no leaf that turns
                            // the provider back off.
                            SwarmConfig.EXTERNAL_AI_ENABLED.set(true);
                            // Passing true also broadcasts the message to server operators, not
                            // just to the source.
                            context.getSource().sendSuccess(() -> Component.literal("Local Ollama provider enabled."), true);
                            return 1;
                        }))
                        .then(Commands.literal("evaluate").executes(context -> evaluate(context.getSource())))
                        .then(Commands.literal("shadow").executes(context -> shadow(context.getSource()))))
                .then(Commands.literal("experiment")
                        .then(Commands.literal("start")
                                .then(Commands.argument("preset", StringArgumentType.word())
                                        .then(Commands.argument("seed", IntegerArgumentType.integer())
                                                .executes(context -> start(context.getSource(),
                                                        StringArgumentType.getString(context, "preset"),
                                                        IntegerArgumentType.getInteger(context, "seed"))))))
                        .then(Commands.literal("record").executes(context -> record(context.getSource())))));
    }

    private static int start(CommandSourceStack source, String presetName, int seed) {
        SwarmExperimentManager.Preset preset;
        try {
            // Upper-casing with Locale.ROOT maps input typed in any case onto the constant name,
            // independent of the server's locale rules.
            preset = SwarmExperimentManager.Preset.valueOf(presetName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            // The list of choices is read from the enum itself, so it always matches the presets
            // that exist.
            source.sendFailure(Component.literal("Unknown preset " + presetName + "; use one of "
                    + Arrays.toString(SwarmExperimentManager.Preset.values()) + "."));
            return 0;
        }
        SwarmExperimentManager.start(source.getLevel(), preset, seed);
        // The reported tick is read after start has run, from the same level.
        source.sendSuccess(() -> Component.literal("Started experiment " + preset + " with seed " + seed
                + " at tick " + source.getLevel().getGameTime() + "."), true);
        return 1;
    }

    private static int record(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        try {
            // Combines the current metrics snapshot, the active preset's name, the seed and the
            // game time. Learning memory refuses by throwing IllegalStateException, and that
            // message is shown to the player as is.
            SwarmAiLearningMemory.RunRecord run = SwarmAiLearningMemory.get(level).record(
                    SwarmExperimentMetrics.snapshot(level), SwarmExperimentManager.activePreset().name(),
                    SwarmExperimentManager.seed(), level.getGameTime());
            source.sendSuccess(() -> Component.literal("Recorded experiment run #" + run.id() + " ("
                    + run.preset() + ", seed " + run.seed() + ", " + run.agentCount() + " agents, "
                    + run.elapsedTicks() + " ticks)."), true);
            return 1;
        } catch (IllegalStateException refused) {
            source.sendFailure(Component.literal(refused.getMessage()));
            return 0;
        }
    }

    private static int evaluate(CommandSourceStack source) {
        // Sent without broadcasting (false), because the real answer arrives later from the
        // callback.
        source.sendSuccess(() -> Component.literal("Evaluating the saved experiment history..."), false);
        // The command has already returned 1 by the time this callback runs. Success or failure is
        // known only here.
        SwarmAiLearningService.evaluate(source.getLevel()).whenComplete((evaluation, error) -> {
            if (error != null) {
                source.sendFailure(Component.literal("Evaluation failed: " + reason(error)));
                return;
            }
            // Assembles one multi-line message in a fixed order: a header with the confidence and
            // summary, then one line per finding, per suggested next experiment and per
            // data-quality note.
            StringBuilder text = new StringBuilder("Evaluation (" + evaluation.confidence() + " confidence): "
                    + evaluation.summary());
            for (SwarmAiEvaluation.Finding finding : evaluation.findings()) {
                text.append("\n- ").append(finding.metric()).append(' ').append(finding.trend())
                        .append(": ").append(finding.evidence());
            }
            for (SwarmAiEvaluation.ExperimentSuggestion next : evaluation.nextExperiments()) {
                text.append("\nNext: ").append(next.preset()).append(" - ").append(next.reason());
            }
            for (String note : evaluation.dataQualityNotes()) {
                text.append("\nNote: ").append(note);
            }
            // Everything goes out as a single chat component, so the player receives one message
            // rather than several.
            source.sendSuccess(() -> Component.literal(text.toString()), false);
        });
        return 1;
    }

    private static int shadow(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Sending a shadow strategy request..."), false);
        SwarmAiShadowService.request(source.getLevel()).whenComplete((answer, error) -> {
            // The provider's text is shown verbatim. The "not applied" label tells the player that
            // nothing in the swarm acts on it.
            if (error != null) source.sendFailure(Component.literal("Shadow request failed: " + reason(error)));
            else source.sendSuccess(() -> Component.literal("Shadow strategy (not applied): " + answer), false);
        });
        return 1;
    }

    /** A connection failure may carry no message of its own. */
    private static String reason(Throwable error) {
        // Falls back to toString, which at least names the exception class when the message is
        // null.
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }
}
