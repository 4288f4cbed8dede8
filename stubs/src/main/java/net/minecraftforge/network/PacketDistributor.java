// Stand-in for Forge's PacketDistributor (a stand-in, not the real class): picks who receives a
// message sent to clients.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(target.get());
    }

    /** The chosen receiver. */
    public record PacketTarget(Object receiver) {}
}
