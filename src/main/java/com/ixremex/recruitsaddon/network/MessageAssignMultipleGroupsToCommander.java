/*
 * Carries a client request to place several numbered recruit groups under one leader entity, and
 * handles it on the server. encode and decode move the commander id, the player id and a
 * length-prefixed list of group ids in one fixed order. handle runs through enqueueWork. It checks
 * that the sender matches the payload's player id and applies a per-player cooldown kept in a
 * static map shared by every instance. It then finds the commander, checks ownership, blocks
 * groups that hold more than one leader, and assigns each valid group through RecruitsIntegration
 * before refreshing the player's leader screen.
 */
package com.ixremex.recruitsaddon.network;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.integration.RecruitsIntegration;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.network.MessageToClientUpdateLeaderScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class MessageAssignMultipleGroupsToCommander {

    /**
     * Holds the time in milliseconds of the last accepted request for each player UUID. It is
     * static and concurrent so it spans all packets of this class, and it is separate from the map
     * in MessageUnassignFromCommander, so the two cooldowns do not block each other.
     */
    private static final Map<UUID, Long> PLAYER_COMMAND_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * A request that comes less than 2000 ms after the player's last accepted one is dropped. For
     * example, requests at t=1000 and t=2500 are 1500 apart, which is below 2000, so the second is
     * ignored.
     */
    private static final long COMMAND_COOLDOWN_MS = 2000L;
    /**
     * Serves both as the minimum time between sweeps and as the age past which a cooldown entry is
     * removed: 300000 ms is five minutes.
     */
    private static final long CLEANUP_INTERVAL = 300000L;
    /**
     * Because this starts at 0, the first handled request triggers a sweep, since any current
     * clock reading exceeds the interval.
     */
    private static long lastCleanup = 0;

    private UUID commanderUUID;
    private UUID playerUUID;
    private List<Integer> groupIds;

    public MessageAssignMultipleGroupsToCommander() {
        // Starts with an empty list so groupIds is not null even when the packet is built without
        // arguments.
        this.groupIds = new ArrayList<>();
    }

    public MessageAssignMultipleGroupsToCommander(UUID commanderUUID, UUID playerUUID, List<Integer> groupIds) {
        this.commanderUUID = commanderUUID;
        this.playerUUID = playerUUID;
        // Copies the caller's list so that later changes to it do not alter the packet.
        this.groupIds = new ArrayList<>(groupIds);
    }

    /**
     * The write order here is the wire format and decode must read it in the same order. The count
     * goes first so the reader knows how many ints follow.
     */
    public static void encode(MessageAssignMultipleGroupsToCommander packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.commanderUUID);
        buf.m_130077_(packet.playerUUID);
        buf.writeInt(packet.groupIds.size());
        for (int groupId : packet.groupIds) {
            buf.writeInt(groupId);
        }
    }

    /**
     * Reads in encode's order. For example, a count of 2 followed by 3 and 5 yields the list [3,
     * 5].
     */
    public static MessageAssignMultipleGroupsToCommander decode(FriendlyByteBuf buf) {
        UUID commanderUUID = buf.m_130259_();
        UUID playerUUID = buf.m_130259_();
        int groupCount = buf.readInt();
        List<Integer> groupIds = new ArrayList<>();
        for (int i = 0; i < groupCount; i++) {
            groupIds.add(buf.readInt());
        }
        return new MessageAssignMultipleGroupsToCommander(commanderUUID, playerUUID, groupIds);
    }

    public static void handle(MessageAssignMultipleGroupsToCommander message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The body runs later on the server thread, while setPacketHandled below is called at
        // once, before this lambda executes.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The sender comes from the network connection, so a payload naming any other player
            // id is refused.
            if (player == null || !player.m_20148_().equals(message.playerUUID)) {
                ModMain.LOGGER.warn("Bulk assignment request rejected: Player UUID mismatch or null player");
                return;
            }

            long currentTime = System.currentTimeMillis();
            Long lastCommandTime = PLAYER_COMMAND_COOLDOWNS.get(player.m_20148_());
            if (lastCommandTime != null && (currentTime - lastCommandTime) < COMMAND_COOLDOWN_MS) {
                ModMain.LOGGER.debug("Bulk assignment command rate-limited for player {} (cooldown: {}ms remaining)", 
                    player.m_7755_().getString(), COMMAND_COOLDOWN_MS - (currentTime - lastCommandTime));
                return;
            }
            // The timestamp is recorded before the empty-list, commander and ownership checks, so
            // a request that fails any of them still starts a new cooldown.
            PLAYER_COMMAND_COOLDOWNS.put(player.m_20148_(), currentTime);

            // The sweep is triggered by incoming requests rather than a timer, and runs at most
            // once per interval.
            if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
                cleanupOldCooldowns(currentTime);
                lastCleanup = currentTime;
            }

            if (message.groupIds.isEmpty()) {
                ModMain.LOGGER.warn("Bulk assignment request rejected: No groups specified");
                return;
            }

            ModMain.LOGGER.info("Processing bulk assignment request: Player {} assigning {} groups to commander {}", 
                player.m_7755_().getString(), message.groupIds.size(), message.commanderUUID);

            try {
                // The cast relies on this handler running server-side, where the sender's level is
                // a ServerLevel.
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                Entity commanderEntity = serverLevel.m_8791_(message.commanderUUID);
                
                // A null result also fails instanceof, so a missing entity and a wrong entity type
                // take the same exit.
                if (!(commanderEntity instanceof AbstractLeaderEntity commander)) {
                    ModMain.LOGGER.error("Bulk assignment failed: Commander not found or invalid type for UUID {}", message.commanderUUID);
                    return;
                }

                // A commander with no owner counts as not owned by the player.
                if (commander.getOwnerUUID() == null || !commander.getOwnerUUID().equals(player.m_20148_())) {
                    ModMain.LOGGER.error("Bulk assignment failed: Commander {} not owned by player {}", 
                        commander.m_7755_().getString(), player.m_7755_().getString());
                    return;
                }

                // Every group is checked before any assignment is made, so a single bad group
                // blocks the whole batch.
                if (!validateNoMultipleCommandersInGroups(player, message.groupIds)) {
                    return;
                }

                int totalAssigned = 0;
                
                for (int groupId : message.groupIds) {
                    // Only ids 0 through 9 are handled. Others are skipped with a warning and the
                    // rest of the batch continues.
                    if (groupId < 0 || groupId > 9) {
                        ModMain.LOGGER.warn("Skipping invalid group ID {} for player {}", groupId, player.m_7755_().getString());
                        continue;
                    }

                    boolean success = RecruitsIntegration.assignGroupToCommander(player, groupId, commander);
                    if (success) {
                        // Only successful groups add to the total, using the count that
                        // getAssignedGroupCount reports after the assignment.
                        int assignedCount = RecruitsIntegration.getAssignedGroupCount(player, groupId, commander);
                        totalAssigned += assignedCount;
                        ModMain.LOGGER.info("Direct assignment successful for group {}, assigned {} units", groupId, assignedCount);
                    } else {
                        ModMain.LOGGER.error("Direct assignment failed for group {}", groupId);
                    }
                }

                // The screen update and the success message go out only when at least one unit was
                // counted. For example, groups that yield 4 and 0 units give a total of 4 and a
                // success message, while 0 and 0 give the failure text.
                if (totalAssigned > 0) {
                    Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), 
                        new MessageToClientUpdateLeaderScreen(commander.WAYPOINTS, commander.WAYPOINT_ITEMS, commander.getArmySize()));
                    
                    player.m_213846_(Component.m_237113_("§aSuccessfully assigned " + totalAssigned + " units from " + message.groupIds.size() + " group(s) to " + commander.m_7755_().getString()));
                } else {
                    player.m_213846_(Component.m_237113_("§cNo units were assigned. Groups may be empty or already assigned."));
                }

            } catch (Exception e) {
                // Any exception during lookup or assignment is logged and reported to the player
                // in chat instead of escaping the queued task.
                ModMain.LOGGER.error("Error during bulk group assignment", e);
                player.m_213846_(Component.m_237113_("§cBulk assignment failed due to server error."));
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * For each group, collects AbstractRecruitEntity instances that pass the filter from a region
     * built from the player with a 100.0 margin, then counts the leaders among them. The filter
     * requires a non-null entity passing m_6084_, owned by this player and in that group. It
     * returns false and messages the player at the first group with two or more leaders; a group
     * with zero or one leader passes.
     */
    private static boolean validateNoMultipleCommandersInGroups(ServerPlayer player, List<Integer> groupIds) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        
        for (int groupId : groupIds) {
            List<AbstractRecruitEntity> groupMembers = serverLevel.m_6443_(
                AbstractRecruitEntity.class,
                player.m_20191_().m_82400_(100.0),
                recruit -> recruit != null && recruit.m_6084_() && 
                          recruit.getOwnerUUID() != null && 
                          recruit.getOwnerUUID().equals(player.m_20148_()) &&
                          recruit.getGroup() == groupId
            );
            
            long commanderCount = groupMembers.stream()
                .filter(recruit -> recruit instanceof AbstractLeaderEntity)
                .count();
            
            if (commanderCount > 1) {
                ModMain.LOGGER.error("ASSIGNMENT BLOCKED: Group {} contains {} commanders. Cannot assign army to multiple commanders in the same group!", groupId, commanderCount);
                player.m_213846_(Component.m_237113_(
                    "§c§lERROR: Group " + groupId + " contains " + commanderCount + 
                    " commanders! You must assign an army to ONE commander only. " +
                    "Move the extra commanders to different groups first."
                ));
                return false;
            }
        }
        return true;
    }

    private static void cleanupOldCooldowns(long currentTime) {
        // Removes entries older than the interval. At now=400000, an entry stamped 50000 is 350000
        // old and is removed, while one stamped 200000 is kept.
        PLAYER_COMMAND_COOLDOWNS.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) > CLEANUP_INTERVAL);
        ModMain.LOGGER.debug("Cleaned up old command cooldown entries");
    }
}
