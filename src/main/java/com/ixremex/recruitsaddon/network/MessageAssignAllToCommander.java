/*
 * Handles, on the server, a client request to put all of the sender's recruit groups under one
 * commander, identified only by a UUID. After a per-player throttle, it looks up the entity in the
 * sender's dimension, checks that the sender owns it, hands the bulk assignment to
 * RecruitsIntegration.assignAllGroupsToCommander, and on success sends refreshed leader screen
 * data to that player only. The cooldown map and cleanup timestamp are static, so all packets of
 * this type share them.
 */
package com.ixremex.recruitsaddon.network;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.integration.RecruitsIntegration;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.network.MessageToClientUpdateLeaderScreen;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Handles "assign all recruits to commander" command
 */
public class MessageAssignAllToCommander {

    // Rate limiting to prevent spam and memory leaks
    private static final Map<UUID, Long> PLAYER_COMMAND_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * For example, a command accepted at t=10000 ms causes one at 12999 to be rejected, because
     * 2999 < 3000. One at 13000 is accepted.
     */
    private static final long COMMAND_COOLDOWN_MS = 3000; // 3 seconds for bulk assignment
    /**
     * This is both the minimum gap between prune passes and the age after which a cooldown entry
     * is dropped.
     */
    private static final long CLEANUP_INTERVAL = 300000; // 5 minutes
    /**
     * It starts at 0, so the first accepted packet always runs a cleanup pass.
     */
    private static long lastCleanup = 0;

    private final UUID commanderUUID;

    public MessageAssignAllToCommander(UUID commanderUUID) {
        this.commanderUUID = commanderUUID;
    }

    public static void encode(MessageAssignAllToCommander msg, FriendlyByteBuf buf) {
        // Writes the single UUID field. decode must read exactly one UUID to match.
        buf.m_130077_(msg.commanderUUID);
    }

    public static MessageAssignAllToCommander decode(FriendlyByteBuf buf) {
        return new MessageAssignAllToCommander(buf.m_130259_());
    }

    /**
     * Handles assignment of all player units to a specific commander
     */
    public static void handle(MessageAssignAllToCommander msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the body later on the main server thread, so entity lookups and changes
        // happen there rather than on the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Rate limiting: Check if player is sending commands too frequently
            long currentTime = System.currentTimeMillis();
            // The cooldown is keyed by the sender's own UUID, so the packet contents cannot affect
            // it.
            Long lastCommandTime = PLAYER_COMMAND_COOLDOWNS.get(player.m_20148_());
            // A player with no entry yet, or whose entry was pruned, always passes.
            if (lastCommandTime != null && (currentTime - lastCommandTime) < COMMAND_COOLDOWN_MS) {
                // The remaining time is derived from the same numbers, e.g. a gap of 1200 ms logs
                // 3000 - 1200 = 1800 ms.
                ModMain.LOGGER.debug("Assign-all command rate-limited for player {} (cooldown: {}ms remaining)",
                        player.m_7755_().getString(), COMMAND_COOLDOWN_MS - (currentTime - lastCommandTime));
                return;
            }

            // Update cooldown tracking
            PLAYER_COMMAND_COOLDOWNS.put(player.m_20148_(), currentTime);

            // Periodic cleanup to prevent memory leaks
            if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
                // Pruning runs inside an accepted request, so with no traffic the map is never
                // pruned.
                cleanupOldCooldowns(currentTime);
                lastCleanup = currentTime;
            }

            // The lookup uses only the sender's current dimension, so a commander in another
            // dimension falls through to the not-found branch.
            Entity commanderEntity = player.f_8924_
                    .m_129880_(player.m_9236_().m_46472_())
                    .m_8791_(msg.commanderUUID);

            if (commanderEntity instanceof AbstractLeaderEntity commander) {
                // A commander with no owner is rejected the same way as one owned by someone else.
                if (commander.getOwnerUUID() == null || !commander.getOwnerUUID().equals(player.m_20148_())) {
                    ModMain.LOGGER.error("AssignAllToCommander: Commander {} not owned by player {}",
                            commander.m_7755_().getString(), player.m_7755_().getString());
                    return;
                }

                // Use RecruitsIntegration to handle assignment logic
                boolean success = RecruitsIntegration.assignAllGroupsToCommander(player, commander);

                // A false result sends nothing back, so the client gets no reply on failure.
                if (success) {
                    // Update leader's screen (waypoints, items, army size)
                    Main.SIMPLE_CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new MessageToClientUpdateLeaderScreen(
                                    commander.WAYPOINTS,
                                    commander.WAYPOINT_ITEMS,
                                    commander.getArmySize()
                            )
                    );
                }
            } else {
                ModMain.LOGGER.error("AssignAllToCommander: Commander not found with UUID: {}", msg.commanderUUID);
            }
        });
        // The packet is marked handled right after the work is queued, before that work has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Cleanup old cooldown entries to prevent memory leaks
     */
    private static void cleanupOldCooldowns(long currentTime) {
        // Only entries older than five minutes are removed. An entry aged 10000 ms has long passed
        // the 3000 ms cooldown but stays until a later pass.
        PLAYER_COMMAND_COOLDOWNS.entrySet().removeIf(entry ->
                (currentTime - entry.getValue()) > CLEANUP_INTERVAL
        );
        ModMain.LOGGER.debug("Cleaned up old assign-all cooldown entries, remaining: {}",
                PLAYER_COMMAND_COOLDOWNS.size());
    }
}
