// Stand-in for Minecraft's ServerPlayer (a stand-in, not the real class): a player on the server
// with an op level.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level);
        this.f_8924_ = server;
        this.permissionLevel = permissionLevel;
        setCustomName(name);
    }

    /** Host helper: the command source of this player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel);
    }
}
