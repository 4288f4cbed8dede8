// Stand-in for Minecraft's integrated server (a stand-in, not the real server): one flat level, a
// player list and the command dispatcher. Starting it posts RegisterCommandsEvent; each tick posts
// ServerTickEvent START, ticks the entities, then posts END.
package net.minecraft.server;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Host helper: starts the server. */
    public MinecraftServer() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return overworld.m_46472_().equals(dimension) ? overworld : null;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** Host helper. */
    public ServerLevel overworld() {
        return overworld;
    }

    /** Host helper: a player joins at the given place. */
    public ServerPlayer addPlayer(String name, int permissionLevel, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(this, overworld, name, permissionLevel);
        player.setPos(x, y, z);
        playerList.getPlayers().add(player);
        return overworld.addFreshEntity(player);
    }

    /** Host helper: one server tick. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Host helper: runs a command as the player typed it; errors go to the player's chat. */
    public int runCommand(ServerPlayer player, String command) {
        return runCommand(player.createCommandSourceStack(), command);
    }

    /** Host helper: runs a command from a source; a syntax error is sent to it as a failure. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    /** Host helper: stops the server; its level unloads. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
    }
}
