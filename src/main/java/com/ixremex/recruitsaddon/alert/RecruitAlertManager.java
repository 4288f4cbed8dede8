/*
 * Turns a recruit's alert into orders for nearby troops of the same owner and a chat message to a
 * player. processRecruitAlert throttles each recruit with a time-based cooldown, then resolves the
 * commander, the alerting recruit and the player by UUID. evaluateAlertSituation gathers eligible
 * recruits around the commander, rates the threat and packs the chosen response type and troop
 * list into an AlertResponse. executeAlertResponse then moves those troops (and, in an emergency,
 * the commander) and tells the player what happened. Cooldown state is static and shared by all
 * calls.
 */
package com.ixremex.recruitsaddon.alert;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.config.RecruitAlertConfig;
import com.ixremex.recruitsaddon.network.MessageRecruitAlert;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.FormationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

public class RecruitAlertManager {
    
    /**
     * Maps each recruit UUID to the System.currentTimeMillis() value of its last accepted alert; a
     * concurrent map so lookups and the removeIf sweep can run while other entries are written.
     */
    private static final Map<UUID, Long> ALERT_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Alerts from the same recruit closer together than this are dropped, e.g. accepted at 0 ms,
     * ignored at 10000 ms, accepted again at 15000 ms.
     */
    private static final long ALERT_COOLDOWN_MS = 15000; // 15 seconds
    /**
     * Both how often the cooldown map is swept and how old an entry must be to be removed; any
     * entry this old is far past the 15-second cooldown, so removing it cannot let a throttled
     * alert through early.
     */
    private static final long CLEANUP_INTERVAL = 300000; // 5 minutes
    /**
     * Starts at 0, so the first accepted alert always triggers a sweep because the elapsed time is
     * the whole epoch value.
     */
    private static long lastCleanup = 0;
    
    // Reinforcement search configuration
    private static final double ALERT_DETECTION_RADIUS = 20.0;
    /**
     * Fraction of maximum health below which a recruit is not sent, e.g. 5 of 20 health gives 0.25
     * and is excluded.
     */
    private static final double CRITICAL_HEALTH_THRESHOLD = 0.3;
    
    /**
     * The config getters read the value on every call, so a config change applies to the next
     * alert without a restart.
     */
    private static double getReinforcementSearchRadius() {
        return RecruitAlertConfig.REINFORCEMENT_SEARCH_RADIUS.get();
    }
    
    private static int getMinReinforcementSize() {
        return RecruitAlertConfig.MIN_REINFORCEMENT_SIZE.get();
    }
    
    private static int getMaxReinforcementSize() {
        return RecruitAlertConfig.MAX_REINFORCEMENT_SIZE.get();
    }
    
    private static boolean isEmergencyDeploymentEnabled() {
        return RecruitAlertConfig.ENABLE_EMERGENCY_DEPLOYMENT.get();
    }
    
    /**
     * Entry point for a received alert; every check that fails logs and returns before any troop
     * is moved, and any exception thrown while resolving or executing is caught and logged so it
     * does not escape to the caller.
     */
    public static void processRecruitAlert(ServerLevel level, UUID recruitUUID, UUID commanderUUID, UUID playerUUID, 
                                          BlockPos alertPosition, MessageRecruitAlert.AlertType alertType, 
                                          int enemyCount, float urgencyLevel) {
        
        // Check cooldown to prevent spam
        long currentTime = System.currentTimeMillis();
        Long lastAlert = ALERT_COOLDOWNS.get(recruitUUID);
        if (lastAlert != null && (currentTime - lastAlert) < ALERT_COOLDOWN_MS) {
            ModMain.LOGGER.debug("Alert from recruit {} is on cooldown", recruitUUID);
            return;
        }
        
        // The timestamp is stored before the entity lookups, so an alert that then fails because
        // the commander, recruit or player is missing still starts the 15-second cooldown.
        ALERT_COOLDOWNS.put(recruitUUID, currentTime);
        
        // Periodic cleanup
        if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
            cleanupOldCooldowns(currentTime);
            lastCleanup = currentTime;
        }
        
