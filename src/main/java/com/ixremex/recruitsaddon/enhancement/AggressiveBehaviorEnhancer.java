package com.ixremex.recruitsaddon.enhancement;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.config.CommanderEnhancementConfig;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Enhances aggressive behavior for commanders by actively making recruits engage enemies.
 */
@Mod.EventBusSubscriber(modid = "recruitsaddon")
public class AggressiveBehaviorEnhancer {
    
    /**
     * One counter for the whole server, not per level; on every 20th count every level is
     * processed in the same tick.
     */
    private static int tickCounter = 0;
    
    // every second
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases, so this return keeps the counter
        // advancing once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        tickCounter++;
        // At 20 ticks per second this passes once a second. For example, counts 20, 40 and 60
        // continue, while 21 to 39 return.
        if (tickCounter % CommanderEnhancementConfig.AGGRESSIVE_STATE_UPDATE_INTERVAL != 0) return; // second
        
        if (event.getServer() != null) {
            for (ServerLevel level : event.getServer().m_129785_()) {
                processAggressiveBehaviorInLevel(level);
            }
        }
    }
    
    private static void processAggressiveBehaviorInLevel(ServerLevel level) {
        // An exception stops the remaining commanders of this level only. It is logged at debug
        // level, and the loop in onServerTick still moves on to other levels.
        try {
            List<AbstractLeaderEntity> commanders = CommanderTracker.getActiveCommanders(level);
            for (AbstractLeaderEntity commander : commanders) {
                if (commander != null && commander.m_6084_() && isInAggressiveMode(commander)) {
                    enableAggressiveBehavior(commander);
                }
            }
        } catch (Exception e) {
            ModMain.LOGGER.debug("Error processing aggressive behavior in level: {}", e.getMessage());
        }
    }
    
    /**
     * Checks for commander aggressive mode
     */
    private static boolean isInAggressiveMode(AbstractLeaderEntity commander) {
        // Returns false instead of throwing on null, so callers may pass unchecked commanders.
        if (commander == null || !commander.m_6084_()) {
            return false;
        }

        // Check if commander is in aggressive state
        if (commander.getState() == 2) { // Aggressive state
            return true;
        }

        // Check if commander is in EnemyArmy mode
        if (commander.enemyArmy != null) {
            return true;
        }
        // aggressive if it has a living target
        LivingEntity target = commander.m_5448_();
        return target != null && target.m_6084_();
    }
    
    private static void enableAggressiveBehavior(AbstractLeaderEntity commander) {
        // A commander without an army or unit list is skipped entirely, including the nearby
        // target search below.
        if (commander.army == null || commander.army.getAllRecruitUnits() == null) {
            return;
        }
        
        ModMain.LOGGER.debug("Enabling aggressive behavior for commander {} with {} units", 
                           commander.m_7755_().getString(), commander.army.getAllRecruitUnits().size());
        
        // aggressive behavior to all assigned recruits
        for (AbstractRecruitEntity recruit : commander.army.getAllRecruitUnits()) {
            if (recruit != null && recruit.m_6084_()) {
                enableAggressiveRecruitBehavior(recruit, commander);
            }
        }
        
        // Runs after every recruit has taken the commander's current target. A nearer target found
        // here replaces it for each recruit that canAttack allows.
        findAndEngageNearbyTargets(commander);
    }
    
    private static void enableAggressiveRecruitBehavior(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        try {
            // State 2 is set before any target check, so a recruit turns aggressive even when the
            // commander has no target or canAttack refuses it.
            recruit.setState(2);

            LivingEntity commanderTarget = commander.m_5448_();
            if (commanderTarget != null && commanderTarget.m_6084_()) {
                // recruit takes over the commander's target
                if (RecruitEvents.canAttack(recruit, commanderTarget)) {
                    recruit.m_6710_(commanderTarget);
                    ModMain.LOGGER.debug("Recruit {} targeting commander's target: {}", 
                                       recruit.m_7755_().getString(), commanderTarget.m_7755_().getString());
                }
            }

            // add aggressive targeting beside the recruit's own targeting goals
            addAggressiveTargeting(recruit);
            
        } catch (Exception e) {
            ModMain.LOGGER.debug("Error enabling aggressive behavior for recruit {}: {}", 
                               recruit.m_7755_().getString(), e.getMessage());
        }
    }
    
    private static void addAggressiveTargeting(AbstractRecruitEntity recruit) {
        // The recruit's own target goals stay, and a goal added on an earlier pass is kept, so no
        // running goal is stopped and the target just taken is not cleared. As this repeats each
        // second, the recruit holds one such goal rather than a growing pile. Its distance cap,
        // AGGRESSIVE_TARGET_RANGE, matches the search box used in findAndEngageNearbyTargets.
        if (recruit.f_21346_.m_148105_().stream().anyMatch(goal -> goal.m_26015_() instanceof AggressiveTargetGoal)) return;

        // add a basic aggressive targeting goal
        recruit.f_21346_.m_25352_(1, new AggressiveTargetGoal(
            recruit,
            LivingEntity.class,
            10, // random check interval
            true, // must see target
            false,
            target -> target != null && 
                     target.m_6084_() && 
                     !target.equals(recruit) && 
                     RecruitEvents.canAttack(recruit, target) &&
                     recruit.m_20270_(target) <= CommanderEnhancementConfig.AGGRESSIVE_TARGET_RANGE
        ));
        
        ModMain.LOGGER.debug("Added aggressive targeting to recruit {}", recruit.m_7755_().getString());
    }
    
    private static void findAndEngageNearbyTargets(AbstractLeaderEntity commander) {
        try {
            // The cast assumes a server-side level. Any other level throws ClassCastException,
            // which the catch below only logs.
            ServerLevel level = (ServerLevel) commander.m_9236_();
            AABB searchArea = commander.m_20191_().m_82400_(CommanderEnhancementConfig.AGGRESSIVE_TARGET_RANGE); // 100 block radius
            
            // look for potential targets
            List<LivingEntity> potentialTargets = level.m_6443_(
                LivingEntity.class,
                searchArea,
                entity -> entity != null && 
                         entity.m_6084_() && 
                         !entity.equals(commander) &&
                         // don't target commander's own units
                         !(entity instanceof AbstractRecruitEntity recruit && 
                           recruit.getOwnerUUID() != null &&
                           recruit.getOwnerUUID().equals(commander.getOwnerUUID()))
            );

            // find the best target.
            LivingEntity bestTarget = null;
            // Starting at Double.MAX_VALUE means the first attackable entity always wins. Ties
            // keep the earlier entry in list order.
            double closestDistance = Double.MAX_VALUE;
            
            for (LivingEntity target : potentialTargets) {
                // A recruit whose getOwnerUUID() is null passes the owner filter above, so only
                // canAttack can exclude it. The same holds for every recruit when the commander's
                // own getOwnerUUID() is null.
                if (RecruitEvents.canAttack(commander, target)) {
                    double distance = commander.m_20270_(target);
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        bestTarget = target;
                    }
                }
            }
            
            // engage the best target
            if (bestTarget != null) {
                engageTarget(commander, bestTarget);
            }
            
        } catch (Exception e) {
            ModMain.LOGGER.debug("Error finding targets for commander {}: {}", 
                               commander.m_7755_().getString(), e.getMessage());
        }
    }
    
    /**
     * Engages a specific target with the commander and its recruits
     */
    private static void engageTarget(AbstractLeaderEntity commander, LivingEntity target) {
        ModMain.LOGGER.debug("Commander {} engaging target: {}", 
                           commander.m_7755_().getString(), target.m_7755_().getString());

        commander.m_6710_(target);

        if (commander.army != null && commander.army.getAllRecruitUnits() != null) {
            for (AbstractRecruitEntity recruit : commander.army.getAllRecruitUnits()) {
                // Recruits refused by canAttack keep their previous target and state.
                if (recruit != null && recruit.m_6084_() && RecruitEvents.canAttack(recruit, target)) {
                    recruit.m_6710_(target);
                    recruit.setState(2); // aggressive state
                }
            }
        }
    }
    
    /**
     * Forces aggressive behavior for a specific commander
     * @param commander commander
     */
    public static void forceAggressiveBehavior(AbstractLeaderEntity commander) {
        // Skips isInAggressiveMode, so this runs whatever the commander's state, enemyArmy or
        // target.
        if (commander != null && commander.m_6084_()) {
            ModMain.LOGGER.debug("Forcing aggressive behavior for commander {}", 
                               commander.m_7755_().getString());
            enableAggressiveBehavior(commander);
        }
    }
    
    /**
     * Disables aggressive behavior for a specific commander
     * @param commander commander
     */
    public static void disableAggressiveBehavior(AbstractLeaderEntity commander) {
        if (commander != null && commander.army != null) {
            ModMain.LOGGER.debug("Disabling aggressive behavior for commander {}", 
                               commander.m_7755_().getString());
            
            // reset recruit states to normal
            for (AbstractRecruitEntity recruit : commander.army.getAllRecruitUnits()) {
                if (recruit != null && recruit.m_6084_()) {
                    // Always writes 0, not whatever state the recruit had before it turned
                    // aggressive.
                    recruit.setState(0); // normal state
                    recruit.m_6710_(null); // clear target
                    // Removes the aggressive goal only; the recruit's own target goals stay.
                    recruit.f_21346_.m_262460_(goal -> goal instanceof AggressiveTargetGoal);
                }
            }
            
            // reset commander
            commander.m_6710_(null);
            commander.setState(0);
        }
    }

    /**
     * The aggressive targeting goal, told apart from the recruit's own target goals.
     */
    private static class AggressiveTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
        AggressiveTargetGoal(Mob mob, Class<LivingEntity> targetType, int randomInterval, boolean mustSee,
                             boolean mustReach, Predicate<LivingEntity> targetFilter) {
            super(mob, targetType, randomInterval, mustSee, mustReach, targetFilter);
        }
    }
}
