/*
 * Watches recruits on the server and turns danger into alerts passed to RecruitAlertManager. Hurt
 * and attack events check the struck recruit at once, while the server tick periodically walks
 * each level's active commanders and their recruits looking for isolated ones. Every path first
 * resolves a commander UUID through findRecruitCommander and gives up when none is found. It then
 * goes through sendRecruitAlert, which applies the global enable switch and a per-recruit cooldown
 * kept in a shared static map. Thresholds are read from RecruitAlertConfig each time they are
 * needed rather than cached here.
 */
package com.ixremex.recruitsaddon.alert;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.config.RecruitAlertConfig;
import com.ixremex.recruitsaddon.enhancement.CommanderTracker;
import com.ixremex.recruitsaddon.network.MessageRecruitAlert;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All state and handlers are static, so the cooldown map, tick counter and cleanup timestamp are
 * shared by every level on the server.
 */
@Mod.EventBusSubscriber(modid = "recruitsaddon")
public class RecruitAlertEventHandler {

    
    /**
     * Maps a recruit UUID to the wall-clock millisecond of its last accepted alert. One entry
     * serves all alert types, so any alert starts the cooldown for every other kind.
     */
    private static final Map<UUID, Long> RECRUIT_ALERT_COOLDOWNS = new ConcurrentHashMap<>();
    
    
    /**
     * Serves both as how often cleanup may run and as the age beyond which a cooldown entry is
     * dropped.
     */
    private static final long CLEANUP_INTERVAL = 300000L;
    private static long lastCleanup = 0L;
    
    
    private static boolean isAlertSystemEnabled() {
        return RecruitAlertConfig.ENABLE_RECRUIT_ALERTS.get();
    }
    
    private static int getSituationCheckIntervalTicks() {
        // The config value is in seconds. For example, 3 gives 60 ticks.
        return RecruitAlertConfig.SITUATION_CHECK_INTERVAL_SECONDS.get() * 20;
    }
    
    private static double getEnemyDetectionRadius() {
        return RecruitAlertConfig.ENEMY_DETECTION_RADIUS.get();
    }
    
    private static int getOutnumberedThreshold() {
        return RecruitAlertConfig.OUTNUMBERED_THRESHOLD.get();
    }
    
    private static double getHealthCriticalThreshold() {
        return RecruitAlertConfig.HEALTH_CRITICAL_THRESHOLD.get();
    }
    
    private static double getDamageThreshold() {
        return RecruitAlertConfig.DAMAGE_ALERT_THRESHOLD.get();
    }
    
    /**
     * For example, a setting of 10 seconds gives 10000 ms.
     */
    private static long getAlertCooldownMs() {
        return RecruitAlertConfig.ALERT_COOLDOWN_SECONDS.get() * 1000L;
    }
    
    
    private static final Map<UUID, Float> RECRUIT_PREVIOUS_HEALTH = new ConcurrentHashMap<>();
    private static int tickCounter = 0;
    

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        // Client-side copies of the recruit are ignored; sendRecruitAlert later casts the
        // recruit's level to ServerLevel and relies on this filter.
        if (!(recruit.m_9236_() instanceof ServerLevel)) return;
        
        float damage = event.getAmount();
        float currentHealth = recruit.m_21223_();
        float maxHealth = recruit.m_21233_();
        
