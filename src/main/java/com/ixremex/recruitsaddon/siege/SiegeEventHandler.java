/*
 * Keeps the per-commander formation managers held by SiegeCommandProcessor in step with the
 * server. A shared static counter runs tickAllFormationManagers once every 20 end-phase server
 * ticks. A commander that joins a level and meets the army requirements gets a manager; a
 * commander that leaves a level or dies has its manager removed. Each handler catches exceptions
 * itself, so a failure never propagates to the event bus.
 */
package com.ixremex.recruitsaddon.siege;

import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "recruitsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SiegeEventHandler {
    
    /**
     * Shared across all ticks; counts end-phase server ticks since the last manager update.
     */
    private static int tickCounter = 0;
    private static final int UPDATE_INTERVAL = 20; // Update every second (20 ticks)

    
    public static void register() {
        MinecraftForge.EVENT_BUS.register(SiegeEventHandler.class);
    }
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick increments the counter once rather than
        // twice.
        if (event == null || event.phase != TickEvent.Phase.END) return;
        
        try {
            tickCounter++;
            
            // With an interval of 20, ticks 1 to 19 only increment. The 20th resets the counter to
            // 0 and runs the update, which is once a second at 20 ticks per second.
            if (tickCounter >= UPDATE_INTERVAL) {
                tickCounter = 0;
                
                // Update all formation managers
                SiegeCommandProcessor.tickAllFormationManagers();
            }
        } catch (Exception e) {

            // After a failure the count restarts from zero, so the next update attempt comes a
            // full interval later.
            tickCounter = 0; // Reset counter
        }
    }
    
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event == null || event.getEntity() == null) return;
        
        Entity entity = event.getEntity();
        
        try {
            // Check if it's a commander that just spawned
            if (entity instanceof AbstractLeaderEntity commander) {
                // Only a commander that passes both entity state checks and the army requirements
                // gets a manager here. Any other commander gets one later, when a formation
                // command calls getOrCreateFormationManager.
                if (commander.m_6084_() && !commander.m_213877_()) {
                    // Initialize the formation manager if requirements are met
                    if (SiegeRequirements.meetsArmyRequirements(commander)) {
                        SiegeCommandProcessor.getOrCreateFormationManager(commander);
                    }
                }
            }
        } catch (Exception e) {
            // Error in entity join level handler - silently ignore
        }
    }
    
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event == null || event.getEntity() == null) return;
        
        Entity entity = event.getEntity();
        
        try {
            // Clean up formation managers when commanders leave
            if (entity instanceof AbstractLeaderEntity commander) {
                // Runs for any departure from the level. A commander that leaves and later rejoins
                // has lost its manager and gets a new one only through the join rules above.
                SiegeCommandProcessor.removeFormationManager(commander);
            }
        } catch (Exception e) {
            // Error in entity leave level handler - silently ignore
        }
    }

    
    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        if (event == null || event.getEntity() == null) return;
        
        try {
            // If the commander dies in SIEGE, order the army to follow
            if (event.getEntity() instanceof AbstractLeaderEntity commander) {
                SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);
                // The follow order is given only when the commander was in SIEGE formation; in
                // MARCH or COMBAT the army is left as it was.
                if (formationManager != null && formationManager.getCurrentState() == SiegeFormationManager.FormationState.SIEGE) {
                    if (commander.army != null) {
                        List<AbstractRecruitEntity> units = commander.army.getAllRecruitUnits();
                        if (units != null && !units.isEmpty()) {
                            for (AbstractRecruitEntity recruit : units) {
                                // Null or dead recruits are skipped; each living one is set to
                                // follow state 1.
                                if (recruit != null && recruit.m_6084_()) {
                                    // Force all units to follow
                                    recruit.setFollowState(1);
                                }
                            }
                            // Notify owner
                            Player owner = commander.getOwner();
                            // The owner is told only when the army had units, because this sits
                            // inside the non-empty check.
                            if (owner != null) {
                                owner.m_213846_(Component.m_237113_(commander.m_7755_().getString() + " has fallen! Army retreating!"));
                            }
                        }
                    }
                }
                // Clean up
                SiegeCommandProcessor.removeFormationManager(commander);
            }
        } catch (Exception e) {
            // Clean up anyway
            if (event.getEntity() instanceof AbstractLeaderEntity commander) {
                // Removal happens on the normal path and again here, so an exception earlier in
                // the handler still drops the dead commander's manager entry.
                SiegeCommandProcessor.removeFormationManager(commander);
            }
        }
    }
}
