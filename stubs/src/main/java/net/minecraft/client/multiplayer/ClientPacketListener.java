// Stand-in for Minecraft's ClientPacketListener (a stand-in, not the real class): the client's
// connection; a command sent through it runs on the integrated server as that player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) {
        this.player = player;
    }

    public void m_246623_(String command) {
        player.f_8924_.runCommand(player, command);
    }
}
