package com.ixremex.recruitsaddon.enhancement;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.integration.RecruitsIntegration;
import com.talhanation.recruits.entities.AbstractLeaderEntity;

import net.minecraft.server.level.ServerPlayer;

/**
 * Assigns groups to commanders through RecruitsIntegration and logs the outcome.
 */
public class AssignmentReliabilityEnhancer {
    
    /**
     * Delegates the group assignment to RecruitsIntegration and logs the result
     */
    public static boolean enhancedAssignGroupToCommander(ServerPlayer player, int groupId, AbstractLeaderEntity commander) {
        // The commander must be non-null, since its name is read before delegating. This logs at
        // info level on every call.
        ModMain.LOGGER.info("DIRECT ASSIGNMENT: Delegating to RecruitsIntegration for group {} to commander {}", 
                           groupId, commander.m_7755_().getString());
        
        // let RecruitsIntegration do the actual assignment work
        boolean success = RecruitsIntegration.assignGroupToCommander(player, groupId, commander);
        
        ModMain.LOGGER.info("Direct assignment result: {}", success ? "SUCCESS" : "FAILED");
        
        // Returns RecruitsIntegration's result unchanged, with no retry.
        return success;
    }
}
