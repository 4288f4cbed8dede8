package com.ixremex.recruitsaddon.enhancement;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.config.CommanderEnhancementConfig;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Synchronizes recruit behavior with their assigned leader, so that
 * when commanders follow, their recruits follow as well.
 */
@Mod.EventBusSubscriber(modid = "recruitsaddon")
public class CommanderFollowSynchronizer {
    
    /**
     * Shared across all levels; every level is synchronized on the same tick.
     */
    private static int tickCounter = 0;
    /**
     * 40 ticks at 20 per second.
     */
    private static final int SYNC_INTERVAL = CommanderEnhancementConfig.SYNC_CHECK_INTERVAL; // Sync every 2 seconds
    /**
     * Caps both the commanders handled per level per pass and the recruits handled per commander
     * per pass.
     */
    private static final int BATCH_SIZE = CommanderEnhancementConfig.SYNC_BATCH_SIZE; // Process 25 per batch
    /**
     * Start of the next recruit batch, per commander UUID. It goes back to 0 once a batch reaches
     * the end of the army list.
     */
    private static final Map<UUID, Integer> CURRENT_BATCH_OFFSETS = new ConcurrentHashMap<>();
    /**
     * Rotation start into each level's commander list, keyed by level.m_46472_().
     */
    private static final Map<ResourceKey<Level>, Integer> COMMANDER_OFFSETS = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<UUID>> COMMANDER_RECRUIT_CACHE = new ConcurrentHashMap<>();
    /**
     * Position per commander UUID as of its last sync that got past the movement check.
     */
    private static final Map<UUID, Vec3> LAST_COMMANDER_POSITIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> RECRUIT_SYNC_FAILURES = new ConcurrentHashMap<>();
    private static final int MAX_SYNC_FAILURES = 5;
    /**
     * Starts at 0, so the first server tick already runs cleanup.
     */
    private static long lastCleanup = 0;
    /**
     * Wall-clock milliseconds, so cleanup timing does not follow the tick rate.
     */
    private static final long CLEANUP_INTERVAL = 300000; // 5 minutes
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        
        tickCounter++;
        if (tickCounter % SYNC_INTERVAL == 0 && event.getServer() != null) {
            for (ServerLevel level : event.getServer().m_129785_()) {
                synchronizeCommandersInLevel(level);
            }
        }
        
