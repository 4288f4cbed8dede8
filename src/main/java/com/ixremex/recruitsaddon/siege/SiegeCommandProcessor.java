/*
 * Turns a siege order for a leader into formation and movement changes for its recruits, and keeps
 * one SiegeFormationManager per leader in a static map shared by all methods. issueSiegeCommand
 * checks the cooldown, the leader and its unit list. It then creates or reuses the leader's
 * manager, sets its target and SIEGE state, and moves and speeds up the units. Finally it sets the
 * leader's state and cooldown and tells the owner. tickAllFormationManagers advances each manager
 * and drops entries whose leader fails m_6084_ or reports m_213877_. The remaining methods read,
 * cancel, retreat or open the screen against the same map.
 */
package com.ixremex.recruitsaddon.siege;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.enhancement.AggressiveBehaviorEnhancer;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.util.RecruitCommanderUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class SiegeCommandProcessor {
    
    /**
     * Plain HashMap keyed by the leader instance; entries leave only through
     * tickAllFormationManagers or removeFormationManager.
     */
    private static final Map<AbstractLeaderEntity, SiegeFormationManager> formationManagers = new HashMap<>();
    /**
     * Written to commander.commandCooldown after a successful order; the refusal message divides
     * it by 20, so 200 reads as 10 seconds.
     */
    private static final int SIEGE_COMMAND_COOLDOWN = 200;
    

    /**
     * Checks for a null leader, then m_6084_ and m_213877_, then a null army, in that order so
     * later checks never touch null; each failure logs a warning that includes context.
     */
    private static boolean validateCommanderAndArmy(AbstractLeaderEntity commander, String context) {
        if (commander == null) {
            ModMain.LOGGER.warn("Commander is null in context: {}", context);
            return false;
        }
        
        if (!commander.m_6084_() || commander.m_213877_()) {
            ModMain.LOGGER.warn("Commander {} is dead or removed in context: {}", 
                commander.m_7755_().getString(), context);
            return false;
        }
        
        if (commander.army == null) {
            ModMain.LOGGER.warn("Commander {} has null army in context: {} - this indicates a serious issue!", 
                commander.m_7755_().getString(), context);
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns false when the order is refused, and true once it is given.
     */
    public static boolean issueSiegeCommand(AbstractLeaderEntity commander, BlockPos targetPos) {
        // Rate limiting check
        if (commander.commandCooldown > 0) {
            // Integer division: a remaining cooldown of 39 prints "Wait 1 seconds" and 19 prints
            // "Wait 0 seconds".
            Player owner = commander.getOwner();
            if (owner != null) {
                owner.m_213846_(Component.m_237113_("§cCommander is still processing previous command! Wait " + 
                    (commander.commandCooldown / 20) + " seconds."));
            }
            return false;
        }
        
        if (!validateCommanderAndArmy(commander, "issueSiegeCommand")) {
            return false;
        }
        
        if (targetPos == null) {
            return false;
        }
        
        if (!commander.m_6084_() || commander.m_213877_()) {
            return false;
        }
        
        // An empty unit list refuses the order with a message before any manager is created, so
        // such a leader gets no map entry here.
        List<AbstractRecruitEntity> allUnits = commander.army.getAllRecruitUnits();
        if (allUnits == null || allUnits.isEmpty()) {
            Player owner = commander.getOwner();
            if (owner != null) {
                owner.m_213846_(Component.m_237113_("§cCommander has no units to command!"));
            }
            return false;
        }
        
        // computeIfAbsent reuses an existing manager, so a second order retargets the same manager
        // rather than replacing it.
        SiegeFormationManager formationManager = getOrCreateFormationManager(commander);
        
        Vec3 targetVec = new Vec3(targetPos.m_123341_(), targetPos.m_123342_(), targetPos.m_123343_());
        formationManager.setTargetPosition(targetVec);
        formationManager.setFormationState(SiegeFormationManager.FormationState.SIEGE);
        
        // initializeSiegeBehavior reports no result, so this method returns true even when unit
        // setup took the fallback path.
        initializeSiegeBehavior(commander, targetPos);
        
        commander.setState(2);
        commander.commandCooldown = SIEGE_COMMAND_COOLDOWN;
        
        AggressiveBehaviorEnhancer.forceAggressiveBehavior(commander);
        
        // The guard skips building the name and position strings when debug logging is off.
        if (ModMain.LOGGER.isDebugEnabled()) {
            ModMain.LOGGER.debug("Siege command issued to commander {} for target position {}", 
                commander.m_7755_().getString(), targetPos.m_123344_());
        }
        
        Player owner = commander.getOwner();
        if (owner != null) {
            owner.m_213846_(Component.m_237113_("§a" + commander.m_7755_().getString() + 
                ": Advancing to siege position at " + targetPos.m_123344_()));
        }
        return true;
    }
    private static void initializeSiegeBehavior(AbstractLeaderEntity commander, BlockPos targetPos) {
        if (!validateCommanderAndArmy(commander, "initializeSiegeBehavior")) {
            return;
        }
        
        if (targetPos == null) {
            return; 
        }
        
        List<AbstractRecruitEntity> allUnits;
        try {
            allUnits = commander.army.getAllRecruitUnits();
            if (allUnits == null || allUnits.isEmpty()) {
                ModMain.LOGGER.warn("Commander {} has empty unit list during siege behavior init", 
                    commander.m_7755_().getString());
                return;
            }
        } catch (Exception e) {
            ModMain.LOGGER.error("Error accessing army units during siege behavior init: {}", e.getMessage());
            return;
        }
        
        try {
            // The group speed of 0.8 is set before the per-unit loop, which then assigns its own
            // speeds to shieldmen, bowmen, crossbowmen and horsemen.
            RecruitCommanderUtil.setRecruitsMoveSpeed(allUnits, 0.8f);
            
            RecruitCommanderUtil.setRecruitsMove(allUnits, targetPos);
            RecruitCommanderUtil.setRecruitsListen(allUnits, true);
            
            for (AbstractRecruitEntity recruit : allUnits) {
                if (recruit != null && recruit.m_6084_()) {
                    initializeUnitSiegeBehavior(recruit, targetPos);
                }
            }
            
            } catch (Exception e) {
            // If any step above throws, the fallback repeats the move order and sets speed 1.0 for
            // the whole list.
            ModMain.LOGGER.debug("Siege behavior initialization failed, using fallback: {}", e.getMessage());
            RecruitCommanderUtil.setRecruitsMove(allUnits, targetPos);
            RecruitCommanderUtil.setRecruitsMoveSpeed(allUnits, 1.0f);
        }
    }

    private static void initializeUnitSiegeBehavior(AbstractRecruitEntity recruit, BlockPos targetPos) {
        if (recruit == null || targetPos == null || !recruit.m_6084_()) {
            return;
        }
        
        try {
            // Sets the move target, enables moving to it and sets follow state 0 before choosing a
            // speed.
            recruit.setMovePos(targetPos);
            recruit.setShouldMovePos(true);
            recruit.setFollowState(0);
            
            // Shieldmen get 0.7, bowmen and crossbowmen 0.9, and horsemen 1.1; any other recruit
            // class gets no speed assignment in this method.
            if (recruit instanceof RecruitShieldmanEntity) {
                recruit.moveSpeed = 0.7f;
            }
            else if (recruit instanceof BowmanEntity || recruit instanceof CrossBowmanEntity) {
                recruit.moveSpeed = 0.9f;
            }
            
            else if (recruit instanceof HorsemanEntity) {
                recruit.moveSpeed = 1.1f; 
            }
            
        } catch (Exception e) {
            // On an exception, the same three setup calls run again without any speed change, with
            // the follow state set first.
            recruit.setFollowState(0);
            recruit.setMovePos(targetPos);
            recruit.setShouldMovePos(true);
        }
    }

    public static void tickAllFormationManagers() {
        // removeIf on the entry set removes entries during iteration without a
        // ConcurrentModificationException, and a leader that fails the check is dropped before its
        // manager ticks.
        formationManagers.entrySet().removeIf(entry -> {
            AbstractLeaderEntity commander = entry.getKey();
            SiegeFormationManager formationManager = entry.getValue();
            
            if (!commander.m_6084_() || commander.m_213877_()) {
                return true; // Remove from map
            }
            
            formationManager.tick();
            return false; // Keep in map
        });
    }
    public static SiegeFormationManager getOrCreateFormationManager(AbstractLeaderEntity commander) {
        // The constructor reference builds a new manager with the leader as its argument.
        return formationManagers.computeIfAbsent(commander, SiegeFormationManager::new);
    }
    
    public static SiegeFormationManager getFormationManager(AbstractLeaderEntity commander) {
        // Returns null for a leader that has never had an order; every caller in this document
        // checks for null.
        return formationManagers.get(commander);
    }
    
    public static void removeFormationManager(AbstractLeaderEntity commander) {
        formationManagers.remove(commander);
    }
    
    public static boolean canIssueSiegeCommand(AbstractLeaderEntity commander) {
        // && short-circuits, so the cooldown is read only when
        // SiegeRequirements.meetsArmyRequirements passes.
        return SiegeRequirements.meetsArmyRequirements(commander) && 
               commander.commandCooldown <= 0;
    }
    
    /**
     * Refuses with a chat message whenever canIssueSiegeCommand is false; otherwise opens the
     * siege command screen for the commander.
     */
    public static void openSiegeCommandGUI(Player player, AbstractLeaderEntity commander) {
        if (!canIssueSiegeCommand(commander)) {
            // The same fixed text is sent whether the requirement check or the cooldown caused the
            // refusal.
            String reason = "Commander does not meet requirements for siege commands! " +
                           "Need at least 3 units with 2 different unit types.";
            player.m_213846_(Component.m_237113_(reason));
            return;
        }
        
        player.m_213846_(Component.m_237113_("Opening siege command interface for " + 
            commander.m_7755_().getString()));
        
        // Uses the client-side Minecraft instance from m_91087_ to show a new SiegeCommandGUI
        // built for this player and commander.
        Minecraft.m_91087_().m_91152_(new SiegeCommandGUI(player, commander));
    }
    
    public static void cancelSiegeCommand(AbstractLeaderEntity commander) {
        SiegeFormationManager formationManager = getFormationManager(commander);
        if (formationManager != null) {
            // Does nothing without a manager. Otherwise it sets COMBAT and speed 1.0 but leaves
            // the manager in the map and issues no new move order.
            formationManager.setFormationState(SiegeFormationManager.FormationState.COMBAT);
            RecruitCommanderUtil.setRecruitsMoveSpeed(commander.army.getAllRecruitUnits(), 1.0f);
            
            Player owner = commander.getOwner();
            if (owner != null) {
                owner.m_213846_(Component.m_237113_(commander.m_7755_().getString() + 
                    ": Siege command cancelled."));
            }
        }
    }
    
    public static String getSiegeCommandStatus(AbstractLeaderEntity commander) {
        SiegeFormationManager formationManager = getFormationManager(commander);
        // The fixed text covers leaders for which getFormationManager returns null.
        if (formationManager == null) {
            return "No active siege commands";
        }
        
        return "Formation: " + formationManager.getCurrentState().toString();
    }
    
    public static void emergencyRetreat(AbstractLeaderEntity commander) {
        SiegeFormationManager formationManager = getFormationManager(commander);
        if (formationManager != null) {
            // Retreat sets MARCH, makes every unit follow the leader's m_20148_ value, and raises
            // speed to 1.2, above any siege speed set in this class.
            formationManager.setFormationState(SiegeFormationManager.FormationState.MARCH);
            
            RecruitCommanderUtil.setRecruitsFollow(commander.army.getAllRecruitUnits(), commander.m_20148_());
            RecruitCommanderUtil.setRecruitsMoveSpeed(commander.army.getAllRecruitUnits(), 1.2f);
            
            Player owner = commander.getOwner();
            if (owner != null) {
                owner.m_213846_(Component.m_237113_(commander.m_7755_().getString() + 
                    ": Emergency retreat ordered!"));
            }
        }
    }
}
