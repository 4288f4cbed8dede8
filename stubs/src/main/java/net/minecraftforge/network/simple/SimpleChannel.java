// Stand-in for Forge's SimpleChannel (a stand-in, not the real class). sendToServer encodes the
// message into a FriendlyByteBuf, decodes it, and runs its handler with the local client's player
// on the integrated server as sender; send delivers to a player's client and keeps a record.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Registration<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    /** One message delivered to a player's client. */
    public record Delivery(Object receiver, Object message) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> registrations = new HashMap<>();
    private final List<Delivery> deliveries = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registrations.put(type, new Registration<>(encoder, decoder, handler));
    }

    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M message) {
        Registration<M> registration = (Registration<M>) registrations.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registration.encoder().accept(message, buf);
        M decoded = registration.decoder().apply(buf.flip());
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer sender = minecraft == null || minecraft.f_91074_ == null ? null : minecraft.f_91074_.getServerPlayer();
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        registration.handler().accept(decoded, () -> context);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        deliveries.add(new Delivery(target.receiver(), message));
    }

    /** Host helper: the messages delivered to clients so far. */
    public List<Delivery> getDeliveries() {
        return deliveries;
    }
}
