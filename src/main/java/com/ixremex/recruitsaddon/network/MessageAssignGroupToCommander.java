/*
 * Handles, on the server, a client request to assign one numbered recruit group of the sender to a
 * commander. The packet carries the commander UUID, a player UUID that must match the sender, and
 * the group id. The queued task runs a fixed order of checks: sender match, a two-second
 * per-player throttle, entity lookup in the sender's level, ownership, and group range. Only then
 * does it call RecruitsIntegration.assignGroupToCommander, log the army size before and after, and
 * send a leader screen refresh on success. Exceptions raised after the throttle are caught and
 * logged inside the task.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Its cooldown map is separate from the one in MessageAssignAllToCommander, so a group assignment
 * and an assign-all request do not throttle each other.
 */
public class MessageAssignGroupToCommander {

    // Rate limiting to prevent spam and memory leaks
    private static final Map<UUID, Long> PLAYER_COMMAND_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * For example, a request at t=5000 ms blocks any further request from that player until
     * t=7000.
     */
    private static final long COMMAND_COOLDOWN_MS = 2000; // 2 seconds between commands per player
    /**
     * This is both the minimum gap between prune passes and the age after which an entry is
     * removed.
     */
    private static final long CLEANUP_INTERVAL = 300000; // Clean up old entries every 5 minutes
    /**
     * Starting at 0 means the first accepted request runs a cleanup pass.
     */
    private static long lastCleanup = 0;

    private UUID commanderUUID;
    private UUID playerUUID;
    private int groupId;

    /**
     * Leaves both UUIDs null and groupId at 0.
     */
    public MessageAssignGroupToCommander() {}

    public MessageAssignGroupToCommander(UUID commanderUUID, UUID playerUUID, int groupId) {
        this.commanderUUID = commanderUUID;
        this.playerUUID = playerUUID;
        this.groupId = groupId;
    }

