// Stand-in for Minecraft 1.21.1's CommandSourceStack, written from the mod's calls: replies go to one output.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Consumer<Component> output;

    public CommandSourceStack(ServerLevel level, Consumer<Component> output) {
        this.level = level;
        this.output = output;
    }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return level.getServer(); }

    /**
     * broadcastToAdmins is ignored; Minecraft would also relay the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    public void sendFailure(Component message) { output.accept(message); }
}
