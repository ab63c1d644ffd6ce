// Stand-in for Minecraft 1.21.1's ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /**
     * Bare flag; Minecraft derives it from game mode.
     */
    private boolean spectator;

    public ServerPlayer(EntityType<? extends ServerPlayer> type, Level level) { super(type, level); }

    @Override public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }
}