    /**
     * The write order is commander UUID, player UUID, then the int group id. decode reads the
     * fields back in the same order.
     */
    public static void encode(MessageAssignGroupToCommander packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.commanderUUID);
        buffer.m_130077_(packet.playerUUID);
        buffer.writeInt(packet.groupId);
    }

    public static MessageAssignGroupToCommander decode(FriendlyByteBuf buffer) {
        UUID commanderUUID = buffer.m_130259_();
        UUID playerUUID = buffer.m_130259_();
        int groupId = buffer.readInt();
        return new MessageAssignGroupToCommander(commanderUUID, playerUUID, groupId);
    }

    public static void handle(MessageAssignGroupToCommander message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The UUID claimed in the packet must equal the real sender's UUID. A null sender is
            // rejected by the same check.
            if (player == null || !player.m_20148_().equals(message.playerUUID)) {
                ModMain.LOGGER.warn("Assignment request rejected: Player UUID mismatch or null player");
                return;
            }

            // Rate limiting: Check if player is sending commands too frequently
            long currentTime = System.currentTimeMillis();
            // The lookup is keyed by the sender's UUID, which the check above has already matched
            // against the packet.
            Long lastCommandTime = PLAYER_COMMAND_COOLDOWNS.get(player.m_20148_());
            if (lastCommandTime != null && (currentTime - lastCommandTime) < COMMAND_COOLDOWN_MS) {
                ModMain.LOGGER.debug("Assignment command rate-limited for player {} (cooldown: {}ms remaining)",
                        player.m_7755_().getString(), COMMAND_COOLDOWN_MS - (currentTime - lastCommandTime));
                return;
            }

            // Update cooldown tracking
            PLAYER_COMMAND_COOLDOWNS.put(player.m_20148_(), currentTime);

            // Periodic cleanup to prevent memory leaks
            if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
                // Pruning only happens while requests arrive, and at most once per interval.
                cleanupOldCooldowns(currentTime);
                lastCleanup = currentTime;
            }

            // This runs only after the sender check and throttle have passed.
            ModMain.LOGGER.info("Processing assignment request: Player {} assigning group {} to commander {}",
                    player.m_7755_().getString(), message.groupId, message.commanderUUID);

            try {
                // On the server a ServerPlayer's level is a ServerLevel, and the lookup searches
                // only that dimension.
                ServerLevel serverWorld = (ServerLevel) player.m_9236_();
                Entity entity = serverWorld.m_8791_(message.commanderUUID);

                // A missing entity and an entity of another type are both rejected here.
                if (!(entity instanceof AbstractLeaderEntity commander)) {
                    ModMain.LOGGER.error("Assignment failed: Commander not found or invalid type for UUID {}", message.commanderUUID);
                    return;
                }

                // Validate commander ownership and group ID
                if (commander.getOwnerUUID() == null || !commander.getOwnerUUID().equals(player.m_20148_())) {
                    // A null owner is treated the same as a different owner.
                    ModMain.LOGGER.error("Assignment failed: Commander {} not owned by player {}",
                            commander.m_7755_().getString(), player.m_7755_().getString());
                    return;
                }

                // Accepts 0 through 9 inclusive. For example, -1 or 10 is rejected after the
                // ownership check, before any assignment.
                if (message.groupId < 0 || message.groupId > 9) {
                    ModMain.LOGGER.error("Assignment failed: Invalid group ID {} (must be 0-9)", message.groupId);
                    return;
                }

                // Log assignment attempt details
                int beforeArmySize = commander.army != null ? commander.army.getAllRecruitUnits().size() : 0;
                ModMain.LOGGER.info("Before assignment: Commander {} has {} units in army", commander.m_7755_().getString(), beforeArmySize);

                // Attempt assignment via RecruitsIntegration
                boolean success = RecruitsIntegration.assignGroupToCommander(player, message.groupId, commander);

                if (success) {
                    // The gain is the difference of the two counts, e.g. 12 units before and 20
                    // after logs a gain of 8.
                    int afterArmySize = commander.army != null ? commander.army.getAllRecruitUnits().size() : 0;
                    ModMain.LOGGER.info("Assignment successful: Commander {} now has {} units in army (gained {})",
                            commander.m_7755_().getString(), afterArmySize, afterArmySize - beforeArmySize);

                    // The send has its own try block, so a send failure logs only a warning and is
                    // not reported by the outer catch as a failed assignment.
                    try {
                        // Send updated data back to client
                        Main.SIMPLE_CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> player),
                                new MessageToClientUpdateLeaderScreen(
                                        commander.WAYPOINTS,
                                        commander.WAYPOINT_ITEMS,
                                        commander.getArmySize()
                                )
                        );
                    } catch (Exception sendEx) {
                        ModMain.LOGGER.warn("Failed to send leader screen update after assignment: {}", sendEx.getMessage());
                        // Non-critical error, assignment itself succeeded
                    }
                } else {
                    // This runs when the integration call returns false. Nothing is sent to the
                    // client in that case.
                    ModMain.LOGGER.warn("Assignment completed but no units were assigned from group {} to commander {}",
                            message.groupId, commander.m_7755_().getString());
                }

            } catch (Exception e) {
                // The exception is passed after the three placeholder arguments, so the logger
                // records it as a throwable with its stack trace.
                ModMain.LOGGER.error("Assignment failed with exception: Player {} assigning group {} to commander {}",
                        player.m_7755_().getString(), message.groupId, message.commanderUUID, e);
            }
        });
        // The packet is marked handled as soon as the work is queued, before the checks run.
        context.setPacketHandled(true);
    }

    /**
     * Cleanup old cooldown entries to prevent memory leaks
     */
    private static void cleanupOldCooldowns(long currentTime) {
        // Removes entries older than five minutes. Entries past the two-second cooldown but
        // younger than that stay until a later pass.
        PLAYER_COMMAND_COOLDOWNS.entrySet().removeIf(entry ->
                (currentTime - entry.getValue()) > CLEANUP_INTERVAL
        );

        ModMain.LOGGER.debug("Cleaned up old command cooldown entries, remaining: {}",
                PLAYER_COMMAND_COOLDOWNS.size());
    }
}