        try {
            UUID commanderUUID = findRecruitCommander(recruit);
            if (commanderUUID == null) return;
            
            boolean severeDamage = damage >= getDamageThreshold();
            // Uses health after this hit, not before. For example, current 10, damage 4 and max 20
            // give 6 / 20 = 0.3, which counts as critical when the threshold is 0.3 or higher.
            boolean criticalHealth = (currentHealth - damage) / maxHealth <= getHealthCriticalThreshold();
            
            if (severeDamage || criticalHealth) {
                // A critical-health hit outranks a merely heavy one and is reported as
                // CRITICAL_SITUATION even when the damage also passes the damage threshold.
                MessageRecruitAlert.AlertType alertType = criticalHealth ? 
                    MessageRecruitAlert.AlertType.CRITICAL_SITUATION : 
                    MessageRecruitAlert.AlertType.UNDER_ATTACK;
                // Critical health is fixed at 0.9. Otherwise urgency scales with damage and is
                // capped at 0.8: 6 damage gives 0.6, and 12 damage gives min(0.8, 1.2) = 0.8.
                float urgency = criticalHealth ? 0.9f : Math.min(0.8f, damage / 10.0f);
                
                // The enemy count is 1 because this path does no area scan.
                sendRecruitAlert(recruit, commanderUUID, alertType, 1, urgency);
                ModMain.LOGGER.debug("Recruit {} sending {} alert due to damage: {} (health: {}/{})", 
                    recruit.m_7755_().getString(), alertType.getDescription(), damage, currentHealth, maxHealth);
            }
            
        } catch (Exception e) {
            // The exception is logged and swallowed, so a failure for one recruit does not leave
            // the event handler.
            ModMain.LOGGER.error("Error processing recruit hurt event: {}", e.getMessage());
        }
    }

    @SubscribeEvent
    public static void onRecruitAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!(recruit.m_9236_() instanceof ServerLevel serverLevel)) return;
        
        try {
            UUID commanderUUID = findRecruitCommander(recruit);
            if (commanderUUID == null) return;
            
            double detectionRadius = getEnemyDetectionRadius();
            AABB detectionArea = recruit.m_20191_().m_82400_(detectionRadius);
            
            // The query area is a box, so the predicate also keeps only monsters whose m_20270_
            // value from the recruit is within the radius, trimming the box corners.
            List<LivingEntity> nearbyEnemies = serverLevel.m_6443_(
                LivingEntity.class, detectionArea,
                entity -> entity instanceof Monster && entity.m_6084_() && entity.m_20270_(recruit) <= detectionRadius
            );
            
            // Allies are recruits with the same owner UUID. A recruit with a null owner matches
            // none, because equals is called on the candidate's non-null owner.
            List<AbstractRecruitEntity> nearbyAllies = serverLevel.m_6443_(
                AbstractRecruitEntity.class, detectionArea,
                entity -> entity != recruit && entity.m_6084_() && 
                         entity.getOwnerUUID() != null && entity.getOwnerUUID().equals(recruit.getOwnerUUID()) &&
                         entity.m_20270_(recruit) <= detectionRadius
            );
            
            int enemyCount = nearbyEnemies.size();
            // The +1 counts the attacked recruit itself.
            int allyCount = nearbyAllies.size() + 1;
            
            // For example, one ally plus the recruit gives allyCount 2, and a threshold of 3 needs
            // at least 5 monsters. Urgency is then min(0.8, 5 / 7), about 0.71.
            if (enemyCount >= allyCount + getOutnumberedThreshold()) {
                float urgency = Math.min(0.8f, (float) enemyCount / (allyCount + 5));
                sendRecruitAlert(recruit, commanderUUID, MessageRecruitAlert.AlertType.OUTNUMBERED,
                    enemyCount, urgency);
                    
                ModMain.LOGGER.debug("Recruit {} sending outnumbered alert: {} enemies vs {} allies", 
                    recruit.m_7755_().getString(), enemyCount, allyCount);
            }
            
        } catch (Exception e) {
            ModMain.LOGGER.error("Error processing recruit attack event: {}", e.getMessage());
        }
    }
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is counted, so the counter advances exactly once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        // The counter advances once per END phase. At the standard 20 ticks per second, monitoring
        // runs every situation_check_interval_seconds (3 by default).
        tickCounter++;
        // If the configured interval is 0, the limit is 0 and monitoring runs on every tick.
        if (tickCounter < getSituationCheckIntervalTicks()) return;
        tickCounter = 0;
        
        long currentTime = System.currentTimeMillis();
        // Cleanup is only checked on the monitoring passes and runs at most every 300000 ms (five
        // minutes). Since lastCleanup starts at 0, the first pass always runs it.
        if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
            cleanupOldCooldowns(currentTime);
            lastCleanup = currentTime;
        }

        if (event.getServer() != null) {
            // The tick counter is shared, so every level is monitored on the same pass.
            for (ServerLevel level : event.getServer().m_129785_()) {
                monitorRecruitSituations(level);
            }
        }
    }
    
    /**
     * Gathers recruits from two sources per commander: its army's unit list and owner-matching
     * recruits near it. Both are checked with checkRecruitForAlerts.
     */
    private static void monitorRecruitSituations(ServerLevel level) {
        try {
            List<AbstractLeaderEntity> commanders = CommanderTracker.getActiveCommanders(level);
            // Each recruit is checked at most once per pass, even if reachable via several commanders
            Set<UUID> visited = new HashSet<>();
            for (AbstractLeaderEntity commander : commanders) {
                // Commanders that are null or fail the m_6084_ check are skipped before either
                // source is read.
                if (commander == null || !commander.m_6084_()) continue;
                
                if (commander.army != null && commander.army.getAllRecruitUnits() != null) {
                    for (AbstractRecruitEntity recruit : commander.army.getAllRecruitUnits()) {
                        if (recruit == null || !recruit.m_6084_()) continue;
                        if (!visited.add(recruit.m_20148_())) continue;
                        
                        try {
                            checkRecruitForAlerts(recruit, level);
                        } catch (Exception e) {
                            ModMain.LOGGER.debug("Error checking recruit {} for alerts: {}", 
                                recruit.m_20148_(), e.getMessage());
                        }
                    }
                }
                
                
                // The search around each commander spans at least 100 blocks, and more when the
                // detection radius is larger. This catches recruits that share the owner but are
                // missing from the army list.
                double radius = Math.max(100.0, getEnemyDetectionRadius());
                AABB nearby = commander.m_20191_().m_82400_(radius);
                // If the commander has no owner UUID, nothing matches and this source adds no
                // recruits.
                List<AbstractRecruitEntity> nearbyRecruits = level.m_6443_(
                    AbstractRecruitEntity.class, nearby,
                    r -> r != null && r.m_6084_() && r.getOwnerUUID() != null && commander.getOwnerUUID() != null &&
                         r.getOwnerUUID().equals(commander.getOwnerUUID())
                );
                for (AbstractRecruitEntity recruit : nearbyRecruits) {
                    if (recruit == null || !recruit.m_6084_()) continue;
                    if (!visited.add(recruit.m_20148_())) continue;
                    try {
                        checkRecruitForAlerts(recruit, level);
                    } catch (Exception e) {
                        ModMain.LOGGER.debug("Error checking recruit {} for alerts: {}", 
                            recruit.m_20148_(), e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            ModMain.LOGGER.debug("Error monitoring recruit situations in level: {}", e.getMessage());
        }
    }
    
    /**
     * Isolation check used only by the periodic pass. It looks for monsters near a recruit that
     * has no same-owner recruit nearby.
     */
    private static void checkRecruitForAlerts(AbstractRecruitEntity recruit, ServerLevel level) {
        UUID commanderUUID = findRecruitCommander(recruit);
        if (commanderUUID == null) return;
        
        // The area is 1.5 times the configured radius, so 16 becomes 24. Unlike the attack
        // handler, there is no distance trim, and everything in the box counts.
        double detectionRadius = getEnemyDetectionRadius() * 1.5;
        AABB detectionArea = recruit.m_20191_().m_82400_(detectionRadius);
        List<LivingEntity> nearbyEnemies = level.m_6443_(
            LivingEntity.class, detectionArea,
            entity -> entity instanceof Monster && entity.m_6084_()
        );
        
        List<AbstractRecruitEntity> nearbyAllies = level.m_6443_(
            AbstractRecruitEntity.class, detectionArea,
            entity -> entity != recruit && entity.m_6084_() &&
                     entity.getOwnerUUID() != null && entity.getOwnerUUID().equals(recruit.getOwnerUUID())
        );
        
        // Needs at least two monsters and zero allies; one monster alone never triggers this
        // alert.
        if (nearbyEnemies.size() >= 2 && nearbyAllies.isEmpty()) {
            // Urgency rises by 0.2 per monster and is capped at 0.6: 2 gives 0.4, and 3 or more
            // give 0.6.
            float urgency = Math.min(0.6f, nearbyEnemies.size() * 0.2f);
            sendRecruitAlert(recruit, commanderUUID, MessageRecruitAlert.AlertType.ENEMY_REINFORCEMENTS,
                nearbyEnemies.size(), urgency);
                
            ModMain.LOGGER.debug("Recruit {} sending isolation alert: {} enemies, no nearby allies", 
                recruit.m_7755_().getString(), nearbyEnemies.size());
        }
    }
    
    private static void sendRecruitAlert(AbstractRecruitEntity recruit, UUID commanderUUID,
                                       MessageRecruitAlert.AlertType alertType, int enemyCount, float urgency) {
        // The enable switch is checked before the cooldown is stamped, so alerts blocked while
        // disabled do not start a cooldown.
        if (!isAlertSystemEnabled()) return;
        
        long currentTime = System.currentTimeMillis();
        Long lastAlert = RECRUIT_ALERT_COOLDOWNS.get(recruit.m_20148_());
        
        // With a 10-second cooldown, an alert 9999 ms after the last accepted one is dropped, and
        // one at 10000 ms goes through.
        if (lastAlert != null && (currentTime - lastAlert) < getAlertCooldownMs()) {
            return;
        }
        
        // The timestamp is stored before the owner check and the manager call. An alert that then
        // stops for a missing owner or an exception still uses up the cooldown.
        RECRUIT_ALERT_COOLDOWNS.put(recruit.m_20148_(), currentTime);
        
        try {
            UUID playerUUID = recruit.getOwnerUUID();
            if (playerUUID == null) {
                return;
            }
            
            // The alert is raised on the server, so it goes to the manager here, not over the
            // client-to-server channel.
            RecruitAlertManager.processRecruitAlert((ServerLevel) recruit.m_9236_(), recruit.m_20148_(),
                commanderUUID, playerUUID, recruit.m_20183_(), alertType, enemyCount, urgency);
            
        } catch (Exception e) {
            ModMain.LOGGER.error("Failed to send recruit alert: {}", e.getMessage());
        }
    }
    

    /**
     * Prefers the recruit's protect target when that UUID resolves in the same level to a leader
     * entity. Otherwise it falls back to the nearest leader with the same owner. It returns null
     * for a null recruit or one failing the m_6084_ check.
     */
    private static UUID findRecruitCommander(AbstractRecruitEntity recruit) {
        if (recruit == null || !recruit.m_6084_()) {
            return null;
        }
        
        UUID protectUUID = recruit.getProtectUUID();
        if (protectUUID != null && isEntityCommander(recruit.m_9236_(), protectUUID)) {
            return protectUUID;
        }
        
        return findNearestPlayerCommander(recruit);
    }
    

    /**
     * Returns false for a non-server level, for a UUID that resolves to no leader entity, and when
     * the lookup throws.
     */
    private static boolean isEntityCommander(Level level, UUID entityUUID) {
        if (level instanceof ServerLevel serverLevel) {
            try {
                Entity entity = serverLevel.m_8791_(entityUUID);
                return entity instanceof AbstractLeaderEntity;
            } catch (Exception e) {
                ModMain.LOGGER.debug("Error checking if entity is commander: {}", e.getMessage());
                return false;
            }
        }
        return false;
    }
    

    private static UUID findNearestPlayerCommander(AbstractRecruitEntity recruit) {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return null;
        
        UUID playerUUID = recruit.getOwnerUUID();
        if (playerUUID == null) return null;
        
        try {
            // This fixed 200-block box does not depend on the configured detection radius, so
            // leaders farther away are never found.
            AABB searchArea = recruit.m_20191_().m_82400_(200.0);
            List<AbstractLeaderEntity> nearbyCommanders = level.m_6443_(
                AbstractLeaderEntity.class, searchArea,
                commander -> commander.m_6084_() && 
                           commander.getOwnerUUID() != null && 
                           commander.getOwnerUUID().equals(playerUUID)
            );
            
            if (nearbyCommanders.isEmpty()) return null;
            
            AbstractLeaderEntity closestCommander = null;
            double closestDistance = Double.MAX_VALUE;
            for (AbstractLeaderEntity commander : nearbyCommanders) {
                double distance = recruit.m_20270_(commander);
                // The strict comparison keeps the first leader in list order when two have equal
                // m_20270_ values.
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestCommander = commander;
                }
            }
            
            return closestCommander != null ? closestCommander.m_20148_() : null;
            
        } catch (Exception e) {
            ModMain.LOGGER.debug("Error finding nearest commander for recruit {}: {}", 
                recruit.m_20148_(), e.getMessage());
            return null;
        }
    }
    
    private static void cleanupOldCooldowns(long currentTime) {
        // Any stamp older than 300000 ms is dropped. A recruit stamped at time t disappears on the
        // first cleanup after t + 300000, and the next alert then finds no entry and is treated as
        // off cooldown.
        RECRUIT_ALERT_COOLDOWNS.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) > CLEANUP_INTERVAL);
        
        RECRUIT_PREVIOUS_HEALTH.entrySet().removeIf(entry -> 
            (currentTime - System.currentTimeMillis()) > CLEANUP_INTERVAL);
        
        // The guard skips the size lookup and the log call when debug logging is off.
        if (ModMain.LOGGER.isDebugEnabled()) {
            ModMain.LOGGER.debug("Cleaned up old recruit alert cooldowns, remaining: {}", 
                RECRUIT_ALERT_COOLDOWNS.size());
        }
    }
}
