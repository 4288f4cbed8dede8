/*
 * Carries a request to remove every unit from one leader entity and handles it on the server
 * thread. The handler checks that the sender matches the payload's player id and enforces a
 * per-player two-second cooldown in this class's own static map. It then searches living entities
 * near the player for a leader with the requested UUID, checks that the player owns it, and calls
 * RecruitsIntegration.unassignAllFromCommander. On success it sends a leader screen update to that
 * player; no path sends a chat message.
 */
package com.ixremex.recruitsaddon.network;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.integration.RecruitsIntegration;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.network.MessageToClientUpdateLeaderScreen;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class MessageUnassignFromCommander {
    /**
     * Holds the last accepted unassign time per player. It is independent of the bulk assignment
     * map, so using one command does not put the other on cooldown.
     */
    private static final Map<UUID, Long> PLAYER_COMMAND_COOLDOWNS = new ConcurrentHashMap<>();
    private static final long COMMAND_COOLDOWN_MS = 2000L;
    /**
     * Serves both as the minimum time between sweeps and as the age limit for entries: 300000 ms
     * is five minutes.
     */
    private static final long CLEANUP_INTERVAL = 300000L;
    /**
     * Because this starts at 0, the first handled request triggers a sweep.
     */
    private static long lastCleanup = 0;

    private UUID playerUUID;
    private UUID commanderUUID;

    public MessageUnassignFromCommander() {
    }

    public MessageUnassignFromCommander(UUID playerUUID, UUID commanderUUID) {
        this.playerUUID = playerUUID;
        this.commanderUUID = commanderUUID;
    }

    /**
     * Writes the player id before the commander id, which is the order decode relies on.
     */
    public static void encode(MessageUnassignFromCommander msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerUUID);
        buf.m_130077_(msg.commanderUUID);
    }

    public static MessageUnassignFromCommander decode(FriendlyByteBuf buf) {
        // Java evaluates arguments from left to right, so the first read fills playerUUID and the
        // second fills commanderUUID, matching encode.
        return new MessageUnassignFromCommander(buf.m_130259_(), buf.m_130259_());
    }

    public static void handle(MessageUnassignFromCommander msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                ModMain.LOGGER.error("Unassignment failed: player is null");
                return;
            }

            // A request that names a player other than the sender is dropped.
            if (!Objects.equals(player.m_20148_(), msg.playerUUID)) {
                ModMain.LOGGER.error("Unassignment failed: player UUID mismatch");
                return;
            }

            long currentTime = System.currentTimeMillis();
            Long lastCommandTime = PLAYER_COMMAND_COOLDOWNS.get(player.m_20148_());
            // A request within 2000 ms of the last accepted one is dropped and traced only; for
            // example, a gap of 800 ms leaves 1200 ms of cooldown.
            if (lastCommandTime != null && (currentTime - lastCommandTime) < COMMAND_COOLDOWN_MS) {
                if (ModMain.LOGGER.isTraceEnabled()) {
                    ModMain.LOGGER.trace("Unassign command rate-limited for player {} (cooldown: {}ms remaining)", 
                        player.m_7755_().getString(), COMMAND_COOLDOWN_MS - (currentTime - lastCommandTime));
                }
                return;
            }
            // The stamp is set before the commander is located, so a request whose commander is
            // not found or not owned still starts the cooldown.
            PLAYER_COMMAND_COOLDOWNS.put(player.m_20148_(), currentTime);

            if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
                cleanupOldCooldowns(currentTime);
                lastCleanup = currentTime;
            }

            try {
                if (ModMain.LOGGER.isDebugEnabled()) {
                    ModMain.LOGGER.debug("Processing unassignment: Player {} removing units from commander {}", 
                        player.m_7755_().getString(), msg.commanderUUID);
                }
                
                // Only entities returned for a region built from the player with a 100.0 margin
                // are searched, so a commander outside that region is reported as not found.
                List<LivingEntity> nearbyEntities = player.m_9236_().m_45976_(
                    LivingEntity.class, 
                    player.m_20191_().m_82400_(100.0)
                );

                AbstractLeaderEntity commander = null;
                // Takes the first leader whose UUID matches and stops searching at that point.
                for (LivingEntity entity : nearbyEntities) {
                    if (entity instanceof AbstractLeaderEntity leader && 
                        leader.m_20148_().equals(msg.commanderUUID)) {
                        commander = leader;
                        break;
                    }
                }

                if (commander == null) {
                    ModMain.LOGGER.error("Commander not found with UUID: {}", msg.commanderUUID);
                    return;
                }

                // A commander with no owner counts as not owned by the player.
                if (commander.getOwnerUUID() == null || !commander.getOwnerUUID().equals(player.m_20148_())) {
                    ModMain.LOGGER.error("Unassignment failed: Commander {} not owned by player {}", 
                        commander.m_7755_().getString(), player.m_7755_().getString());
                    return;
                }

                // The returned flag decides between sending a screen update and only logging at
                // debug level.
                boolean success = RecruitsIntegration.unassignAllFromCommander(player, commander);
                
                if (success) {
                    if (ModMain.LOGGER.isDebugEnabled()) {
                        ModMain.LOGGER.debug("Successfully unassigned all units from commander {}", commander.m_7755_().getString());
                    }
                    
                    // A failed send is caught here and logged at debug level, so it is not treated
                    // as a failed unassignment by the outer catch.
                    try {
                        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), 
                            new MessageToClientUpdateLeaderScreen(commander.WAYPOINTS, commander.WAYPOINT_ITEMS, commander.getArmySize()));
                    } catch (Exception sendEx) {
                        ModMain.LOGGER.debug("Failed to send leader screen update after unassignment: {}", sendEx.getMessage());
                    }
                } else {
                    if (ModMain.LOGGER.isDebugEnabled()) {
                        ModMain.LOGGER.debug("Unassignment completed but no units were removed from commander {}", commander.m_7755_().getString());
                    }
                }

            } catch (Exception e) {
                // Any other exception is logged with its stack trace and swallowed, and the player
                // receives no feedback.
                ModMain.LOGGER.error("Failed to process unassignment request: {}", e.getMessage(), e);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void cleanupOldCooldowns(long currentTime) {
        // Drops entries older than the interval. At now=400000, an entry stamped 90000 is 310000
        // old and is removed.
        PLAYER_COMMAND_COOLDOWNS.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) > CLEANUP_INTERVAL);
        
        if (ModMain.LOGGER.isTraceEnabled()) {
            ModMain.LOGGER.trace("Cleaned up old unassign cooldown entries, remaining: {}", PLAYER_COMMAND_COOLDOWNS.size());
        }
    }
}
