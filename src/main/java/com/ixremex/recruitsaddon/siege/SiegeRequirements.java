/*
 * Decides whether a commander has an army fit for a siege: at least three counted recruits spread
 * over at least two kinds. meetsArmyRequirements tests the commander's army list first. Only when
 * that list is missing, empty or fails does it scan a ServerLevel for recruits whose protect UUID
 * equals the commander's m_20148_ value. checkArmyRequirements does the counting and classifying
 * for either source, and the source label is used only in trace logging.
 */
package com.ixremex.recruitsaddon.siege;

import com.ixremex.recruitsaddon.ModMain;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ShieldItem;

public final class SiegeRequirements {
    private SiegeRequirements() {}

    public static boolean meetsArmyRequirements(AbstractLeaderEntity commander) {
        if (commander == null) {
            return false;
        }

        // A failing army list is not final; control falls through to the nearby scan below.
        if (commander.army != null &&
                commander.army.getAllRecruitUnits() != null &&
                !commander.army.getAllRecruitUnits().isEmpty()) {

            boolean result = checkArmyRequirements(commander.army.getAllRecruitUnits(), "commander.army");

            if (result) {
                if (ModMain.LOGGER.isDebugEnabled()) {
                    ModMain.LOGGER.debug("Commander {} meets siege requirements via commander.army",
                            commander.m_7755_().getString());
                }
                return true;
            }
        }

        // Otherwise count nearby recruits assigned to protect this commander
        if (commander.m_9236_() instanceof ServerLevel serverLevel) {
            // Searches the commander's m_20191_ box grown by 100. The scan's result is returned
            // whether it passes or fails.
            List<AbstractRecruitEntity> assignedUnits = serverLevel.m_6443_(
                    AbstractRecruitEntity.class,
                    commander.m_20191_().m_82400_(100.0),
                    recruit -> recruit != null &&
                            recruit.m_6084_() &&
                            recruit.getProtectUUID() != null &&
                            recruit.getProtectUUID().equals(commander.m_20148_())
            );

            boolean result = checkArmyRequirements(assignedUnits, "protectUUID scan");

            if (ModMain.LOGGER.isDebugEnabled()) {
                ModMain.LOGGER.debug("Commander {} {} siege requirements via protectUUID scan ({} units)",
                        commander.m_7755_().getString(),
                        result ? "meets" : "does not meet",
                        assignedUnits.size());
            }

            return result;
        }

        // Reached only when the army path did not succeed and the commander's level is not a
        // ServerLevel.
        ModMain.LOGGER.warn("Could not validate siege requirements for commander {} - no valid army or server level",
                commander.m_7755_().getString());

        return false;
    }

    private static boolean checkArmyRequirements(List<AbstractRecruitEntity> units, String source) {
        if (units == null || units.isEmpty()) {
            return false;
        }

        int totalUnits = 0;
        boolean hasRecruits = false;
        boolean hasShieldmen = false;
        boolean hasBowmen = false;
        boolean hasCavalry = false;

        for (AbstractRecruitEntity unit : units) {
            // Null recruits and those failing m_6084_ are neither counted nor classified.
            if (unit == null || !unit.m_6084_()) {
                continue;
            }

            totalUnits++;

            boolean isBow = unit.m_21205_().m_41720_() instanceof BowItem ||
                    unit.m_21205_().m_41720_() instanceof CrossbowItem;
            boolean isShield = unit.m_21206_().m_41720_() instanceof ShieldItem;
            boolean isMounted = unit.m_20202_() instanceof AbstractHorse;

            // Each unit adds one kind, with bow first, then mounted, then shield, so a mounted
            // archer counts only as a bowman.
            if (isBow) {
                hasBowmen = true;
            } else if (isMounted) {
                hasCavalry = true;
            } else if (isShield) {
                hasShieldmen = true;
            } else {
                hasRecruits = true;
            }
        }

        int uniqueTypes = (hasRecruits ? 1 : 0) + (hasShieldmen ? 1 : 0) + (hasBowmen ? 1 : 0) + (hasCavalry ? 1 : 0);
        // Two shieldmen and one bowman give 3 units and 2 kinds, which passes; four bowmen give 1
        // kind, which fails.
        boolean meetsRequirements = totalUnits >= 3 && uniqueTypes >= 2;

        if (ModMain.LOGGER.isTraceEnabled()) {
            ModMain.LOGGER.trace("Siege requirements check via {}: {} units, {} types, meets req: {}",
                    source, totalUnits, uniqueTypes, meetsRequirements);
        }

        return meetsRequirements;
    }
}