        // cleanup periodically
        long currentTime = System.currentTimeMillis();
        // Checked on every tick, outside the SYNC_INTERVAL gate.
        if (currentTime - lastCleanup > CLEANUP_INTERVAL) {
            cleanupStaleData();
            lastCleanup = currentTime;
        }
    }
    
    /**
     * Synchronizes the commanders and their assigned recruits in a level,
     * processing commanders in batches that rotate across calls
     */
    private static void synchronizeCommandersInLevel(ServerLevel level) {
        try {
            List<AbstractLeaderEntity> commanders = CommanderTracker.getActiveCommanders(level);
            if (commanders.isEmpty()) return;

            // process commanders in batches to avoid
            // performance issues on large servers
            int size = commanders.size();
            // The modulo below keeps the index in range even if the list shrank since the last
            // pass.
            int offset = COMMANDER_OFFSETS.getOrDefault(level.m_46472_(), 0);
            int processedCount = 0;
            
            // Only commanders passing the checks count toward BATCH_SIZE. Each index is visited at
            // most once, so no commander is handled twice in a pass.
            for (int i = 0; i < size && processedCount < BATCH_SIZE; i++) {
                AbstractLeaderEntity commander = commanders.get((offset + i) % size);
                if (commander != null && commander.m_6084_() && commander.army != null) {
                    synchronizeCommander(commander);
                    processedCount++;
                }
            }
            
            if (size > 0) {
                // Advances by commanders processed, not visited. For example, 60 commanders at
                // offset 50 with 25 processed give a next offset of 75 % 60 = 15. The size is
                // never 0 here because of the isEmpty return.
                COMMANDER_OFFSETS.put(level.m_46472_(), (offset + processedCount) % size);
            }
            
            if (ModMain.LOGGER.isTraceEnabled()) {
                ModMain.LOGGER.trace("Synchronized {} commanders in level", processedCount);
            }
        } catch (Exception e) {
            ModMain.LOGGER.debug("Error synchronizing commanders in level: {}", e.getMessage());
        }
    }
    
    /**
     * Synchronizes a specific commander with their assigned recruits
     * @param commander commander
     */
    public static void synchronizeCommander(AbstractLeaderEntity commander) {
        if (commander == null || !commander.m_6084_() || commander.army == null) {
            return;
        }
        
        UUID commanderUUID = commander.m_20148_();
        Vec3 currentPos = commander.m_20182_();
        
        // skip if commander hasn't moved significantly
        Vec3 lastPos = LAST_COMMANDER_POSITIONS.get(commanderUUID);
        // A commander within 2.0 of its stored position returns before any recruit is touched, once
        // its batches have gone through the whole army list. Its recruits then wait until it moves
        // or forceSynchronizeCommander clears the entry.
        int batchOffset = CURRENT_BATCH_OFFSETS.getOrDefault(commanderUUID, 0);
        if (lastPos != null && currentPos.m_82554_(lastPos) < 2.0 && batchOffset == 0) {
            return; // haven't moved much..
        }
        // Stored before the recruit list check, so a commander with no recruits still records its
        // position.
        LAST_COMMANDER_POSITIONS.put(commanderUUID, currentPos);
        List<AbstractRecruitEntity> assignedRecruits = commander.army.getAllRecruitUnits();
        if (assignedRecruits == null || assignedRecruits.isEmpty()) {
            return;
        }
        
        // process recruits in batches to avoid server lag
        // The batch wraps round the end of the list. Example: 30 recruits at offset 25 take
        // indices 25..29, then 0..19.
        int startIdx = batchOffset % assignedRecruits.size();
        int endIdx = startIdx + Math.min(BATCH_SIZE, assignedRecruits.size());
        
        for (int i = startIdx; i < endIdx; i++) {
            AbstractRecruitEntity recruit = assignedRecruits.get(i % assignedRecruits.size());
            if (recruit != null && recruit.m_6084_()) {
                synchronizeRecruitWithCommander(recruit, commander);
            }
        }
        
        // Continuing that example, that batch reached the end of the list, so the next offset is 0.
        CURRENT_BATCH_OFFSETS.put(commanderUUID, endIdx >= assignedRecruits.size() ? 0 : endIdx);
        
        if (ModMain.LOGGER.isTraceEnabled()) {
            ModMain.LOGGER.trace("Synchronized commander {} with {} recruits (batch {}-{})", 
                               commander.m_7755_().getString(), assignedRecruits.size(), startIdx, endIdx-1);
        }
    }
    
    /**
     * Synchronizes a specific recruit with their commander
     */
    private static void synchronizeRecruitWithCommander(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        UUID recruitUUID = recruit.m_20148_();
        
        try {
            // check if recruit is still properly assigned
            if (!isRecruitProperlyAssigned(recruit, commander)) {
                // A recruit that needed fixing gets no state sync or follow check until its next
                // pass.
                fixRecruitAssignment(recruit, commander);
                return;
            }

            // apply specialized troop type fixes
            applySpecializedTroopFixes(recruit, commander);

            synchronizeRecruitState(recruit, commander);

            // The failure entry is removed only after this succeeds, so only consecutive failures
            // add up. Exceptions inside applySpecializedTroopFixes are caught there and never
            // count.
            ensureRecruitFollowing(recruit, commander);
            
            // reset sync failures on success
            RECRUIT_SYNC_FAILURES.remove(recruitUUID);
            
        } catch (Exception e) {
            // track sync failures for troubleshooting
            int failures = RECRUIT_SYNC_FAILURES.getOrDefault(recruitUUID, 0) + 1;
            // The count keeps rising past MAX_SYNC_FAILURES; only the logging stops.
            // cleanupStaleData drops entries above twice the limit.
            RECRUIT_SYNC_FAILURES.put(recruitUUID, failures);
            
            if (failures <= MAX_SYNC_FAILURES) {
                ModMain.LOGGER.debug("Failed to synchronize recruit {} with commander {}: {} (attempt {}/{})", 
                                   recruit.m_7755_().getString(), commander.m_7755_().getString(), 
                                   e.getMessage(), failures, MAX_SYNC_FAILURES);
            }
        }
    }
    
    /**
     * Checks if a recruit is properly assigned to a commander
     */
    private static boolean isRecruitProperlyAssigned(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // check if recruit is assigned to the commander
        if (recruit.getProtectUUID() == null || !recruit.getProtectUUID().equals(commander.m_20148_())) {
            // A null protect UUID counts as not assigned.
            return false;
        }
        
        // a recruit still listening to the player isn't under the commander
        if (recruit.getListen()) {
            ModMain.LOGGER.debug("Recruit {} still listening to player, should be following commander", 
                               recruit.m_7755_().getString());
            return false;
        }
        // check if recruit is in the commander's army list
        if (commander.army != null && commander.army.getAllRecruitUnits() != null) {
            return commander.army.getAllRecruitUnits().contains(recruit);
        }
             
        return false;
    }
    
    /**
     * Fixes assignment issues for a recruit
     */
    private static void fixRecruitAssignment(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        ModMain.LOGGER.debug("Fixing assignment for recruit {} to commander {}", 
                           recruit.m_7755_().getString(), commander.m_7755_().getString());
        recruit.setProtectUUID(Optional.of(commander.m_20148_()));
        recruit.setListen(false); // stop listening to the player
        // Copies the commander's state so the recruit matches at once, before its next sync pass.
        recruit.setState(commander.getState());
        
        // add recruit to the commander's army list if not already there
        if (commander.army != null && commander.army.getAllRecruitUnits() != null) {
            if (!commander.army.getAllRecruitUnits().contains(recruit)) {
                // Adds to the list returned by getAllRecruitUnits in place.
                commander.army.getAllRecruitUnits().add(recruit);
            }
        }
    }
    
    /**
     * Synchronizes recruit state with commander state
     */
    private static void synchronizeRecruitState(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // sync move state
        if (recruit.getState() != commander.getState()) {
            recruit.setState(commander.getState());
        }
        // sync follow behavior
        if (commander.getShouldFollow() != recruit.getShouldFollow()) {
            recruit.setShouldFollow(commander.getShouldFollow());
        }
        // sync follow state
        if (recruit.getShouldFollow() && commander.getShouldFollow()) {
            if (recruit.getFollowState() != commander.getFollowState()) {
                recruit.setFollowState(commander.getFollowState());
            }
        }
    }
    
    /**
     * Ensures recruit is properly following their commander
     */
    private static void ensureRecruitFollowing(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        Vec3 commanderPos = commander.m_20182_();
        Vec3 recruitPos = recruit.m_20182_();
        double distance = recruitPos.m_82554_(commanderPos);
        
        // if recruit is too far from commander, force them to follow
        if (distance > 10.0 && recruit.getShouldFollow()) {
            // Only idle, untargeted recruits get a path, so a recruit already moving or fighting
            // is left alone.
            if (recruit.m_21573_().m_26571_() && recruit.m_5448_() == null) {
                // navigation is idle and there is no target, so path to the commander
                recruit.m_21573_().m_26519_(commanderPos.f_82479_, commanderPos.f_82480_, commanderPos.f_82481_, 1.2);
                
                if (ModMain.LOGGER.isTraceEnabled()) {
                    ModMain.LOGGER.trace("Forcing recruit {} to follow commander at distance {}", 
                                       recruit.m_7755_().getString(), distance);
                }
            }
        }
        // teleport recruit in extreme cases
        if (distance > CommanderEnhancementConfig.MAX_FOLLOW_DISTANCE) {
            recruit.m_6021_(commanderPos.f_82479_, commanderPos.f_82480_, commanderPos.f_82481_);
            ModMain.LOGGER.debug("Teleported distant recruit {} back to commander (distance was {})", 
                               recruit.m_7755_().getString(), distance);
        }
    }
    
    /**
     * Cleans up cached synchronization data
     */
    private static void cleanupStaleData() {
        // position data is dropped entirely at each cleanup, so dead or unloaded commanders leave
        LAST_COMMANDER_POSITIONS.entrySet().removeIf(entry -> {
            // The predicate ignores the entry and reads lastCleanup before onServerTick updates
            // it. Cleanup only runs once more than CLEANUP_INTERVAL has passed since the previous
            // one, so it is true for every entry.
            return System.currentTimeMillis() - lastCleanup > CLEANUP_INTERVAL;
        });
        CURRENT_BATCH_OFFSETS.clear();
        
        // failure data for recruits with too many failed syncs
        RECRUIT_SYNC_FAILURES.entrySet().removeIf(entry -> {
            int failures = entry.getValue();
            // Entries above 10 failures are dropped, so that recruit starts a fresh count.
            return failures > MAX_SYNC_FAILURES * 2;
        });
        
        // clear recruit cache to be rebuilt
        COMMANDER_RECRUIT_CACHE.clear();
        
        ModMain.LOGGER.debug("Cleaned up commander synchronization data");
    }
    
    /**
     * Forces synchronization for a specific commander immediately
     * @param commander commander
     */
    public static void forceSynchronizeCommander(AbstractLeaderEntity commander) {
        if (commander != null && commander.m_6084_()) {
            // bypass the position optimization
            LAST_COMMANDER_POSITIONS.remove(commander.m_20148_());
            synchronizeCommander(commander);
        }
    }
    
    /**
     * Gets synchronization statistics
     */
    public static String getSyncStatistics() {
        // "Commanders tracked" counts stored positions, including commanders that have since died,
        // until cleanup drops them.
        return String.format("Commanders tracked: %d, Failed syncs: %d, Cache size: %d",
                           LAST_COMMANDER_POSITIONS.size(),
                           RECRUIT_SYNC_FAILURES.size(),
                           COMMANDER_RECRUIT_CACHE.size());
    }
    
    /**
     * Applies specialized fixes for bowmen/crossbowmen, horsemen and shieldmen,
     * followed by the fixes common to all troop types
     */
    private static void applySpecializedTroopFixes(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // Matching is by substring on the runtime class's simple name. A name that fits several
        // categories takes only the first branch, and unmatched names get only the universal
        // fixes.
        String recruitType = recruit.getClass().getSimpleName();
        
        try {
            // check specific troop types and apply appropriate fixes
            if (recruitType.contains("Bowman") || recruitType.contains("CrossBowman")) {
                fixRangedUnitBehavior(recruit, commander);
            } else if (recruitType.contains("Horseman") || recruitType.contains("Cavalry")) {
                fixCavalryBehavior(recruit, commander);
            } else if (recruitType.contains("Shieldman") || recruitType.contains("Shield")) {
                fixShieldmanBehavior(recruit, commander);
            }
            
            // Runs for every type after the specific fix. Its setState and setShouldFollow
            // overwrite whatever the specific fix set.
            applyUniversalSpecializedFixes(recruit, commander);
            
        } catch (Exception e) {
            ModMain.LOGGER.debug("Failed to apply specialized fixes for {} type {}: {}", 
                                recruit.m_7755_().getString(), recruitType, e.getMessage());
        }
    }
    
    /**
     * Specific fixes for ranged units
     */
    private static void fixRangedUnitBehavior(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        if (recruit.m_5448_() == null && commander.getShouldFollow()) {
            recruit.setShouldFollow(true);
            recruit.setFollowState(commander.getFollowState());
        }

        Vec3 commanderPos = commander.m_20182_();
        Vec3 recruitPos = recruit.m_20182_();
        double distance = recruitPos.m_82554_(commanderPos);
        
        // if ranged unit is too far from the commander
        if (distance > 15.0 && recruit.m_5912_()) {
            // drop the aggressive stance
            recruit.m_21561_(false);
        }
    }
    
    /**
     * Specific fixes for cavalry units
     */
    private static void fixCavalryBehavior(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // Cavalry paths at speed 1.3 even while it has a target, unlike the other types.
        recruit.setProtectUUID(Optional.of(commander.m_20148_()));
        recruit.setListen(false); // protect the commander instead of listening to the player
        if (commander.getShouldFollow()) {
            recruit.setShouldFollow(true);
            recruit.setFollowState(commander.getFollowState());
            
            // if not already pathfinding, get them moving
            if (recruit.m_21573_().m_26571_()) {
                Vec3 commanderPos = commander.m_20182_();
                recruit.m_21573_().m_26519_(commanderPos.f_82479_, commanderPos.f_82480_, commanderPos.f_82481_, 1.3);
            }
        }
    }
    
    /**
     * Specific fixes for shieldmen units
     */
    private static void fixShieldmanBehavior(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // shieldmen without a target follow the commander and drop aggression
        if (commander.getShouldFollow() && recruit.m_5448_() == null) {
            recruit.setShouldFollow(true);
            recruit.setFollowState(commander.getFollowState());
            recruit.m_21561_(false);

            recruit.setState(commander.getState());
        }
    }
    
    /**
     * Universal specialized fixes that apply to all troop types
     */
    private static void applyUniversalSpecializedFixes(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        recruit.setProtectUUID(Optional.of(commander.m_20148_()));
        recruit.setListen(false);
        recruit.setState(commander.getState());
        recruit.setShouldFollow(commander.getShouldFollow());

        // Only recruits without a target are moved, and only beyond 8.0 with idle navigation.
        // Nearer recruits keep their current path.
        if (recruit.m_5448_() == null && commander.getShouldFollow()) {
            recruit.setFollowState(commander.getFollowState());

            Vec3 commanderPos = commander.m_20182_();
            Vec3 recruitPos = recruit.m_20182_();
            double distance = recruitPos.m_82554_(commanderPos);
            
            if (distance > 8.0 && recruit.m_21573_().m_26571_()) {
                recruit.m_21573_().m_26519_(commanderPos.f_82479_, commanderPos.f_82480_, commanderPos.f_82481_, 1.1);
            }
        }
        
        if (ModMain.LOGGER.isTraceEnabled()) {
            ModMain.LOGGER.trace("Applied specialized fixes to {} ({})", 
                               recruit.m_7755_().getString(), recruit.getClass().getSimpleName());
        }
    }
}