        try {
            // Find commander entity
            AbstractLeaderEntity commander = findCommanderById(level, commanderUUID);
            // The commander is resolved first because its position and owner drive the
            // reinforcement search; a dead or missing commander ends the alert.
            if (commander == null || !commander.m_6084_()) {
                ModMain.LOGGER.warn("Alert failed: Commander {} not found or not alive", commanderUUID);
                return;
            }
            
            // Find alerting recruit
            AbstractRecruitEntity alertingRecruit = findRecruitById(level, recruitUUID);
            if (alertingRecruit == null || !alertingRecruit.m_6084_()) {
                ModMain.LOGGER.warn("Alert failed: Recruit {} not found or not alive", recruitUUID);
                return;
            }
            
            // Find player to send message to
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerUUID);
            if (player == null) {
                ModMain.LOGGER.warn("Alert failed: Player {} not found", playerUUID);
                return;
            }
            
            // Evaluate alert situation and determine response
            AlertResponse response = evaluateAlertSituation(level, commander, alertingRecruit, 
                                                           alertPosition, alertType, enemyCount, urgencyLevel);
            
            // Execute the response
            executeAlertResponse(level, commander, alertingRecruit, player, response, alertType);
            
        } catch (Exception e) {
            ModMain.LOGGER.error("Error processing recruit alert: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Builds the response in three steps: candidate list, threat level, then response type. A
     * candidate count below the configured minimum yields INSUFFICIENT_FORCES with the full list,
     * which executeAlertResponse does not deploy.
     */
    private static AlertResponse evaluateAlertSituation(ServerLevel level, AbstractLeaderEntity commander, 
                                                       AbstractRecruitEntity alertingRecruit, BlockPos alertPosition,
                                                       MessageRecruitAlert.AlertType alertType, int enemyCount, float urgencyLevel) {
        
        // Find available reinforcements
        List<AbstractRecruitEntity> availableRecruits = findAvailableReinforcements(level, commander, alertPosition);
        
        // Calculate threat level
        ThreatLevel threatLevel = calculateThreatLevel(level, alertPosition, enemyCount, urgencyLevel);
        
        // Determine response based on available forces and threat level
        if (availableRecruits.size() < getMinReinforcementSize()) {
            return new AlertResponse(AlertResponse.ResponseType.INSUFFICIENT_FORCES, availableRecruits, threatLevel);
        }
        
        // Calculate reinforcement size based on threat level
        int reinforcementsToSend = Math.min(getMaxReinforcementSize(),
            calculateReinforcementSize(availableRecruits.size(), threatLevel, enemyCount));
        // Because candidates are ordered assigned-first and nearest-first, taking the head picks
        // the closest troops of this commander before others; subList is a view backed by the
        // candidate list.
        List<AbstractRecruitEntity> selectedReinforcements = availableRecruits.subList(0, 
            Math.min(reinforcementsToSend, availableRecruits.size()));
        
        // Urgency and threat are tested separately: urgency 0.85 rates only HIGH in
        // calculateThreatLevel (it needs 0.9 for CRITICAL) but still takes this branch because
        // 0.85 > 0.8. Without emergency deployment enabled the same case falls back to
        // RAPID_RESPONSE, which does not move the commander.
        if (urgencyLevel > 0.8f || threatLevel == ThreatLevel.CRITICAL) {
            return new AlertResponse(isEmergencyDeploymentEnabled() ? AlertResponse.ResponseType.EMERGENCY_DEPLOYMENT
                : AlertResponse.ResponseType.RAPID_RESPONSE, selectedReinforcements, threatLevel);
        } else if (urgencyLevel > 0.5f || threatLevel == ThreatLevel.HIGH) {
            return new AlertResponse(AlertResponse.ResponseType.RAPID_RESPONSE, selectedReinforcements, threatLevel);
        } else {
            return new AlertResponse(AlertResponse.ResponseType.STANDARD_REINFORCEMENT, selectedReinforcements, threatLevel);
        }
    }
    
    /**
     * Gives the commander the same movement orders as deployReinforcements, using the commander's
     * own level for the surface lookup; failures are logged and swallowed so the player's message
     * is still sent.
     */
    private static void deployCommanderToAssist(AbstractLeaderEntity commander, BlockPos alertPosition) {
        if (commander == null || !commander.m_6084_()) {
            return;
        }
        
        try {
            // Hold position and follow are cleared before the move position is set so neither
            // keeps the commander in place once the move flag is on.
            commander.clearHoldPos();
            commander.setShouldFollow(false);
            
            // Use FormationUtils to get a safe position
            BlockPos safePos = FormationUtils.getPositionOrSurface(
                (ServerLevel) commander.m_9236_(), alertPosition);
            commander.setMovePos(safePos);
            commander.setFollowState(0);
            commander.setShouldMovePos(true);
            commander.setState(2);
            commander.m_21561_(true);
            
            ModMain.LOGGER.info("Commander {} deploying to assist at position {}", 
                              commander.m_7755_().getString(), safePos);
        } catch (Exception e) {
            ModMain.LOGGER.error("Failed to deploy commander to assist: {}", e.getMessage());
        }
    }
    
    /**
     * Every branch messages the player; only the first three move troops. Troops go to the
     * alerting recruit's current block position, not the alertPosition used when rating the
     * threat, and only EMERGENCY_DEPLOYMENT also moves the commander.
     */
    private static void executeAlertResponse(ServerLevel level, AbstractLeaderEntity commander, 
                                           AbstractRecruitEntity alertingRecruit, ServerPlayer player, 
                                           AlertResponse response, MessageRecruitAlert.AlertType alertType) {
        
        switch (response.getResponseType()) {
            case EMERGENCY_DEPLOYMENT:
                // Send selected forces immediately
                String alertMessage = String.format("Alert from %s: %s - EMERGENCY! All available forces (%d) deploying immediately!",
                    alertingRecruit.m_7755_().getString(), alertType.getDescription(), response.getReinforcements().size());
                
                // Command reinforcements to move immediately
                deployReinforcements(level, response.getReinforcements(), alertingRecruit.m_20183_(), true);
                
                // Move commander to assist directly if alive
                deployCommanderToAssist(commander, alertingRecruit.m_20183_());
                
                player.m_213846_(Component.m_237113_(alertMessage));
                ModMain.LOGGER.info("Alert response: Emergency deployment of {} troops + commander", response.getReinforcements().size());
                break;
                
            case RAPID_RESPONSE:
                // Send rapid response force
                alertMessage = String.format("Alert from %s: %s - Rapid response force of %d troops deployed!",
                    alertingRecruit.m_7755_().getString(), alertType.getDescription(), response.getReinforcements().size());
                
                deployReinforcements(level, response.getReinforcements(), alertingRecruit.m_20183_(), true);
                
                player.m_213846_(Component.m_237113_(alertMessage));
                ModMain.LOGGER.info("Alert response: Rapid response with {} troops", response.getReinforcements().size());
                break;
                
            case STANDARD_REINFORCEMENT:
                // Send standard reinforcements
                alertMessage = String.format("Alert from %s: %s - Dispatching %d reinforcements",
                    alertingRecruit.m_7755_().getString(), alertType.getDescription(), response.getReinforcements().size());
                
                deployReinforcements(level, response.getReinforcements(), alertingRecruit.m_20183_(), false);
                
                player.m_213846_(Component.m_237113_(alertMessage));
                ModMain.LOGGER.info("Alert response: Standard reinforcement of {} troops", response.getReinforcements().size());
                break;
                
            case INSUFFICIENT_FORCES:
                // Not enough troops - notify player
                alertMessage = String.format("Alert from %s: %s - Insufficient reinforcements available!",
                    alertingRecruit.m_7755_().getString(), alertType.getDescription());
                
                player.m_213846_(Component.m_237113_(alertMessage));
                ModMain.LOGGER.info("Alert response: Insufficient forces for {}", alertType.getDescription());
                break;
        }
    }
    
    /**
     * Applies the same order sequence to each recruit and skips null or dead entries, so a recruit
     * that died after selection is passed over. The urgent flag appears only in the log line; the
     * orders are identical for both values.
     */
    private static void deployReinforcements(ServerLevel level, List<AbstractRecruitEntity> reinforcements, 
                                           BlockPos targetPosition, boolean urgent) {
        for (AbstractRecruitEntity recruit : reinforcements) {
            if (recruit != null && recruit.m_6084_()) {
                recruit.clearHoldPos();
                recruit.setShouldFollow(false);
                
                // Use FormationUtils to get a safe position
                BlockPos safePos = FormationUtils.getPositionOrSurface(level, targetPosition);
                recruit.setMovePos(safePos);
                recruit.setFollowState(0);
                recruit.setShouldMovePos(true);
                recruit.setState(2);
                recruit.m_21561_(true);
                
                ModMain.LOGGER.info("Deploying reinforcement {} to position {} (urgent: {})", 
                                   recruit.m_7755_().getString(), safePos, urgent);
            }
        }
    }
    
    /**
     * Searches a box around the commander, not around the alert, widened by the configured radius.
     * Recruits whose protect UUID equals the commander's UUID form the first group and all others
     * the second; each group is sorted nearest-first and the first group is placed ahead of the
     * second.
     */
    private static List<AbstractRecruitEntity> findAvailableReinforcements(ServerLevel level, 
                                                                          AbstractLeaderEntity commander, 
                                                                          BlockPos alertPosition) {
        List<AbstractRecruitEntity> assignedTroops = new ArrayList<>();
        List<AbstractRecruitEntity> otherAvailableRecruits = new ArrayList<>();
        
        // First, find all recruits around the commander
        AABB searchArea = commander.m_20191_().m_82400_(getReinforcementSearchRadius());
        List<AbstractRecruitEntity> nearbyRecruits = level.m_45976_(AbstractRecruitEntity.class, searchArea);
        
        for (AbstractRecruitEntity recruit : nearbyRecruits) {
            if (isRecruitAvailableForReinforcement(recruit, commander, alertPosition)) {
                // Check if this recruit is assigned to the alerting commander
                if (recruit.getProtectUUID() != null && recruit.getProtectUUID().equals(commander.m_20148_())) {
                    assignedTroops.add(recruit);
                } else {
                    otherAvailableRecruits.add(recruit);
                }
            }
        }
        
        // Sort both lists by distance to commander (closest first)
        assignedTroops.sort((r1, r2) -> Double.compare(r1.m_20270_(commander), r2.m_20270_(commander)));
        otherAvailableRecruits.sort((r1, r2) -> Double.compare(r1.m_20270_(commander), r2.m_20270_(commander)));
        
        // Combine lists with assigned troops having priority
        List<AbstractRecruitEntity> allAvailable = new ArrayList<>(assignedTroops);
        allAvailable.addAll(otherAvailableRecruits);
        
        ModMain.LOGGER.debug("Found {} assigned troops and {} other available recruits for reinforcement", 
                           assignedTroops.size(), otherAvailableRecruits.size());
        
        return allAvailable;
    }
    
    /**
     * Filters candidates in order: alive and not removed, same non-null owner as the commander,
     * not the commander itself, not fighting a live target within 10 blocks, and at least 30% of
     * maximum health.
     */
    private static boolean isRecruitAvailableForReinforcement(AbstractRecruitEntity recruit, 
                                                            AbstractLeaderEntity commander, BlockPos alertPosition) {
        // Must be alive and not removed
        if (recruit == null || !recruit.m_6084_() || recruit.m_213877_()) {
            return false;
        }
        
        // Must have the same owner as the commander
        if (recruit.getOwnerUUID() == null || commander.getOwnerUUID() == null ||
            !recruit.getOwnerUUID().equals(commander.getOwnerUUID())) {
            return false;
        }
        
        // Exclude the alerting commander itself
        if (recruit.m_20148_().equals(commander.m_20148_())) {
            return false;
        }
        
        // Prioritize: Recruits assigned to this commander > Other same-faction recruits
        // The sorting will handle prioritization, but we prefer assigned troops
        
        // Must not be engaged in combat nearby
        LivingEntity target = recruit.m_5448_();
        if (target != null && target.m_6084_()) {
            // Recruit is already in combat - check distance to its target
            double distanceFromCombat = recruit.m_20270_(target);
            // A recruit whose live target is 10 or more blocks away still counts as available and
            // can be pulled away from that fight.
            if (distanceFromCombat < 10.0) {
                return false; // Too close to current combat
            }
        }
        
        // Must be healthy enough to reinforce
        float healthPercentage = recruit.m_21223_() / recruit.m_21233_();
        if (healthPercentage < CRITICAL_HEALTH_THRESHOLD) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Takes the larger of the scanned count of living Monster entities within 20 blocks of the
     * alert and the reported count, then rates it alongside urgency; e.g. reported 3, scanned 6
     * gives 6, which is HIGH.
     */
    private static ThreatLevel calculateThreatLevel(ServerLevel level, BlockPos alertPosition, 
                                                   int reportedEnemyCount, float urgencyLevel) {
        // Scan for actual enemies near the alert position
        AABB threatArea = new AABB(alertPosition).m_82400_(ALERT_DETECTION_RADIUS);
        List<LivingEntity> enemies = level.m_6443_(LivingEntity.class, threatArea, 
            entity -> entity instanceof Monster && entity.m_6084_());
        
        int actualEnemyCount = Math.max(enemies.size(), reportedEnemyCount);
        
        // Either signal alone is enough for a level: 1 enemy with urgency 0.9 is CRITICAL, and 10
        // enemies with urgency 0 is CRITICAL as well.
        if (actualEnemyCount >= 10 || urgencyLevel >= 0.9f) {
            return ThreatLevel.CRITICAL;
        } else if (actualEnemyCount >= 5 || urgencyLevel >= 0.7f) {
            return ThreatLevel.HIGH;
        } else if (actualEnemyCount >= 2 || urgencyLevel >= 0.4f) {
            return ThreatLevel.MEDIUM;
        } else {
            return ThreatLevel.LOW;
        }
    }
    
    /**
     * Uses the reported enemy count, not the scanned one, and is always capped by the available
     * forces. E.g. CRITICAL with 3 reported enemies gives max(6, 8) = 8 troops; MEDIUM with 5
     * gives max(6, 4) = 6; LOW gives at most 3.
     */
    private static int calculateReinforcementSize(int availableForces, ThreatLevel threatLevel, int enemyCount) {
        switch (threatLevel) {
            case CRITICAL:
                return Math.min(availableForces, Math.max(enemyCount * 2, 8)); // Send 2x enemies or 8 troops minimum
            case HIGH:
                return Math.min(availableForces, Math.max(enemyCount + 3, 6)); // Send enemies + 3 or 6 troops minimum
            case MEDIUM:
                return Math.min(availableForces, Math.max(enemyCount + 1, 4)); // Send enemies + 1 or 4 troops minimum
            case LOW:
            default:
                return Math.min(availableForces, 3); // Send 3 troops max
        }
    }
    
    /**
     * Returns null when no entity has that UUID in this level or when it is not a leader, which
     * the caller treats like a dead commander.
     */
    private static AbstractLeaderEntity findCommanderById(ServerLevel level, UUID commanderUUID) {
        Entity entity = level.m_8791_(commanderUUID);
        return entity instanceof AbstractLeaderEntity commander ? commander : null;
    }
    
    /**
     * Same lookup as for the commander; an entity in another dimension is not found because only
     * this level is searched.
     */
    private static AbstractRecruitEntity findRecruitById(ServerLevel level, UUID recruitUUID) {
        Entity entity = level.m_8791_(recruitUUID);
        return entity instanceof AbstractRecruitEntity recruit ? recruit : null;
    }
    
    /**
     * Removes entries older than the cleanup interval; recent entries stay so active cooldowns are
     * preserved.
     */
    private static void cleanupOldCooldowns(long currentTime) {
        ALERT_COOLDOWNS.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) > CLEANUP_INTERVAL);
        ModMain.LOGGER.debug("Cleaned up old alert cooldown entries, remaining: {}", ALERT_COOLDOWNS.size());
    }
    
    /**
     * Ordered from least to most severe; calculateThreatLevel returns one of these and both
     * calculateReinforcementSize and evaluateAlertSituation branch on it.
     */
    public enum ThreatLevel {
        LOW, MEDIUM, HIGH, CRITICAL
    }
    
    /**
     * Result of evaluateAlertSituation read by executeAlertResponse; the list is stored as passed,
     * so for deploying responses it is a subList view of the candidate list.
     */
    public static class AlertResponse {
        private final ResponseType responseType;
        private final List<AbstractRecruitEntity> reinforcements;
        private final ThreatLevel threatLevel;
        
        /**
         * The deploying types differ in what executeAlertResponse does: EMERGENCY_DEPLOYMENT also
         * moves the commander, and INSUFFICIENT_FORCES moves nobody.
         */
        public enum ResponseType {
            INSUFFICIENT_FORCES,
            STANDARD_REINFORCEMENT,
            RAPID_RESPONSE,
            EMERGENCY_DEPLOYMENT
        }
        
        public AlertResponse(ResponseType responseType, List<AbstractRecruitEntity> reinforcements, ThreatLevel threatLevel) {
            this.responseType = responseType;
            this.reinforcements = reinforcements;
            this.threatLevel = threatLevel;
        }
        
        public ResponseType getResponseType() { return responseType; }
        public List<AbstractRecruitEntity> getReinforcements() { return reinforcements; }
        /**
         * Carried for callers; executeAlertResponse chooses its actions from the response type
         * alone.
         */
        public ThreatLevel getThreatLevel() { return threatLevel; }
    }
}
