/*
 * Finds the sender's own recruits around a commander and assigns or unassigns them. Every public
 * method goes through ownRecruitsNear. It queries the commander's level inside a box grown by
 * CommanderEnhancementConfig.ASSIGNMENT_SEARCH_RANGE, excludes leaders and units whose owner UUID
 * differs from the player's, and then applies a caller filter. Assigning sets the protect target
 * and turns listen off through RecruitCommanderUtil, and then adds each unit to the army list.
 * isAssigned requires all three marks at once.
 */
package com.ixremex.recruitsaddon.integration;

import com.ixremex.recruitsaddon.ModMain;
import com.ixremex.recruitsaddon.config.CommanderEnhancementConfig;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.RecruitCommanderUtil;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * Assigns the sender's recruits to a commander and back. A recruit is assigned when it protects
 * the commander, no longer listens to the player and stands in the commander's army list.
 */
public class RecruitsIntegration {

    public static boolean assignGroupToCommander(ServerPlayer player, int groupId, AbstractLeaderEntity commander) {
        // groupId is compared with ==, so a negative or unknown id matches no recruit and the call
        // returns false.
        return assign(player, commander, recruit -> recruit.getGroup() == groupId);
    }

    public static boolean assignAllGroupsToCommander(ServerPlayer player, AbstractLeaderEntity commander) {
        // Every own recruit in range qualifies, but assign still skips those that are already
        // fully assigned.
        return assign(player, commander, recruit -> true);
    }

    /**
     * Returns true when at least one unit was removed from the commander.
     */
    public static boolean unassignAllFromCommander(ServerPlayer player, AbstractLeaderEntity commander) {
        // This check is looser than isAssigned: a recruit matches if either its protect target is
        // this commander or it is in the army list, so half-assigned units are reset too.
        List<AbstractRecruitEntity> assigned = ownRecruitsNear(player, commander,
                recruit -> commander.m_20148_().equals(recruit.getProtectUUID()) || commander.army.getAllRecruitUnits().contains(recruit));
        for (AbstractRecruitEntity recruit : assigned) {
            recruit.setProtectUUID(Optional.empty());
            recruit.setFollowState(0);
            recruit.setListen(true);
            // Removing a recruit that is not in the list leaves the list unchanged, so units
            // matched only by their protect target are still reset above.
            commander.army.getAllRecruitUnits().remove(recruit);
        }
        ModMain.LOGGER.debug("Unassigned {} units from commander {}", assigned.size(), commander.m_7755_().getString());
        return !assigned.isEmpty();
    }

    public static int getAssignedGroupCount(ServerPlayer player, int groupId, AbstractLeaderEntity commander) {
        // Only fully assigned recruits of the group are counted; a unit whose protect target
        // matches but which still listens to the player is left out.
        return ownRecruitsNear(player, commander, recruit -> recruit.getGroup() == groupId && isAssigned(recruit, commander)).size();
    }

    /**
     * Assigns the matching recruits that are not yet assigned; true when any was newly assigned.
     */
    private static boolean assign(ServerPlayer player, AbstractLeaderEntity commander, Predicate<AbstractRecruitEntity> filter) {
        // Excluding already assigned recruits makes a repeat call return false. For example,
        // assigning group 1 twice assigns on the first call and reports false on the second.
        List<AbstractRecruitEntity> recruits = ownRecruitsNear(player, commander,
                recruit -> filter.test(recruit) && !isAssigned(recruit, commander));
        RecruitCommanderUtil.setRecruitsFollow(recruits, commander.m_20148_());
        RecruitCommanderUtil.setRecruitsListen(recruits, false);
        for (AbstractRecruitEntity recruit : recruits) {
            // The contains check keeps the army list free of duplicates when a recruit was already
            // listed but lacked another mark, such as listen being off.
            if (!commander.army.getAllRecruitUnits().contains(recruit)) {
                commander.army.getAllRecruitUnits().add(recruit);
            }
        }
        ModMain.LOGGER.debug("Assigned {} units to commander {}", recruits.size(), commander.m_7755_().getString());
        return !recruits.isEmpty();
    }

    private static boolean isAssigned(AbstractRecruitEntity recruit, AbstractLeaderEntity commander) {
        // All three marks must hold. For example, a recruit with the right protect target but
        // listen still on counts as unassigned, and assign will set its marks again.
        return commander.m_20148_().equals(recruit.getProtectUUID()) && !recruit.getListen()
                && commander.army.getAllRecruitUnits().contains(recruit);
    }

    /**
     * The sender's own living recruits, never a leader, within the assignment range of the commander.
     */
    private static List<AbstractRecruitEntity> ownRecruitsNear(ServerPlayer player, AbstractLeaderEntity commander,
                                                               Predicate<AbstractRecruitEntity> filter) {
        // Reach is measured from the commander's box, not from the player, so a player far from
        // their own commander still finds the units standing near it.
        return commander.m_9236_().m_6443_(AbstractRecruitEntity.class,
                commander.m_20191_().m_82400_(CommanderEnhancementConfig.ASSIGNMENT_SEARCH_RANGE),
                recruit -> recruit.m_6084_() && !(recruit instanceof AbstractLeaderEntity)
                        && player.m_20148_().equals(recruit.getOwnerUUID()) && filter.test(recruit));
    }
}
