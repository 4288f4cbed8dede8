/*
 * Carries an alert about a recruit, its commander and a block position from client to server, and
 * hands it to RecruitAlertManager. The alert kind travels as the int id of the nested AlertType
 * enum, and fromId maps it back on arrival. encode and decode must keep the same field order.
 * handle runs on the server thread and forwards the alert only when the sending player matches the
 * player id in the payload.
 */
package com.ixremex.recruitsaddon.network;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.alert.RecruitAlertManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MessageRecruitAlert {
    private UUID recruitUUID;
    private UUID commanderUUID;
    private UUID playerUUID;
    private BlockPos alertPosition;
    private AlertType alertType;
    private int enemyCount;
    private float urgencyLevel;

    /**
     * Each constant pairs a fixed numeric id, which is sent over the wire, with a display text,
     * which is used in the log.
     */
    public enum AlertType {
        UNDER_ATTACK(0, "Under Attack"),
        OUTNUMBERED(1, "Outnumbered"),
        HEAVY_CASUALTIES(2, "Heavy Casualties"),
        ENEMY_REINFORCEMENTS(3, "Enemy Reinforcements"),
        CRITICAL_SITUATION(4, "Critical Situation");

        private final int id;
        private final String description;

        AlertType(int id, String description) {
            this.id = id;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Searches the constants in order for a matching id. An unknown id such as 7 falls back to
         * UNDER_ATTACK instead of failing.
         */
        public static AlertType fromId(int id) {
            for (AlertType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return UNDER_ATTACK;
        }
    }

    public MessageRecruitAlert() {}

    public MessageRecruitAlert(UUID recruitUUID, UUID commanderUUID, UUID playerUUID, 
                             BlockPos alertPosition, AlertType alertType, int enemyCount, float urgencyLevel) {
        this.recruitUUID = recruitUUID;
        this.commanderUUID = commanderUUID;
        this.playerUUID = playerUUID;
        this.alertPosition = alertPosition;
        this.alertType = alertType;
        this.enemyCount = enemyCount;
        this.urgencyLevel = urgencyLevel;
    }

    /**
     * The wire order is recruit, commander and player UUIDs, then the position, the alert id, the
     * enemy count and the urgency float. decode reads in exactly this order.
     */
    public static void encode(MessageRecruitAlert packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.recruitUUID);
        buf.m_130077_(packet.commanderUUID);
        buf.m_130077_(packet.playerUUID);
        buf.m_130064_(packet.alertPosition);
        // The explicit id is written rather than the ordinal, so reordering the constants keeps
        // wire values stable as long as the ids stay the same.
        buf.writeInt(packet.alertType.getId());
        buf.writeInt(packet.enemyCount);
        buf.writeFloat(packet.urgencyLevel);
    }

    public static MessageRecruitAlert decode(FriendlyByteBuf buf) {
        UUID recruitUUID = buf.m_130259_();
        UUID commanderUUID = buf.m_130259_();
        UUID playerUUID = buf.m_130259_();
        BlockPos alertPosition = buf.m_130135_();
        // Any id that is not recognised decodes as UNDER_ATTACK through fromId.
        AlertType alertType = AlertType.fromId(buf.readInt());
        int enemyCount = buf.readInt();
        float urgencyLevel = buf.readFloat();
        
        return new MessageRecruitAlert(recruitUUID, commanderUUID, playerUUID, 
                                     alertPosition, alertType, enemyCount, urgencyLevel);
    }

    public static void handle(MessageRecruitAlert message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Only the player id is checked against the sender. The recruit id, commander id,
            // position, count and urgency are passed on exactly as received.
            if (player == null || !player.m_20148_().equals(message.playerUUID)) {
                ModMain.LOGGER.warn("Alert message rejected: Player UUID mismatch or null player");
                return;
            }

            try {
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                
                ModMain.LOGGER.info("Recruit alert received: {} at {} - {} (urgency: {}, enemies: {})", 
                    message.alertType.getDescription(), 
                    message.alertPosition,
                    message.recruitUUID,
                    message.urgencyLevel,
                    message.enemyCount);

                // Processing is delegated entirely to RecruitAlertManager, which receives the
                // level of the sending player.
                RecruitAlertManager.processRecruitAlert(serverLevel, message.recruitUUID, 
                    message.commanderUUID, message.playerUUID, message.alertPosition, 
                    message.alertType, message.enemyCount, message.urgencyLevel);

            } catch (Exception e) {
                // Failures are logged with their stack trace and swallowed, and the player gets no
                // message about them.
                ModMain.LOGGER.error("Failed to process recruit alert: {}", e.getMessage(), e);
            }
        });
        context.setPacketHandled(true);
    }

    public UUID getRecruitUUID() { return recruitUUID; }
    public UUID getCommanderUUID() { return commanderUUID; }
    public UUID getPlayerUUID() { return playerUUID; }
    public BlockPos getAlertPosition() { return alertPosition; }
    public AlertType getAlertType() { return alertType; }
    public int getEnemyCount() { return enemyCount; }
    public float getUrgencyLevel() { return urgencyLevel; }
}
