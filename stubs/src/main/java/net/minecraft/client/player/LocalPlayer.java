// Stand-in for Minecraft's LocalPlayer (a stand-in, not the real class): the client's player. It
// shares the server player's UUID, position, rotation, level and chat, and is not in the entity
// list.
package net.minecraft.client.player;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.m_9236_());
        this.serverPlayer = serverPlayer;
        this.f_108617_ = new ClientPacketListener(serverPlayer);
    }

    /** Host helper: the same player on the integrated server. */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    @Override
    public UUID m_20148_() {
        return serverPlayer.m_20148_();
    }

    @Override
    public Vec3 m_20182_() {
        return serverPlayer.m_20182_();
    }

    @Override
    public float m_146908_() {
        return serverPlayer.m_146908_();
    }

    @Override
    public float getXRot() {
        return serverPlayer.getXRot();
    }

    @Override
    public void m_213846_(Component message) {
        serverPlayer.m_213846_(message);
    }

    @Override
    public List<String> getMessages() {
        return serverPlayer.getMessages();
    }
}
